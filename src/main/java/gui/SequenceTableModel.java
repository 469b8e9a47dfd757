package gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.TableCellEditor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.Program;
import program.ProgramPrinter;

public class SequenceTableModel extends ParameterTableModel{
	private static Logger logger = LogManager.getLogger();

	public SequenceTableModel(final Program[] programs){
		super();
		program = programs;
		if(program == null){
			logger.error("Table constructed with null program");
		}else{
			// Rows come from the first program only, matching getProgramsIndex, which always
			// returns 0.
			parameterIDs =getRowToIDCorrespondence(program[0]);
		}
	}

	/**
	 * Gets the parameters used to display a sequence as indexed by row number.
	 * 
	 * @param sourceProgram sequence to display
	 * @return the parameter IDs shown in this table, one per row
	 */
	private ArrayList<Integer>getRowToIDCorrespondence(Program sourceProgram){
		ArrayList<Integer>rtn = new ArrayList<Integer>(10);
		ProgramPrinter iterator = new ProgramPrinter(sourceProgram);//just to get convenient iterator
		while(iterator.hasNext()){
			rtn.add(iterator.nextCodeOnly());
			int id = rtn.get(rtn.size()-1);//most recently added
			// binarySearch only works on a sorted array, so keep these IDs in ascending order when
			// adding to them.
			int[] sequenceTableParameters = {6,10,16,20,38,40,46};
			// Each code is added first and dropped again if it is not one of the sequence table
			// parameters, so rows follow the program's own order.
			if(Arrays.binarySearch(sequenceTableParameters, id)<0)rtn.remove(rtn.size()-1);
		}
		return rtn;
	}

	@Override protected int getProgramsIndex(final int colIndex){
		//always map index to same program
		return 0;
	}
	@Override public int getColumnCount(){
		return 2;
	}
	@Override public String getColumnName(int columnIndex){
		switch(columnIndex){
		case 0:return "Sequence and Options";
		default:return null;
		}
	}
	@Override public TableCellEditor getParameterCellEditor(int rowIndex, int colIndex){
		int index =getProgramsIndex(colIndex);
		int parID = getParameterIDAtRow(rowIndex);
		//parameters 10 and 38 are only editable while the sequence (parameter 6) is on
		if((parID==10||parID==38)&&program[index].getParameterValue(6)==0)return null;
		else{
			return super.getParameterCellEditor(rowIndex,colIndex);
		}
	}
	@Override public void setValueAt(Object value,int row,int col){
		boolean updateWholeTable = false;
		int index = getProgramsIndex(col);
		int parameterID = getParameterIDAtRow(row);
		String textValue = value.toString();
		switch(parameterID){
		case 6:
		case 10:
		case 16:
		case 38:
		case 40:
			try{
				// The displayed choice text is mapped to its number through parTextToNr before
				// parsing.
				Integer integerValue = Integer.parseInt(parTextToNr.getString(textValue));
				logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: "+row+","+col+","+parameterID+","+getParameterNameAtRow(row)+","+value.getClass()+","+value+","+integerValue);
				if(parameterID==40){//special handling for barcode mode
					if(integerValue==2){
						String barcode = getSequenceBarcodeText(index);
						if(barcode==null||barcode.length()==0){
							logger.info("Barcode mode on sequence not set b/c no barcode present");
							// Breaking out leaves the stored value unchanged, but the cell is
							// still refreshed and shows the old value again.
							break;
						}
					}else if(integerValue==1 && !AppManager.isAtLeastOneProgramBarcodeEntered()){
						logger.info("Barcode mode on program not set b/c no program barcode present");
						break;
					}
				}
				else if(parameterID==6 && integerValue==0){//reset sequence is turned off along with the sequence
					logger.info("Setting parameter 38 (Reset Seq) to off b/c sequence set to off");
					program[index].setEntry(38, 0);
					updateWholeTable=true;
				}
				program[index].setEntry(parameterID, integerValue);
			}catch(MissingResourceException e){
				logger.error("Failed to find numerical value for parID,text "+parameterID+","+textValue,e);
			}catch(NumberFormatException e){
				logger.error("Couldn't parse value of parID "+parameterID+" for text "+textValue+" , check property file!",e);
			}
			break;
		case 20:
			Integer[]sequenceNrs = parseSequence(textValue);
			// Index 8 holds the digit count, which is 0 when the text did not match and all slots
			// are zero.
			int sequenceLength = sequenceNrs[8];
			program[index].setEntry(8, sequenceLength);
			// Slot i of the parsed array goes to entry 20+2i; "18275600" sets entries 20..30 to
			// 1,8,2,7,5,6, entries 32 and 34 to 0, and entry 8 to 6.
			for(int i = 20; i<=34;i+=2)program[index].setEntry(i, sequenceNrs[(i-20)/2]);
			break;
		case 46:
			Integer[] barcodeNrs = parseBarcode(textValue);
			// The fifth write lands on entry 54, the same entry getSequenceBarcodeText reads as
			// the barcode length.
			for(int i = 0; i<5;i++)program[index].setEntry(46+i*2, barcodeNrs[i]);
			break;
		default:
			try{
				Integer integerValue = Integer.parseInt(textValue);
				logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: "+row+","+col+","+parameterID+","+getParameterNameAtRow(row)+","+value.getClass()+","+value+","+integerValue);
				program[index].setEntry(parameterID, integerValue);
			}catch(MissingResourceException e){
				logger.error("Failed to find numerical value for parID,text "+parameterID+","+textValue,e);
			}catch(NumberFormatException e){
				logger.error("Couldn't parse value of parID "+parameterID+" for text "+textValue+" , check property file!",e);
			}
			break;
		}
		if(updateWholeTable)fireTableDataChanged();
		else{
			fireTableCellUpdated(row,col);
		}
	}
	/**
	 * Converts the text representing the sequence such as 18275600 into
	 * an array of its digits, padded with zeros
	 * </br> sequence text must be 8 characters or less
	 * @param textValue - 1-8 and trailing zeros exactly represented, NO TRIMMING is performed
	 * 
	 * @return an Integer[] integer array consisting of the sequence having no zeros and the length
	 *  or all zeros if the sequence didn't match the pattern .
	 */
	public static Integer[]parseSequence(final String textValue){
		Integer[]rtn =new Integer[9];
		Arrays.fill(rtn, 0);//if rtn can't resolve sequence it will contain all zeros
		//match digits 1-8 followed by only zeros to the end
		Pattern sequencePattern = Pattern.compile("([1-8]+)([0]*$)");
		Matcher matcher = sequencePattern.matcher(textValue);
		if(!matcher.matches()){
			logger.error("Sequence didn't match pattern. Setting all 0's: "+textValue);
			return rtn;
		}
		String sequence = matcher.group(1);
		rtn[8]=sequence.length();
		char[] sequenceChars = sequence.toCharArray();
		for(int i =0; i<sequenceChars.length;i++){
			rtn[i]=Character.getNumericValue(sequenceChars[i]);
		}
		return rtn;
	}

	/**
	 * Returns the parameter name in column 0 and the parameter value in column 1.
	 * 
	 * @param rowIndex the row being queried
	 * @param columnIndex the column being queried
	 * @return returns the value of the entry at [rowIndex,columnIndex],
	 *  or -1 for an unhandled column
	 */
	@Override public Object getValueAt(int rowIndex,int columnIndex){
		switch(columnIndex){
		case 0:
			return getValueAtNames(rowIndex);
		case 1:
			return getValueAtParameters(rowIndex,columnIndex);
		default:logger.error("Requested value for unhandled column. Row,Col: "+rowIndex+","+columnIndex);
		return -1;
		}
	}

	@Override protected Object getValueAtParameters(final int rowIndex, final int columnIndex){
		int index = getProgramsIndex(columnIndex);//index of program to be wrapped... never changes for this table
		int parameterID = getParameterIDAtRow(rowIndex);
		Integer value = program[index].getParameterValue(parameterID);
		switch(parameterID){
		case 6:
		case 10:
		case 16:
		// The stored value is used as an array index, so it must lie inside the list's range.
		case 38:return ComboBoxLists.onOff[value];
		case 40:return ComboBoxLists.barcodeMode[value];
		case 20:return getSequenceText(index);
		case 46:return getSequenceBarcodeText(index);
		default:return value;
		}
	}
	private String getSequenceBarcodeText(final int programIndex){
		Integer[]barcodeNr = new Integer[4];
		Arrays.fill(barcodeNr, 0);
		String[]barcodes = new String[4];
		Arrays.fill(barcodes, "");
		for(int i =0; i<4;i++){
			barcodeNr[i] = program[programIndex].getParameterValue(46+2*i);
			barcodes[i] = barcodeNr[i].toString();
			while(barcodes[i].length()<4)barcodes[i]="0"+barcodes[i];
		}
		String barcode = "";//cat them all together
		for(String s :barcodes){
			barcode = barcode.concat(s);
		}
		int barcodeLength = program[programIndex].getParameterValue(54);
		// Entry 54 must be 0 to 16 or substring throws; a length of 10 with the example above
		// gives "0012034567".
		barcode = barcode.substring(0, barcodeLength);
		return barcode;
	}

	private String getSequenceText(final int programIndex){
		String sequence = "";
		for(int i = 20; i<=34;i+=2)sequence= sequence.concat(program[programIndex].getParameterValue(i).toString());
		// Unused slots hold 0 and real digits are 1-8, so removing zeros drops only the padding:
		// 1,8,2,7,0,0,0,0 gives "1827".
		return sequence.replace("0", "");

	}

	@Override public String getToolTipText(final int rowIndex,final int colIndex){
		int parID = getParameterIDAtRow(rowIndex);
		switch(parID){
		case 10:return "set sequence 'ON' to edit";
		case 20:return "<html>up to 8 digits<br>1-8 digits only</html>";
		case 40:return "<html>On program: scan barcode to select program. enter at least one program barcode to enable<br>On sequence: scan barcode to start sequence. enter sequence barcode first to enable<br>On serial number: scanned barcode is printed to serial port/printer accessory</html>";
		case 46:return "<html>up to 16 digits<br>0-9 digits only<br>enables use with Barcode Mode 'On sequence'</html>";
			default: return null;
		}
	}
}
