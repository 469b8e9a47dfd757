/*
 * Presents a set of Program objects as a Swing table, with a names column and one column per
 * program, whose rows are parameter IDs taken in the order a ProgramPrinter walks the first
 * program. getValueAt turns each stored integer into display form: scaled decimals, "Off",
 * MIN/MAX, combo-box texts or barcode digits. setValueAt parses edited text back into stored
 * integers, enforces min/max ordering between paired parameters and resets dependent parameters,
 * then fires a cell or whole-table change event. Tooltips and cell editors follow the same
 * per-parameter rules, reading bounds from resource bundles and the current values of partner
 * parameters. The model keeps the passed program array itself and writes edits straight into those
 * Program objects.
 */
package gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import program.Program;
import program.ProgramPrinter;

/**
 * The program table: a names column, then one column per program 1 to 8, with a row per
 * parameter. The sequence and options tables extend it.
 */
public class ParameterTableModel extends AbstractTableModel {

    //logger
    private static Logger logger = LogManager.getLogger();

    //constants
    final int COL_INDEX_NAMES = 0;
    /**
     * Also serves as the column count, so the names column at 0 plus program columns 1 to 8 make
     * nine columns.
     */
    final int COL_INDEX_BOUNDS = 9;

    //fields
    protected ResourceBundle parNames;
    /**
     * Maps the display text of a combo-box choice to its stored number, as a string to be parsed.
     */
    protected ResourceBundle parTextToNr;
    /**
     * Bounds bundles hold "min,max" strings keyed by parameter ID; the int bundle is tried before
     * the double one when building tooltips.
     */
    protected ResourceBundle parIntBounds;
    protected ResourceBundle parDoubleBounds;
    /**
     * Keyed by the screwdriver model's display text rather than by parameter ID, giving that
     * model's "min,max" speed range.
     */
    protected ResourceBundle parSpeedBounds;
    protected Program[] program;
    /**
     * Row index to parameter ID; it stays null when the public constructor gets a null array.
     */
    protected ArrayList<Integer> parameterIDs;
    protected ParameterCellEditorMgr cellEditorMgr;

    /**
     * Constructor. The rows are taken from the first of the given programs.
     */
    public ParameterTableModel(Program[] programs) {
        // Loads the resource bundles before the program fields are set.
        this();
        program = programs;
        if (programs == null) {
            logger.error("PTable constructed with null program");
        } else {
            // Every program column shares this one row list, so each program must hold the same
            // parameter IDs in the same order.
            parameterIDs = getRowToIDCorrespondence(programs[0]); // assumes all programs are compatible!
        }
    }

    /**
     * Constructor. Only loads the resource bundles.
     */
    protected ParameterTableModel() {
        // load the resource bundles
        try {
            // Name and text bundles follow the default locale, while the bounds bundles are loaded
            // from the base name only.
            parNames = ResourceBundle.getBundle("ParNamesBundle", Locale.getDefault());
            parTextToNr = ResourceBundle.getBundle("ParTextToNrBundle", Locale.getDefault());
            parIntBounds = ResourceBundle.getBundle("ParIntBoundsBundle");
            parDoubleBounds = ResourceBundle.getBundle("ParDoubleBoundsBundle");
            parSpeedBounds = ResourceBundle.getBundle("ParModelSpeedBoundsBundle");
        } catch (MissingResourceException e) {
            // A failed lookup leaves that bundle and every bundle assigned after it null, and
            // construction carries on.
            logger.error("Failed to load parameter properties bundle.", e);
        }
    }

    /**
     * @see #ParameterTableModel(Program[])
     */
    protected Program[] getProgram() {
        return program;
    }

    /**
     * always false in this model.
     */
    public boolean wasEdited(int row, int col) {
        return false;
    }

    public void createCellEditorMgr() {
        // getParameterCellEditor uses this manager, so this must be called before any editor is
        // requested, since the field starts out null.
        cellEditorMgr = new ParameterCellEditorMgr(this);
    }

    /**
     * returns the parameter's index within program[] for the given column
     *
     */
    protected int getProgramsIndex(int colIndex) {
        // Column 1 maps to program[0] and column 8 to program[7].
        return colIndex - 1; // assumes program in col 1 is program with index 0
    }

    /**
     * returns name of each column.
     */
    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case COL_INDEX_NAMES:
                return "Parameter";
            default:
                // Column n is labelled "Program n" and displays program[n - 1].
                return "Program " + columnIndex;
        }
    }

    /**
     *
     * returns the CellEditor for the given row (parameter) and column (program).
     * returns null for cells where no editors should appear (eg. speed when
     * speed is OFF)
     */
    public TableCellEditor getParameterCellEditor(int rowIndex, int colIndex) {
        // Returning null means no editor opens for the cell; each dependent parameter is checked
        // against the current value of the parameter it depends on.
        int index = getProgramsIndex(colIndex);
        int parID = getParameterIDAtRow(rowIndex);
        switch (parID) {
            case 76: {
                // Parameter 76 (fast speed) has no editor while its time, parameter 78, is 0,
                // which getValueAtParameters shows as "Off".
                if (program[index].getParameterValue(78) == 0) {
                    return null;
                }
                break;
            }
            case 124: {
                // Parameter 124 is likewise locked while parameter 126 is 0, the same case in
                // which its cell shows "-----".
                if (program[index].getParameterValue(126) == 0) {
                    return null;
                }
                break;
            }
            case 152:
            case 154:
            case 156: {
                // Passing 0 as the value only probes the mode: the five-dash string comes back
                // only when the angle setting does not apply to the column's T&A mode, never for
                // an unset value.
                if (this.getTaDisplayText(parID, colIndex, 0).equals("-----")) {
                    return null;
                }
                break;
            }
            default:
                break;
        }
        // Every other parameter gets the manager's editor for that parameter and program index.
        return cellEditorMgr.getParameterCellEditor(parID, index);
    }

    /**
     * returns an ArrayList of parIDs, in the same order as the rows are to appear
     *
     */
    private ArrayList<Integer> getRowToIDCorrespondence(Program prog) {
        // The size of 40 is only the starting capacity; the list grows as the printer yields
        // codes.
        ArrayList<Integer> ids = new ArrayList<Integer>(40);
        ProgramPrinter printer = new ProgramPrinter(prog);
        while (printer.hasNext()) {
            // Each code is added and then removed again if it falls in a hidden range, so IDs 142
            // to 148 and 116 to 122 never become rows.
            ids.add(printer.nextCodeOnly());
            int id = ids.get(ids.size() - 1);
            // Barcode parameters 142 to 148 are left out because row 140 shows and edits the whole
            // barcode across them.
            if (id >= 142 && id <= 148 || id >= 116 && id <= 122) {
                ids.remove(ids.size() - 1);
            }
        }
        return ids;
    }

    ScrewdriverModel getModel(int programIndex) {
        // The stored model number is 1-based, so a stored 1 selects the first ScrewdriverModel
        // constant.
        return ScrewdriverModel.values()[(program[programIndex].getParameterValue(72) - 1)];
    }

    /**
     * returns true for the program columns only
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The names column and any column past 8 are never editable.
        if (isProgramColumn(columnIndex)) {
            return isCellEditable(rowIndex);
        } else {
            return false;
        }
    }

    /**
     * returns true if the given row is editable.
     */
    private boolean isCellEditable(int rowIndex) {
        // Every row of a program column can be edited here; getParameterCellEditor can still
        // return null for a cell.
        return true;
    }

    /**
     * returns the number of parameters
     */
    @Override
    public int getRowCount() {
        // One row per entry in parameterIDs, fixed when the model is built.
        return parameterIDs.size();
    }

    /**
     * returns (number of programs) + 1, for the parameters column
     */
    @Override
    public int getColumnCount() {
        return COL_INDEX_BOUNDS;
    }

    public boolean isProgramColumn(int columnIndex) {
        // Only columns 1 to 8 hold program values; 0 is the names column.
        if (columnIndex >= 1 && columnIndex <= 8) {
            return true;
        }
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // determine which program given col displays
        switch (columnIndex) {
            case COL_INDEX_NAMES: // names column is always 0
                // The names column shows the bundle name for the row's parameter ID.
                return getValueAtNames(rowIndex);
            default: // else, it's one of the program's columns
                if (isProgramColumn(columnIndex)) {
                    return getValueAtParameters(rowIndex, columnIndex);
                } else {
                    logger.error("Requested value for unhandled column. Row,Col: " + rowIndex + "," + columnIndex);
                    // Unhandled columns yield the Integer -1 after the error is logged.
                    return -1;
                }
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // value arrives as whatever the editor produced; only its toString text is used, and each
        // parameter group below parses that text its own way.
        int index = getProgramsIndex(col);
        // Set by edits that change what other cells show, so the whole table is redrawn rather
        // than one cell.
        boolean updateWholeTable = false;
        int parameterID = getParameterIDAtRow(row);
        String textValue = value.toString();
        switch (parameterID) {
            case 72: {
                try {
                    // Model 72 is edited as the model's display text, which the text-to-number
                    // bundle turns into the stored model number.
                    Integer parsed = Integer.parseInt(parTextToNr.getString(textValue));
                    logger.info(
                            "Setting model. row,col,parID,parName,value.class,value.toString,actual_value: "
                                    + row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + parsed);
                    program[index].setEntry(parameterID, parsed);
                    //change the speed to the max for the new screwdriver model
                    String[] speedBounds = parSpeedBounds.getString(textValue).split(",");
                    // Speeds are stored in tens, so a speed range of "300,1200" stores 120 in
                    // parameters 76, 82 and 90, and each then displays as 1200, the new model's
                    // top speed.
                    int upperBound = Integer.parseInt(speedBounds[1]) / 10;
                    program[index].setEntry(76, upperBound);
                    program[index].setEntry(82, upperBound);
                    program[index].setEntry(90, upperBound);
                } catch (MissingResourceException e) {
                    logger.error("Failed to find numerical value for model (or speeds, check exception): parID,text "
                            + parameterID + "," + textValue, e);
                } catch (NumberFormatException e) {
                    logger.error("Couldn't parse value of model (or problem parsing speed): parID " + parameterID
                            + " for text " + textValue + " , check property file!", e);
                } catch (NullPointerException e) {
                    logger.error("NullPtExc: parID " + parameterID
                            + " for text " + textValue + " , check property file!", e);
                }
                // Set even when the lookup fails, so the table is redrawn either way.
                updateWholeTable = true; // changing the model changes the bounds on numerous parameters, so update them all.
                break;
            }
            case 78: {
                try {
                    Double dValue = Double.parseDouble(textValue);
                    // Stored in tenths of the typed number, truncated: "1.57" gives 15.7 and
                    // stores 15, while "0.25" gives 2 and is stored as 0 below.
                    dValue *= 10;
                    Integer iValue = dValue.intValue();
                    if (iValue < 3) {
                        // Stored values under 3, that is under 0.3, become 0, which displays as
                        // "Off"; the tooltip for this parameter reads "off, or 0.3 to 10.0".
                        iValue = 0;
                    }
                    logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: "
                            + row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + iValue);
                    program[index].setEntry(parameterID, iValue);
                } catch (NumberFormatException e) {
                    logger.error("Couldn't parse value of brake time, setting to zero. for text " + textValue);
                    // Text that does not parse, such as empty text, turns the setting off instead
                    // of keeping the old value.
                    program[index].setEntry(parameterID, 0);
                }
                break;  // nothing more required
            }
            case 80:
            case 84:
            case 86:
            case 88:
            case 92:
            case 94:
            case 100:
            case 112:
            case 114:
            case 124: {
                try {
                    Double dValue = Double.parseDouble(textValue);
                    if (parameterID == 112 || parameterID == 114 || parameterID == 124) {
                        // Torque values use the scale getValueAtParameters divides by: units 1 and
                        // 2 are stored in hundredths, other units in tenths.
                        switch (AppManager.getTorqueUnits()) {
                            case 1:
                            case 2:
                                // Scaled as the decimal typed, since a double times 100 can fall
                                // just below the whole number ("0.57" gives 56.99...).
                                dValue = BigDecimal.valueOf(dValue).movePointRight(2).doubleValue();
                                break; // multiply by 100 for these units
                            default:
                                // For units 0, "1.5" stores 15, which displays as 1.5 after
                                // getValueAtParameters divides by 10.
                                dValue *= 10;
                                break; //otherwise multiply by 10 by default.
                        }
                        if (parameterID == 124) {
                            // Parameter 124 can be negative and is stored offset by 200, so "-1.5"
                            // in units 0 gives -15 and stores 185; display subtracts the 200
                            // again.
                            dValue += 200;
                            //+200 for negative flags
                        }
                    } else {
                        dValue *= 10;
                    }
                    // intValue truncates toward zero, so any digits beyond the stored scale are
                    // dropped.
                    Integer iValue = dValue.intValue();
                    logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: "
                            + row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + iValue);
                    //if trying to set min time >= max time, discard change.
                    //if max time turned off (0), immediately accept that.
                    if (parameterID == 86) {
                        // A new minimum time is rejected only when it reaches the maximum and the
                        // maximum (88) is not 0; while the maximum is off, any minimum is
                        // accepted.
                        if (iValue >= program[index].getParameterValue(88)) {
                            if (program[index].getParameterValue(88) != 0) {
                                logger.info("min time >= max time, discarding change");
                                // Leaving the switch here skips the setEntry below, so the old
                                // value stays and only this cell is redrawn.
                                break; //breaks out of switch
                            }
                        }
                    } else if (parameterID == 88) {
                        // A maximum of 0 means off and is always accepted; any other maximum must
                        // be above the stored minimum (86).
                        if (iValue == 0) {
                            logger.info("setting max time to zero (off)");
                        } else if (iValue <= program[index].getParameterValue(86)) {
                            logger.info("max time <= min time, discarding change");
                            break; //break out of switch
                        }
                    }
                    //if trying to set min torque >= max torque, discard change.
                    if (parameterID == 112) {
                        // Both torques are compared in stored units, so with units 0 a minimum of
                        // 5.0 (50) is rejected while the maximum holds 50 or less.
                        if (iValue >= program[index].getParameterValue(114)) {
                            logger.info("min torque >= max torque, discarding change");
                            break; //breaks out of switch
                        }
                    } else if (parameterID == 114) {
                        if (iValue <= program[index].getParameterValue(112)) {
                            logger.info("max torque <= min torque, discarding change");
                            break; //break out of switch
                        }
                    }
                    program[index].setEntry(parameterID, iValue);
                } catch (NumberFormatException e) {
                    // For these IDs, text that does not parse, such as an emptied cell, stores 0,
                    // which getValueAtParameters shows as "Off"; the other IDs keep their old
                    // value.
                    switch (parameterID) {
                        case 84:
                        case 88:
                        case 92:
                        case 94:
                        case 100: {
                            logger.debug("Couldn't parse value of " + parameterID + " for text " + textValue + " setting to 0");
                            program[index].setEntry(parameterID, 0);
                            break;
                        }
                        default:
                            break;
                    }
                    // Logged for every parse failure, including the ones just set to 0.
                    logger.error("Couldn't parse value of parID " + parameterID + " for text " + textValue + " to double or integer", e);
                }
                break;
            }
            case 96:
            case 102:
            case 104:
            case 106:
            case 108:
            case 110:
            case 126:
            case 128:
            case 150: {
                try {
                    // These parameters are edited as combo-box texts, mapped back to their stored
                    // numbers through the text-to-number bundle.
                    Integer parsed = Integer.parseInt(parTextToNr.getString(textValue));
                    logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: "
                            + row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + parsed);
                    program[index].setEntry(parameterID, parsed);
                    // Within this group only parameter 150 (T&A mode) falls in this range, and a
                    // new mode changes how the angle rows display.
                    if (parameterID >= 150 && parameterID <= 156) {
                        updateWholeTable = true;
                    }
                    if (parameterID == 126 && parsed == 0) {
                        updateWholeTable = true;
                        // Turning parameter 126 off resets 124 to 200, its stored form of zero,
                        // and redraws the table because the 124 cell now shows "-----".
                        program[index].setEntry(124, 200);
                    }
                    if (parameterID == 150) {
                        //need to set min/max value/angles back to zero/default values
                        switch (parsed) {
                            case 0:
                                logger.info("Resetting 152, 154, 156 because TA mode OFF");
                                // These are the same values setTAmodesOFF writes.
                                program[index].setEntry(152, 101);
                                program[index].setEntry(154, 61111);
                                program[index].setEntry(156, 61111);
                                break;
                            case 1:
                                program[index].setEntry(152, 0);
                                program[index].setEntry(154, 0);
                                program[index].setEntry(156, 9720);
                                break;
                            case 2:
                            case 3:
                                program[index].setEntry(152, 101);
                                program[index].setEntry(154, 0);
                                program[index].setEntry(156, 9720);
                                break;
                            case 4:
                                program[index].setEntry(152, 0);
                                program[index].setEntry(154, 61111);
                                program[index].setEntry(156, 180);
                                break;
                            case 5:
                            case 6:
                                program[index].setEntry(152, 101);
                                program[index].setEntry(154, 61111);
                                program[index].setEntry(156, 180);
                                break;
                        }
                    }

                } catch (MissingResourceException e) {
                    logger.error("Failed to find numerical value for parID,text "
                            + parameterID + "," + textValue, e);
                } catch (NumberFormatException e) {
                    logger.error("Couldn't parse value of parID " + parameterID
                            + " for text " + textValue + " , check property file!", e);
                }
                break;
            }
            case 140: {
                // parseBarcode gives four stored digit groups plus the length, or all zeros if the
                // text is not purely digits.
                Integer[] barcodeNrs = parseBarcode(textValue);
                //check to see if barcode entered already exists for different program, if so, discard all entered values, change to zeros.
                for (int i = 0; i < 8; i++) {
                    if (i != index) {
                        // Compared against the barcode text shown for each other program; a match
                        // zeroes all five values, so the length becomes 0 and the cell shows an
                        // empty barcode.
                        if (textValue.equals(getBarcodeText(i))) {
                            Arrays.fill(barcodeNrs, 0);
                        }
                    }
                }
                for (int i = 0; i < 5; i++) {
                    // Writes parameters 140, 142, 144, 146 and 148, the last being the barcode
                    // length.
                    program[index].setEntry(140 + (i * 2), barcodeNrs[i]);
                }
                break;
            }
            default: { // all other parameters, which should all be text versions of integers
                try {
                    // Any text that is not a plain integer ends in the NumberFormatException
                    // handler and leaves the stored value unchanged.
                    Integer parsed = Integer.parseInt(textValue);
                    if (parameterID == 154) {
                        int maxAngle = program[index].getParameterValue(156);
                        // A partner still holding 61111 counts as unset, so the ordering check is
                        // skipped until both angles have values.
                        if (maxAngle != 61111) {
                            if (parsed >= maxAngle) {
                                logger.info("min angle >= max angle, discard change");
                                break;
                            }
                        }
                    } else if (parameterID == 156) {
                        int minAngle = program[index].getParameterValue(154);
                        if (minAngle != 61111) {
                            if (parsed <= minAngle) {
                                logger.info("max angle <= min angle, discard change");
                                break;
                            }
                        }
                    }
                    if (parameterID == 82 || parameterID == 90 || parameterID == 76) {
                        // Integer division truncates, so 1234 is stored as 123 and displays as
                        // 1230.
                        parsed = parsed / 10;
                    }
                    if (parameterID == 76) {
                        // While parameter 78 is 0 the fast speed is forced to 0, whatever was
                        // typed.
                        if (program[index].getParameterValue(78) == 0) {  //time fast speed is off
                            logger.info("Discarding RPM fast speed because time fast speed is 0.");
                            program[index].setEntry(parameterID, 0);
                            break;
                        } else {
                            // Fast speed must not drop below the stored final speed (82); equal is
                            // allowed.
                            if (parsed < program[index].getParameterValue(82)) { //fast speed below final speed.
                                logger.info("fast speed < final speed, discarding change");
                                break; //switch
                            }
                        }
                    }
                    logger.info("Setting value row,col,parID,parName,value.class,value.toString,actual_value: "
                            + row + "," + col + "," + parameterID + "," + getParameterNameAtRow(row) + "," + value.getClass() + "," + value + "," + parsed);
                    program[index].setEntry(parameterID, parsed);
                } catch (MissingResourceException e) {
                    logger.error("Failed to find numerical value for parID,text "
                            + parameterID + "," + textValue, e);
                } catch (NumberFormatException e) {
                    logger.error("Couldn't parse value of parID " + parameterID
                            + " for text " + textValue + " , check property file!", e);
                }
            }
        }
        if (updateWholeTable) {
            // A whole-table event also repaints cells in other rows and columns whose display
            // depends on the edited value.
            fireTableDataChanged();
        } else {
            // Discarded edits still reach this point and redraw the cell, so it shows the
            // unchanged value again.
            fireTableCellUpdated(row, col);
        }
    }

    public static Integer[] parseBarcode(String textValue) {
        Integer[] result = new Integer[5];
        Arrays.fill(result, 0);
        
        // matches() needs the whole text to be digits, so an empty string, spaces or signs give
        // all zeros.
        Pattern barcodePattern = Pattern.compile("([0-9]+)");
        Matcher matcher = barcodePattern.matcher(textValue);
        if(!matcher.matches()) { 
            logger.error("Barcode didn't match pattern, returning all zeros.    " + textValue);
            return result;
        }
        
        
        // The length is kept before padding, so getBarcodeText can cut the padded digits back to
        // what was typed.
        result[4] = textValue.length();    //set length
        // Pads until the text is longer than 16 characters, so all four 4-character slices exist:
        // "12345" becomes 17 characters and splits into 1234, 5000, 0 and 0, with 5 as the length.
        while (textValue.length() <= 16) {                                    //add extra zeroes to string if not long enough
            textValue = textValue + "0";
        }
        String[] splitBarcode = new String[4];
        for (int i = 0; i < 4; i++) {
            splitBarcode[i] = textValue.substring((i * 4), (i * 4) + 4);
            // Digits beyond the sixteenth are not stored in any group, and leading zeros in a
            // group are lost here but restored by getBarcodeText's padding.
            result[i] = Integer.parseInt(splitBarcode[i]);
        }
        return result;
    }

    /**
     * returns the parameter ID for the given rowIndex
     */
    public int getParameterIDAtRow(int rowIndex) {
        // Throws IndexOutOfBoundsException for a row outside the list, and NullPointerException
        // when the list was never built.
        return parameterIDs.get(rowIndex);
    }

    /**
     * returns the parameter name at the row.
     * assumes one name per row. if different parameters can display
     * different names depending on the entered value, need to override this
     * @see #getValueAtNames(int)
     */
    public String getParameterNameAtRow(int rowIndex) {
        // The cast holds because getValueAtNames only ever returns strings.
        return (String) getValueAtNames(rowIndex);
    }

    /**
     * returns value of cell in the names column given rowIndex and column.
     */
    protected Object getValueAtNames(int rowIndex) {
        String parId = "not found";
        try {
            // Starts as "not found" so that when parameterIDs is null the cell shows that text
            // rather than an ID.
            parId = Integer.toString(getParameterIDAtRow(rowIndex));
            // The leading space indents the name in its cell; a missing name shows the bare
            // parameter ID instead.
            return " " + parNames.getString(parId);
        } catch (NullPointerException e) {
            logger.error("Could not find parameter id for row " + rowIndex, e);
        } catch (MissingResourceException e) {
            logger.error("Could not find name for parameter id " + parId, e);
        }
        return parId;
    }

    /**
     * returns value of cell in the parameters column given rowIndex and columnIndex
     *
     */
    protected Object getValueAtParameters(int rowIndex, int column) {
        int index = getProgramsIndex(column);
        int parameterID = getParameterIDAtRow(rowIndex);
        // The stored integer is returned as is for any parameter without a case below.
        Integer value = program[index].getParameterValue(parameterID);
        Double valueDouble = 0d;
        switch (parameterID) {
            case 72: {
                // Returns the enum constant itself, so its toString is both the shown text and the
                // key that setValueAt and the tooltip look up in the bundles.
                return getModel(index);
            }
            case 74:
            case 98: {
                // Parameters 74 and 98 show 0 as "MIN" and 100 as "MAX"; values in between show as
                // plain numbers.
                if (value == 0) {
                    return "MIN";
                }
                if (value == 100) {
                    return "MAX";
                }
                break;
            }
            case 76: {
                if (program[index].getParameterValue(78) == 0) {
                    // Without a break, an active fast speed falls into the shared multiply by 10
                    // below.
                    return "Off";
                }//no break, return value
            }
            case 82:  // *10 used for all three cases
            case 90:
                // Undoes the division by 10 applied on saving, so a stored 120 shows 1200.
                return value * 10;
            case 78:
            case 88: {
                if (value == 0) {
                    return "Off";
                }
                valueDouble = value.doubleValue();
                // A stored 15 displays as 1.5.
                return valueDouble / 10;
            }
            case 84:
            case 92:
            case 94:
            case 100: {
                // These four show 0 as "Off" and otherwise fall through to the shared tenths
                // conversion.
                if (value == 0) {
                    return "Off";
                }//no break, need value
            }
            case 80:
            case 86: {
                valueDouble = value.doubleValue();
                return valueDouble / 10;
            }
            case 96: {
                // Stored values index the shown text arrays directly, so each value must lie
                // within its array.
                return ComboBoxLists.sensoRotazione[value];
            }
            case 102:
            case 104:
            case 108:
            case 110:
            case 126: {
                return ComboBoxLists.onOff[value];
            }
            case 106: {
                return ComboBoxLists.tipoReset[value];
            }
            case 112:
            case 114: {
                valueDouble = value.doubleValue();
                valueDouble = valueDouble / 10;
                int units = AppManager.getTorqueUnits();
                switch (units) {
                    case 1:
                    case 2:
                        // Units 1 and 2 are stored in hundredths, so a stored 125 shows as 1.25.
                        return valueDouble / 10;
                    default:
                        return valueDouble;
                }
            }
            case 116:
            case 118:
            case 120:
            case 122: {
                if (program[index].getParameterValue(126) == 0) {
                    return "-----";
                }
                break;
            }
            case 124: {
                if (program[index].getParameterValue(126) == 0) {
                    return "-----";
                }
                valueDouble = value.doubleValue();
                // Removes the 200 offset added on saving before scaling, so a stored 185 shows
                // -1.5 in units 0.
                valueDouble = valueDouble - 200;  //getting rid of the +200 for neg flag
                valueDouble = valueDouble / 10;
                int units = AppManager.getTorqueUnits();
                switch (units) {
                    case 1:
                    case 2:
                        valueDouble = valueDouble / 10;
                        break;
                    default:
                        break;
                }
                return valueDouble;
            }
            case 128: {
                return ComboBoxLists.serialPrint[value];
            }
            case 140: {
                return getBarcodeText(index);     //pass index, already converted to case starting at 0
            }
            case 150: {
                return ComboBoxLists.taMode[value];
            }
            case 152: {
                // Parameter 152 shows 0 as "MIN" and 100 as "MAX", and otherwise falls through to
                // the T&A display rules shared with 154 and 156.
                if (value == 0) {
                    return "MIN";
                }
                if (value == 100) {
                    return "MAX";
                }
            }
            case 154:
            case 156: {
                return getTaDisplayText(parameterID, column, value);
            }

            default:
                break;
        }
        return value;
    }

    /**
     * Sets the T&A mode of every program to OFF and resets its angle settings.
     *
     */
    public void setTAmodesOFF() {
        // Writes the same values setValueAt uses when T&A mode 0 is chosen, then redraws every
        // cell.
        for (Program p : program) {
            p.setEntry(150, 0);
            p.setEntry(152, 101);
            p.setEntry(154, 61111);
            p.setEntry(156, 61111);
        }
        fireTableDataChanged();
    }

    /**
     *
     * Special display values for angle T&A settings, depending on the
     * mode.
     *
     */
    private Object getTaDisplayText(int parameterID, int column, int value) {
        // Five dashes mean the angle setting does not apply to the column's mode, which is what
        // getParameterCellEditor and getToolTipText test for; six dashes mean a setting that
        // applies but holds its unset value, 101 or 61111.
        switch (this.getTaMode(column)) {
            case 0:  //no angle setting applies
                return "-----";
            case 1: {
                switch (parameterID) {
                    case 152: {
                        // The cases below have no breaks, so in mode 1 a 152 value that is not 101
                        // is also checked against 61111 before being shown.
                        if (value == 101) {
                            return "------";
                        }
                    }
                    case 154: {
                        if (value == 61111) {
                            return "------";
                        }
                    }
                    case 156: {
                        if (value == 61111) {
                            return "------";
                        }
                        break;
                    }
                }
                return value;
            }
            case 2:
            case 3: {
                switch (parameterID) {
                    case 152: {
                        // Modes 2 and 3 leave 152 not applicable; 154 and 156 are shown unless
                        // unset.
                        return "-----";
                    }
                    case 154: {
                        if (value == 61111) {
                            return "------";
                        }
                    }
                    case 156: {
                        if (value == 61111) {
                            return "------";
                        }
                        break;
                    }
                }
                return value;
            }
            case 4: {
                switch (parameterID) {
                    // Mode 4 marks only 154 as not applicable; 152 is not listed, so its value is
                    // shown as is.
                    case 154: {
                        return "-----";
                    }
                    case 156: {
                        if (value == 61111) {
                            return "------";
                        }
                        break;
                    }
                }
                return value;
            }
            case 5:
            case 6: {
                switch (parameterID) {
                    case 152: {
                        // In modes 5 and 6 only 156 applies.
                        return "-----";
                    }
                    case 154: {
                        return "-----";
                    }
                    case 156: {
                        if (value == 61111) {
                            return "------";
                        }
                        break;
                    }
                }
                return value;
            }
        }
        // A mode outside 0 to 6 shows the raw value.
        return value;
    }

    /**
     * Returns the mode of T&A for column c
     *
     */
    private int getTaMode(int column) {
        // The mode is parameter 150 of the program shown in that column.
        return program[getProgramsIndex(column)].getParameterValue(150);
    }

    /**
     * Used for the barcode parIDs, which are stored as 4 parameters of up to four
     * decimal digits each. Pads each with leading zeroes, joins all four strings
     * and cuts the result to the stored barcode length.
     *
     * @param programIndex
     * @return String of barcode digits, with leading zeroes.
     */
    private String getBarcodeText(int programIndex) {
        Integer barcodeNr[] = new Integer[4];
        Arrays.fill(barcodeNr, 0); //initialize with zeros.
        String[] barcodes = new String[4];
        Arrays.fill(barcodes, "");
        for (int i = 0; i < 4; i++) {
            barcodeNr[i] = program[programIndex].getParameterValue(140 + (2 * i));
            barcodes[i] = barcodeNr[i].toString();
            // Restores the leading zeros that storing a group as an integer drops, so a stored 5
            // becomes "0005".
            while (barcodes[i].length() < 4) {
                barcodes[i] = "0" + barcodes[i];
            }
        }
        String barcode = "";
        for (String code : barcodes) {
            barcode = barcode.concat(code);
        }

        int barcodeLength = program[programIndex].getParameterValue(148);
        // With groups 1234, 5000, 0 and 0 and a length of 5, the 16-character join
        // "1234500000000000" is cut to "12345"; a length of 0 gives an empty string.
        barcode = barcode.substring(0, barcodeLength);
        return barcode;
    }

    /**
     * returns the tooltip for the given row and column. By default the range
     * is read in from the bounds resource bundles.
     *
     */
    public String getToolTipText(int rowIndex, int colIndex) {
        // Null means no tooltip; the names column never gets one.
        if (!isProgramColumn(colIndex)) {
            return null;
        }
        int parID = getParameterIDAtRow(rowIndex);
        final String degrees = " \u00b0"; // used to display the degrees symbol in tooltips
        // Text appended after the range, such as a unit or degree sign.
        String toAdd = ""; //deals with custom tooltips other than just a range
        switch (parID) {
            case 72: {
                return null;
            }
            case 74: {
                return "range: 0(MIN) to 100(MAX)";
            }
            case 78: {
                return "<html>off, or 0.3 to 10.0</html>";
            }
            case 116:
            case 118:
            case 120:
            case 122: {
                return null;
            }
            case 124: {
                String range = "";
                // Units 1 and 2 show a tenth of the range of units 0 and 3, matching their finer
                // stored scale.
                switch (AppManager.getTorqueUnits()) {
                    case 0:
                        range = "-20 to +20 Ncm";
                        break;
                    case 1:
                        range = "-2 to 2 lbf.in";
                        break;
                    case 2:
                        range = "-2 to 2 kgf.cm";
                        break;
                    case 3:
                        range = "-20 to 20 ozf.in";
                        break;
                }
                return "<html>range: " + range
                        + "<br><u><b>warning</u></b><br>modifying these settings can cause the torque displayed to be incorrect.<br>"
                        + "Note: using 'load from unit' will copy the calibration and compensation<br>"
                        + "settings currently found on the connected unit.<br>This is useful for making exact copies "
                        + "of all control unit settings.<br>Otherwise, factory default values will be used."
                        + "</html>";
            }
            case 126: {
                return "<html><u><b>warning</u></b><br>modifying these settings can cause the torque displayed to be incorrect.<br>"
                        + "Note: using 'load from unit' will copy the calibration and compensation<br>"
                        + "settings currently found on the connected unit.<br>This is useful for making exact copies "
                        + "of all control unit settings.<br>Otherwise, factory default values will be used."
                        + "</html>";
            }
            case 140: {
                return "<html>up to 16 digits<br>0-9 digits only<br>enables use with Barcode Mode 'On program'<br>"
                        + "barcode must be different for each program</html>";
            }
            case 150: {
                return ("<html>refer to manual for T&A modes<br>EDU TOP/<b>TA</b> models only</html>");
            }
            case 152:
            case 154:
            case 156: {
                // The same five-dash probe used by getParameterCellEditor; applicable angle rows
                // go on to the bounds lookup below.
                if (this.getTaDisplayText(parID, colIndex, 0).equals("-----")) {
                    return "not applicable to this T&A mode";
                }
                break;
            }
            default: {
                break;
            }
        }

        // if not a special case, it must be a range of values, so load from bounds file
        int index = getProgramsIndex(colIndex);
        String result = "";
        String[] bounds = null;

        // Speed bounds depend on the model chosen in the same column; the int and double lookups
        // below run afterwards and replace these bounds if either bundle has an entry for the ID.
        if (parID == 82 || parID == 90 || parID == 76) {
            int modelRowIndex = parameterIDs.indexOf(72);
            String modelName = "not found";
            try {
                // The model cell's text is the key into the speed bounds bundle.
                modelName = getValueAt(modelRowIndex, colIndex).toString();
                bounds = parSpeedBounds.getString(modelName).split(",");
                if (parID == 76) {
                    // Fast speed's lower bound is the current final speed, in displayed units,
                    // since 82 is stored in tens.
                    bounds[0] = String.valueOf(program[index].getParameterValue(82) * 10) + " (final speed)";
                    bounds[1] = bounds[1] + " (max speed)";
                }
            } catch (MissingResourceException e) {
                logger.error("Couldn't load speed bounds. modelRowIndex,parID,modelName " + modelRowIndex + "," + parID + "," + modelName, e);
            }
            //continue on...
        }

        try {
            bounds = parIntBounds.getString(Integer.toString(parID)).split(",");
            switch (parID) {
                case 154: {
                    int value = program[index].getParameterValue(156);
                    int max = 29999;
                    // The upper bound for the minimum angle is the current maximum, capped at
                    // 29999, so an unset maximum of 61111 shows 29999.
                    if (value >= max) {
                        value = max;
                    }
                    bounds[1] = Integer.toString(value);
                    toAdd = degrees;
                    break;
                }
                case 156: {
                    int value = program[index].getParameterValue(154);
                    // An unset minimum of 61111 gives a lower bound of 1 for the maximum angle.
                    if (value == 61111) {
                        value = 1;
                    }
                    // A minimum above 29998 leaves no room for a larger maximum, so the user is
                    // told to set the minimum first.
                    if (value > 29998) {
                        return "set angle min first";
                    }
                    bounds[0] = Integer.toString(value);
                    toAdd = degrees;
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (MissingResourceException e) {
            try {
                // Reached only when the int bundle has no entry for this ID.
                bounds = parDoubleBounds.getString(Integer.toString(parID)).split(",");
                DecimalFormat df = new DecimalFormat("0.0");
                // Rounding down keeps a scaled bound from showing more than the stored scale
                // allows: a bundle value of 1.55 scaled by a tenth shows "0.1", not "0.2".
                df.setRoundingMode(RoundingMode.DOWN);
                switch (parID) {
                    case 86: {
                        double value = program[index].getParameterValue(88);
                        // The maximum time caps the minimum; the stored tenths are converted back
                        // to display units.
                        bounds[1] = Double.toString(value / 10);
                        break;
                    }
                    case 88: {
                        double value = program[index].getParameterValue(86);
                        bounds[0] = Double.toString(value / 10);
                        break;
                    }
                    case 112: {
                        // The upper bound is the current maximum torque; units 1 and 2 divide by
                        // 100 to match their hundredths scale.
                        double value = program[index].getParameterValue(114);
                        switch (AppManager.getTorqueUnits()) {
                            case 0:
                                toAdd = " Ncm";
                                bounds[1] = Double.toString(value / 10);
                                break;
                            case 1:
                                toAdd = " lbf.in";
                                // The bundle's lower bound is divided by 10 for units 1 and 2.
                                bounds[0] = df.format(Double.parseDouble(bounds[0]) / 10);
                                bounds[1] = Double.toString(value / 100);
                                break;
                            case 2:
                                toAdd = " kgf.cm";
                                bounds[0] = df.format(Double.parseDouble(bounds[0]) / 10);
                                bounds[1] = Double.toString(value / 100);
                                break;
                            case 3:
                                toAdd = " ozf.in";
                                bounds[1] = Double.toString(value / 10);
                                break;
                        }
                        break;
                    }
                    case 114: {
                        // The lower bound is the current minimum torque, converted the same way.
                        double value = program[index].getParameterValue(112);
                        switch (AppManager.getTorqueUnits()) {
                            case 0:
                                bounds[0] = Double.toString(value / 10);
                                toAdd = " Ncm";
                                break;
                            case 1:
                                bounds[0] = Double.toString(value / 100);
                                // The bundle's upper bound is divided by 10 for units 1 and 2.
                                bounds[1] = df.format(Double.parseDouble(bounds[1]) / 10);
                                toAdd = " lbf.in";
                                break;
                            case 2:
                                bounds[0] = Double.toString(value / 100);
                                bounds[1] = df.format(Double.parseDouble(bounds[1]) / 10);
                                toAdd = " kgf.cm";
                                break;
                            case 3:
                                toAdd = " ozf.in";
                                bounds[0] = Double.toString(value / 10);
                        }
                        break;
                    }
                }

            } catch (MissingResourceException e1) {
                // no bounds known for this parameter
            }
        }
        if (bounds == null) {
            // Parameters with no bounds in any bundle get an empty tooltip, not null.
            return result;
        }
        // Produces text such as "range: 0.3 to 10.0 Ncm".
        result = "range: " + bounds[0] + " to " + bounds[1] + toAdd;
        return result;
    }

    /**
     * returns true if the cell at the given row should display a tooltip
     * on editing.
     */
    public boolean showTooltipOnEdit(int editingRow) {
        // The result is not used; for a row outside parameterIDs the lookup throws
        // IndexOutOfBoundsException before true is returned.
        getParameterIDAtRow(editingRow);
        return true;
    }

    public boolean isAllTAModesOFF() {
        for (Program p : program) {
            // Returns false as soon as one program has a T&A mode other than 0.
            if (p.getParameterValue(150) != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isAtLeastOneProgramBarcodeEntered() {
        // Checks programs 0 to 7, matching the eight program columns.
        for (int i = 0; i < 8; i++) {
            String barcode = getBarcodeText(i);
            // A stored barcode length of 0 gives an empty string, so that program counts as having
            // no barcode.
            if (barcode != null && barcode.length() != 0) {
                return true;
            }
        }
        return false;
    }
}
