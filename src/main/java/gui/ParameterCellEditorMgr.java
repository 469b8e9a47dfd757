package gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides a context appropriate cell editor for a cell of the parameter table using
 * {@link #getParameterCellEditor(int, int)}.
 */
public class ParameterCellEditorMgr {
  /**
   * Loaded lazily on the first editor lookup and shared by all instances; once the int, double
   * and speed bundles are set they are not loaded again.
   */
  private static ResourceBundle parIntBounds;
  private static ResourceBundle parDoubleBounds;
  private static ResourceBundle parSpeedBounds;

  private ParameterTableModel parentTableModel;

  /**
   * Per-program component arrays, eight entries each; programIndex must be 0 to 7 wherever one of
   * them is indexed.
   */
  private JComboBox<ScrewdriverModel> modelBox[];
  private JComboBox<String> jointBox[];
  private JComboBox<String> rotationBox[];
  private JComboBox<String> resetBox[];
  private JComboBox<String> serialPrintBox[];
  private JComboBox<String> unitsBox;


  private static Logger logger =
          LogManager.getLogger();

  private JComboBox<String> passOnOffBox;
  private JComboBox<String> languageBox;
  private JComboBox<String> barcodeModeBox;
  private JComboBox<String> escOkBox;

  // Editors for special value tables:
  private DefaultCellEditor barcodeModeEditor;
  private DefaultCellEditor sequenceEditor;
  private DefaultCellEditor unitsEditor;
  private DefaultCellEditor barcodeEditor; // parameter ID 140
  private DefaultCellEditor seqBarcodeEditor; // parameter ID 46
  private DefaultCellEditor passwordEditor;
  private DefaultCellEditor passOnOffEditor;
  private DefaultCellEditor languageEditor;
  private DefaultCellEditor escOkEditor;

  // Editor arrays for all functional blocks:
  private DefaultCellEditor[] autoSeqResetEditor;
  private DefaultCellEditor[] calibrEditor;
  private DefaultCellEditor[] serialPrintEditor;
  private DefaultCellEditor[] taFuncEditor;

  private DefaultCellEditor[] modelEditor;
  private DefaultCellEditor[] jointEditor;
  private DefaultCellEditor[] rotationEditor;
  private DefaultCellEditor[] resetEditor;
  private DefaultCellEditor[] defixEditor;
  private DefaultCellEditor[] leverEditor;
  private DefaultCellEditor[] pressOkEditor;
  private DefaultCellEditor[] pressEscEditor;
  private DefaultCellEditor[] seqEnableEditor;
  private DefaultCellEditor[] seqResetEditor;
  private DefaultCellEditor[] switchBoxEditor;

  /**
   * Single shared editors for global parameters come first, then eight per-program editors, then
   * the verifying editors for the sequence, barcode and password parameters.
   */
  protected ParameterCellEditorMgr(ParameterTableModel parentTableModel) {
    this.parentTableModel = parentTableModel;
    // Shared by every program. The double-bounds lookup treats torque unit codes 0 and 3
    // differently from the others.
    unitsBox = new JComboBox<>(ComboBoxLists.torqueUnits);
    unitsEditor = new DefaultCellEditor(unitsBox);

    passOnOffBox = new JComboBox<>(ComboBoxLists.onOff);
    passOnOffEditor = new DefaultCellEditor(passOnOffBox);

    languageBox = new JComboBox<>(ComboBoxLists.language);
    languageEditor = new DefaultCellEditor(languageBox);

    barcodeModeBox = new JComboBox<>(ComboBoxLists.barcodeMode);
    barcodeModeEditor = new DefaultCellEditor(barcodeModeBox);
    

    escOkBox = new JComboBox<>(ComboBoxLists.okEscLine);
    escOkEditor = new DefaultCellEditor(escOkBox);

    initializeParameterEditors();

    sequenceEditor = new ParameterCellEditor(new SequenceVerifyer());

    barcodeEditor = new ParameterCellEditor(new BarcodeVerifyer());

    seqBarcodeEditor = new ParameterCellEditor(new BarcodeVerifyer());

    passwordEditor = new ParameterCellEditor(new PasswordVerifyer());
  }

  /**
   * Each program column gets its own combo box and editor, so no two programs share a component.
   */
  private void initializeParameterEditors() {
    jointBox = new JComboBox[8];
    rotationBox = new JComboBox[8];
    resetBox = new JComboBox[8];
    serialPrintBox = new JComboBox[8];
    int i;
    for (i = 0; i < 8; i++) {
      jointBox[i] = new JComboBox<>(new String[] {"Hard", "Soft"});
      rotationBox[i] = new JComboBox<>(ComboBoxLists.sensoRotazione);
      resetBox[i] = new JComboBox<>(ComboBoxLists.tipoReset);
      serialPrintBox[i] = new JComboBox<>(ComboBoxLists.serialPrint);
    }

    modelBox = new JComboBox[8];
    for (i = 0; i < 8; i++) {
      // Built from the enum, so a new model constant appears here automatically. It then also
      // needs a key in the speed bounds bundle under its toString value.
      modelBox[i] = new JComboBox<>(ScrewdriverModel.values());
    }

    modelEditor = new DefaultCellEditor[8];
    jointEditor = new DefaultCellEditor[8];
    rotationEditor = new DefaultCellEditor[8];
    resetEditor = new DefaultCellEditor[8];

    defixEditor = new DefaultCellEditor[8];
    leverEditor = new DefaultCellEditor[8];
    pressOkEditor = new DefaultCellEditor[8];
    pressEscEditor = new DefaultCellEditor[8];
    seqEnableEditor = new DefaultCellEditor[8];
    autoSeqResetEditor = new DefaultCellEditor[8];
    seqResetEditor = new DefaultCellEditor[8];
    switchBoxEditor = new DefaultCellEditor[8];
    taFuncEditor = new DefaultCellEditor[8];
    serialPrintEditor = new DefaultCellEditor[8];
    calibrEditor = new DefaultCellEditor[8];
  
    for (i = 0; i < 8; i++) {
      // Special editors:
      modelEditor[i] = new DefaultCellEditor(modelBox[i]);
      jointEditor[i] = new DefaultCellEditor(jointBox[i]);
      rotationEditor[i] = new DefaultCellEditor(rotationBox[i]);
      resetEditor[i] = new DefaultCellEditor(resetBox[i]);
      serialPrintEditor[i] = new DefaultCellEditor(serialPrintBox[i]);

      // On/Off editors:
      defixEditor[i] = new DefaultCellEditor(new JComboBox<>(ComboBoxLists.onOff));
      leverEditor[i] = new DefaultCellEditor(new JComboBox<>(ComboBoxLists.onOff));
      pressOkEditor[i] = new DefaultCellEditor(new JComboBox<>(ComboBoxLists.onOff));
      pressEscEditor[i] = new DefaultCellEditor(new JComboBox<>(ComboBoxLists.onOff));
      seqEnableEditor[i] = new DefaultCellEditor(new JComboBox<>(ComboBoxLists.onOff));
      autoSeqResetEditor[i] = new DefaultCellEditor(new JComboBox<>(ComboBoxLists.onOff));
      seqResetEditor[i] = new DefaultCellEditor(new JComboBox<>(ComboBoxLists.onOff));
      switchBoxEditor[i] = new DefaultCellEditor(new JComboBox<>(ComboBoxLists.onOff));

      calibrEditor[i] = new DefaultCellEditor(new JComboBox<>(ComboBoxLists.onOff));

      taFuncEditor[i] = new DefaultCellEditor(new JComboBox<>(ComboBoxLists.taMode));
    }

  }

  /**
   * Returns the appropriate cell editor for a parameter table cell given the parameter ID and
   * program index. The editors are looked up in the following order:
   * <ol>
   * <li>"Special" editors (verifying editors for sequence, password and barcodes, and model
   * dependent speed editors).</li>
   * <li>Combo box editors.</li>
   * <li>An integer bounds verifying editor, if integer bounds are defined in the resource
   * bundle.</li>
   * <li>A decimal bounds verifying editor, if decimal bounds are defined in the resource
   * bundle.</li>
   * </ol>
   *
   * @return Cell editor appropriate for the parameter table cell, or null if none applies or the
   *         resource bundles couldn't be loaded.
   */
  protected TableCellEditor getParameterCellEditor(int parameterID, int programIndex) {
    // Until the int, double and speed bundles are set, each call tries to load them again. A
    // missing bundle makes the method return null instead of an editor.
    if (parIntBounds == null || parDoubleBounds == null || parSpeedBounds == null) {
      try {
        parIntBounds = ResourceBundle.getBundle("ParIntBoundsBundle");
        parDoubleBounds = ResourceBundle.getBundle("ParDoubleBoundsBundle");
        parSpeedBounds = ResourceBundle.getBundle("ParModelSpeedBoundsBundle");
      } catch (MissingResourceException e) {
        logger.error("Failed to load one of the Bundle.properties file. ", e);
        return null;
      }
    }

    // Lookup order decides precedence: an ID with a special editor never reaches the combo box or
    // bounds lookups, even if a bounds bundle lists it.
    TableCellEditor rtn = getSpecialCellEditor(parameterID, programIndex);
    if (rtn != null) {
      return rtn;
    }

    rtn = getComboBoxEditor(parameterID, programIndex);
    if (rtn != null) {
      return rtn;
    }

    rtn = getIntBoundsCellEditor(parameterID);
    if (rtn != null) {
      return rtn;
    }

    // Last step; returns null when no bundle defines bounds for the ID.
    rtn = getDoubleBoundsCellEditor(parameterID);
    return rtn;
  }



  /**
   * This method returns the cell editor for parameter IDs which are given a particular TableEditor
   * to deal with special validation, like sequence, password, barcode and model dependent speed
   * parameters. Otherwise, it returns null.
   *
   * @param parameterID Parameter ID of the table row.
   * @param programIndex Index of the program the cell belongs to.
   * @return Editor to handle parameters with special validation, or null.
   */
  private TableCellEditor getSpecialCellEditor(int parameterID, int programIndex) {
    // IDs here need validation beyond plain bounds, or bounds that depend on the program's model.
    switch (parameterID) {
      case 20:
        return sequenceEditor;
      case 76:
      case 82:
      case 90:
        // The bounds key is the model chosen for this program column, for example "NATO15".
        String modelName = parentTableModel.getModel(programIndex).toString();
        // A new editor is built on each call, so a model change in the same program takes effect
        // on the next edit.
        return getSpeedCellEditor(modelName);
      case 140:
        return barcodeEditor;
      case 46:// Sequence barcode
          return seqBarcodeEditor;
      case 12: // Password
          return passwordEditor;
    }
    return null;
  }

  /**
   * The bundle value must hold at least two comma-separated integers with no spaces, and only the
   * first two are used. For example, "100,900" gives an IntBoundsVerifyer for 100 to 900.
   */
  private TableCellEditor getSpeedCellEditor(String modelName) {
    int min, max;
    String[] bounds = null;
    try {
      bounds = parSpeedBounds.getString(modelName)
              .split(",");
      min = Integer.parseInt(bounds[0]);
      max = Integer.parseInt(bounds[1]);
      logger.info("Setting speed bounds: model,min,max " + modelName + ","
              + min + "," + max);
      return new ParameterCellEditor(new IntBoundsVerifyer(min, max));
    } catch (MissingResourceException e) {
      logger.error("No speed bounds found for model " + modelName, e);
      return null;
    } catch (NumberFormatException e) {
      logger.error("Couldn't parse bounds '" + bounds
              + "' for model " + modelName + " , check property file!", e);
      return null;
    }
  }

  /**
   * This method returns the combo box editor appropriate for particular ID and programIndex and
   * null if the parameter ID is not supposed to have a combo box editor (this method is used in
   * {@link #getParameterCellEditor(int, int)}).
   *
   * @param parameterID Parameter ID of the table row.
   * @param programIndex Index of the program the cell belongs to.
   * @return Combo box editor appropriate for this particular parameterID-programIndex pair. Returns
   *         null otherwise.
   */
  private TableCellEditor getComboBoxEditor(int parameterID, int programIndex) {
    // programIndex selects an editor only for per-program parameters. Language, barcode mode,
    // password on/off, torque unit and the INT/EXT setting return one editor shared by all
    // programs.
    switch (parameterID) {
      case 2:// Language
          return languageEditor;
        case 6://All sequences enabled
            return seqEnableEditor[programIndex];
        case 10://Automatic sequence reset
            return seqResetEditor[programIndex];
        case 40://Barcode mode
            return barcodeModeEditor;
        case 126:
            return calibrEditor[programIndex];
        case 72:// Model
            return modelEditor[programIndex];
        // Reuses the editor of ID 10, so IDs 10 and 38 of the same program share one combo box.
        case 38: //Bypass Tool Reset
        	return seqResetEditor[programIndex];
        // parameter ID=46 has its barcode editor in getSpecialCellEditor()
        case 96:
            return rotationEditor[programIndex];
        case 102: // Pressing tool--Ok-key
      	  return pressOkEditor[programIndex];
        case 104:
      	  return pressEscEditor[programIndex];
        case 106: // Reset
      	  return resetEditor[programIndex];
        case 108: // Tightening lever
      	  return leverEditor[programIndex];
        case 110:
      	  return defixEditor[programIndex];
        case 14://password On/Off
            return passOnOffEditor;
        case 16: // switchbox, all programs
            return switchBoxEditor[programIndex];
        case 18: // torque unit, all programs
            return unitsEditor;
        case 128://Serial print off/1 line/2 line...
            return serialPrintEditor[programIndex];
        case 36:// UT line EXT/INT
            return escOkEditor;
        // parameter ID=140 has its barcode editor in getSpecialCellEditor()
        case 150:
            return taFuncEditor[programIndex];
        
    }
    return null;
  }

  /**
   * This method returns the {@link ParameterCellEditor} verifying the entered value to be within
   * the integer bounds defined in the integer bounds resource bundle, it returns null if the
   * parameter ID has no integer bounds (this method is used in
   * {@link #getParameterCellEditor(int, int)}).
   *
   * @param parameterID Parameter ID of the table row.
   * @return ParameterCellEditor to verify the int bounds of the selected parameter, or null.
   */
  private TableCellEditor getIntBoundsCellEditor(int parameterID) {
    // IDs 116 to 122 never get a bounds editor, even if a bundle lists them, so with no special or
    // combo editor they end up with null.
    if (parameterID >= 116 && parameterID <= 122) { // Skip the calibration values
      return null;
    }
    String[] bounds = null;
    int min, max;
    try {
      // Keys are the decimal ID as text, for example "24".
      bounds = parIntBounds.getString(Integer.toString(parameterID)).split(",");
      min = Integer.parseInt(bounds[0]);
      max = Integer.parseInt(bounds[1]);
      return new ParameterCellEditor(new IntBoundsVerifyer(min, max));
    } catch (MissingResourceException e) {
      // An absent key is expected for many IDs and is only logged at debug level; the caller then
      // tries the decimal bounds.
      logger.debug("No integer bounds for parameter ID "
              + parameterID);
      return null;
    } catch (NumberFormatException e) {
      logger.error("Couldn't parse bounds '" + bounds
              + "' for parameter ID " + parameterID + " , check property file!", e);
      return null;
    }
  }


  /**
   * This method returns the {@link ParameterCellEditor} verifying the entered value to be within
   * the decimal bounds defined in the decimal bounds resource bundle, it returns null if the
   * parameter ID has no decimal bounds (this method is used in
   * {@link #getParameterCellEditor(int, int)}).
   * <p>
   * For the torque parameters 112, 114 and 124 the bounds are divided by 10 unless the torque
   * units are 0 or 3.
   *
   * @param parameterID Parameter ID of the table row.
   * @return ParameterCellEditor to verify double bounds of the selected parameter, or null.
   */
  private TableCellEditor getDoubleBoundsCellEditor(int parameterID) {
    if (parameterID >= 116 && parameterID <= 122) { // Skip the calibration values
      return null;
    }
    String[] bounds = null;
    double min, max;
    try {
      bounds = parDoubleBounds.getString(Integer.toString(parameterID)).split(",");
      min = Double.parseDouble(bounds[0]);
      max = Double.parseDouble(bounds[1]);
      // Torque bounds defined in Ncm
      if ((parameterID == 124 || parameterID == 112 || parameterID == 114)
              && (AppManager.getTorqueUnits() != 0 && AppManager.getTorqueUnits() != 3)) {
        min /= 10;
        max /= 10;
      }
      return new ParameterCellEditor(new DoubleBoundsVerifyer(min, max));
    } catch (MissingResourceException e) {
      logger.debug("No double bounds for parameter ID "
              + parameterID);
      return null;
    } catch (NumberFormatException e) {
      logger.error("Couldn't parse bounds '" + bounds
              + "' for parameter ID " + parameterID + " , check property file!", e);
      return null;
    }
  }

}
