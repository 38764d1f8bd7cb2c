/*
 * Edits one column of a JFace column viewer through a single cell editor that the constructor
 * picks from the column's editor type and flags. The viewer calls canEdit first, which records the
 * row in currentElement. initializeCellEditorValue then loads the cell through getValue, which
 * turns null into nullValue and most values into strings. setValue later converts the edited
 * result back to the column type with castValue and writes it only when its text differs from the
 * old value. The text editor's Enter handling reuses currentElement to commit and reload the value
 * while the editor stays open.
 */
package org.welrano.ui;

import java.text.DecimalFormat;

import org.welrano.adapters.ObjectAdapterFactory;
import org.welrano.caf.Flags;
import org.welrano.caf.Flags.Flag;
import org.welrano.caf.IFixedListProvider;
import org.welrano.caf.IIsMutable;
import org.welrano.rcp.Log;
import org.welrano.ui.InputVerifiers.Validator;
import org.welrano.util.ClassUtilities;
import org.welrano.util.EnumUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColorCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Class for editing tables.
 */
@SuppressWarnings("nls")
public class TableEditSupport<RT, CT> extends EditingSupport {

  //-------------------------------------------
  public static final String                   CLEAR  = new String(""); //$NON-NLS-1$
  /**
   * Shared logger, used here to report a fixed-list column that also carries the read-only flag.
   */
  private static final Log                     log    = Activator.getDefault().log;

  /**
   * One editor instance serves every row of the column, so per-row state must be loaded into it on
   * each activation.
   */
  CellEditor                                   editor;
  /**
   * Index handed to every column getValue and setValue call to select the value inside the row.
   */
  int                                          idx;
  CBTableColumn<RT, CT>                        column;
  /**
   * Shown in place of a null cell value: "?" when the NULL_AS_QESTIONMARK flag is set, otherwise
   * null.
   */
  String                                       nullValue;
  /**
   * Row most recently passed to canEdit; the text editor's Enter handler commits to this row.
   */
  Object                                       currentElement;
  /**
   * Raised and lowered around initializeCellEditorValue in try/finally, so it returns to its
   * earlier value even when initialization throws.
   */
  int                                          initializing;

  //-------------------------------------------
  public TableEditSupport(ColumnViewer viewer, int idx, CBTableColumn<RT, CT> column) {
    // Settings are read from the column once here, so later flag changes do not rebuild the
    // editor; only fixed-list labels are refreshed per activation.
    super(viewer);
    this.column    = column;
    this.idx       = idx;
    Flags flags    = column.getFlags();
    if (flags.contains(Flag.NULL_AS_QESTIONMARK)) {
      nullValue = "?";
    }
    switch (column.getEditorType()) {
      case COLOR:
        // The no-op updateContents keeps the color editor's label text from changing with the
        // chosen color.
        editor = new ColorCellEditor((Composite) viewer.getControl()) {
          protected void updateContents(Object value) {
            // surpress change of label
          }
        };
        break;
      case ENUM:
        // The combo lists the enum's labels, and the combo index is treated as the constant's
        // ordinal in both directions.
        editor = new ComboBoxCellEditorSetOnSelect((Composite) viewer.getControl(), EnumUtilities.toStringArray(column.getType()), SWT.READ_ONLY) {
          protected Object doGetValue() {
            // A null or -1 index means nothing is selected, which maps to a null enum value.
            Integer idx = (Integer) super.doGetValue();
            if (idx == null || idx == -1) {
              return null;
            }
            return EnumUtilities.valueOf(column.getType(), idx);
          }

          protected void doSetValue(Object value) {
            // An enum constant is turned into its ordinal so the matching combo item is selected;
            // any other value, such as an index, passes through unchanged.
            if (value instanceof Enum) {
              super.doSetValue(((Enum<?>) value).ordinal());
            }
            else {
              super.doSetValue(value);
            }
          }

        };
        break;
      case FIXED_LIST:
        // The FIXED_LIST flag holds either a provider, whose labels are taken, or a plain String
        // array used directly.
        String[] list = flags.get(Flag.FIXED_LIST) instanceof IFixedListProvider ? ((IFixedListProvider) flags.get(Flag.FIXED_LIST)).getLabels()
            : (String[]) flags.get(Flag.FIXED_LIST);
        if (flags.contains(Flag.GUI_READONLY)) {
          // The Throwable is only created so the log entry carries a stack trace; the editor is
          // still built and stays read-only.
          log.severe("fixed list with read-only flag", new Throwable());
        }
        editor = new ComboBoxCellEditorSetOnSelect((Composite) viewer.getControl(), list, SWT.READ_ONLY) {
          protected Object doGetValue() {
            // With no selected item the text shown in the combo is returned; otherwise the label
            // at the selected index is.
            Integer idx = (Integer) super.doGetValue();
            if (idx == null || idx == -1) {
              return ((CCombo) getControl()).getText();
            }
            return getItems()[idx];
          }

          protected void doSetValue(Object value) {
            // A string matching an item selects that item by index; a string that matches none is
            // shown as text with every item deselected.
            if (value instanceof String) {
              String[] items = getItems();
              for (int i = 0; i < items.length; i++) {
                if (value.equals(items[i])) {
                  super.doSetValue(i);
                  return;
                }

              }
              // select String
              CCombo control = (CCombo) getControl();
              control.deselectAll();
              control.setText(value.toString());
            }
            else {
              super.doSetValue(value);
            }
          }

        };
        break;
      case BUTTON:
        // BUTTON and CHECKBOX both use a checkbox editor and differ only in the SWT.CHECK style
        // passed to it.
        editor = new CheckboxCellEditor((Composite) viewer.getControl());
        break;
      case CHECKBOX:
        editor = new CheckboxCellEditor((Composite) viewer.getControl(), SWT.CHECK);
        break;
      default:
        editor = new TextCellEditor((Composite) viewer.getControl()) {
          // While true, deactivate is ignored, so the editor stays open during the Enter handling
          // below.
          boolean shieldDeactivate;

          @Override
          public void deactivate() {
            if (!shieldDeactivate) {
              super.deactivate();
            }
          }

          @Override
          protected void handleDefaultSelection(SelectionEvent event) {
            // Enter commits the value to currentElement, reads back what the column stored and
            // shows it (empty text for null), then selects all text for the next entry; finally
            // resets the shield even when the commit throws.
            shieldDeactivate = true;
            try {
              if (currentElement != null) {
                TableEditSupport.this.setValue(currentElement, getValue(), event.detail == 1);
                Object stored = TableEditSupport.this.getValue(currentElement);
                TableEditSupport.this.getCellEditor(currentElement).setValue(stored != null ? stored : "");
              }
            }
            finally {
              shieldDeactivate = false;
            }
            ((Text) getControl()).selectAll();
          }
        };
        // Verify listeners derived from the flags are added to the validator before it is set on
        // the editor below.
        Validator validator = InputVerifiers.newValidator();
        if (flags != null) {
          ObjectAdapterFactory.addVerifyListeners(flags, validator);
        }
        // NaN marks a missing limit; for example a FIXED_MINIMUM of 0 with no maximum leaves max
        // NaN but makes limited true.
        double min = Double.NaN;
        double max = Double.NaN;
        DecimalFormat format = null;
        if (flags != null) {
          if (flags.get(Flag.FIXED_MINIMUM) != null) {
            min = ((Number) flags.get(Flag.FIXED_MINIMUM)).doubleValue();
          }
          if (flags.get(Flag.FIXED_MAXIMUM) != null) {
            max = ((Number) flags.get(Flag.FIXED_MAXIMUM)).doubleValue();
          }
          if (flags.get(Flag.DIGITS) != null) {
            int digits = ((Number) flags.get(Flag.DIGITS)).intValue();

            // A negative digit count leaves format null, so no fixed decimal format reaches the
            // slider.
            if (digits >= 0) {
              format = TextUtilities.decimalFormatFix(digits);
            }
          }
        }
        boolean limited = !Double.isNaN(min) || !Double.isNaN(max);
        // A popup slider is added only to FLOAT or INTEGER columns without NO_WHEEL, using the
        // bounded variant when either limit is set.
        if (!flags.contains(Flag.NO_WHEEL) && (flags.contains(Flag.FLOAT) || flags.contains(Flag.INTEGER))) {
          if (limited)
            CBPopupSlider.attach((TextCellEditor) editor, this, min, max, format);
          else
            CBPopupSlider.attach((TextCellEditor) editor, this, format);
        }
        editor.setValidator(validator);
        break;
    }
    this.idx = idx;
  }

  //-------------------------------------------

  @Override
  protected void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
    try {
      initializing++;
      // Provider labels are fetched again on each activation so the combo shows the provider's
      // current list; the cast relies on the FIXED_LIST editor being a combo.
      if (column.getFlags().get(Flag.FIXED_LIST) instanceof IFixedListProvider) {
        ((ComboBoxCellEditor) cellEditor).setItems(((IFixedListProvider) column.getFlags().get(Flag.FIXED_LIST)).getLabels());
      }
      // A null value with no nullValue skips initialization. A text editor is cleared so it does
      // not keep its previous content.
      if (getValue(cell.getElement()) != null) {
        super.initializeCellEditorValue(cellEditor, cell);
      }
      else if (cellEditor instanceof TextCellEditor) {
        cellEditor.setValue("");
      }
    }
    finally {
      initializing--;
    }
  }

  @Override
  protected boolean canEdit(Object element) {
    // Editability check doubles as the hook that tells the Enter handler which row is being
    // edited.
    currentElement = element;
    // Rows that do not implement IIsMutable are always editable.
    return (element instanceof IIsMutable) ? ((IIsMutable) element).isMutable() : true;
  }

  @Override
  protected CellEditor getCellEditor(Object element) {
    return editor;
  }

  @Override
  protected Object getValue(Object element) {
    @SuppressWarnings("unchecked")
    RT a = (RT) element;

    Object value = column.getValue(a, idx);

    if (value == null) {
      value = nullValue;
    }

    // Enum constants stay objects so the enum combo can turn them into ordinals.
    if (value instanceof Enum<?>) {
      return value;
    }
    // Text and combo editors receive strings, so an Integer 42 becomes "42"; checkbox and color
    // editors get the raw value.
    if (value != null && (editor instanceof TextCellEditor || editor instanceof ComboBoxCellEditor)) {
      return value.toString();
    }
    return value;
  }

  public void setValue(Object element, Object value) {
    try {
      // A null editor result, such as an unselected enum combo, leaves the cell unchanged.
      if (value == null)
        return;
      String v         = value.toString();
      @SuppressWarnings("unchecked")
      RT a             = (RT) element;
      @SuppressWarnings("unchecked")
      CT castedValue   = (CT) castValue(v, value, column.getType());
      @SuppressWarnings("unchecked")
      CT oldValue      = (CT) column.getValue(a, idx);      
      // The write is skipped when the new text equals the old value as rendered by
      // TextUtilities.toString; any Throwable, for example the NumberFormatException from "abc" in
      // an int column, is swallowed and the column stays unchanged.
      if (!v.equals(TextUtilities.toString("[", ", ", "]", oldValue, 0))) {
        column.setValue(a, idx, castedValue);
      }
    }
    catch (Throwable e) {
      // just ignore
    }
  }

  /**
   * Sets the value. The flag is passed on to the column together with the
   * value.
   * 
   * @param element
   * @param value
   * @param b
   */
  public void setValue(Object element, Object value, boolean b) {
    try {
      if (value == null)
        return;
      // Same path as the two-argument setValue, except that the flag is forwarded to the column's
      // setValue.
      String v         = value.toString();
      @SuppressWarnings("unchecked")
      RT a             = (RT) element;
      @SuppressWarnings("unchecked")
      CT castedValue   = (CT) castValue(v, value, column.getType());
      @SuppressWarnings("unchecked")
      CT oldValue      = (CT) column.getValue(a, idx);      
      if (!v.equals(TextUtilities.toString("[", ", ", "]", oldValue, 0))) {
        column.setValue(a, idx, castedValue, b);
      }
    }
    catch (Throwable e) {
      // just ignore
    }
  }

  //-------------------------------------------
  private static Object castValue(String stringValue, Object valueIn, Class<?> type) {
    // Primitive and boxed numeric types are parsed from the text, so "12" for an int column yields
    // Integer 12 while "1.5" throws; char takes the first character, or a space for empty text;
    // other types keep the editor's object, such as an enum constant or Boolean.
    Object value = valueIn;
    if (type == ClassUtilities.CLS_byte || type == ClassUtilities.CLS_Byte) {
      value = Byte.valueOf(stringValue);
    }
    else if (type == ClassUtilities.CLS_short || type == ClassUtilities.CLS_Short) {
      value = Short.valueOf(stringValue);
    }
    else if (type == ClassUtilities.CLS_char || type == ClassUtilities.CLS_Character) {
      value = stringValue.length() > 0 ? stringValue.charAt(0) : ' ';
    }
    else if (type == ClassUtilities.CLS_int || type == ClassUtilities.CLS_Integer) {
      value = Integer.valueOf(stringValue);
    }
    else if (type == ClassUtilities.CLS_long || type == ClassUtilities.CLS_Long) {
      value = Long.valueOf(stringValue);
    }
    else if (type == ClassUtilities.CLS_float || type == ClassUtilities.CLS_Float) {
      value = Float.valueOf(stringValue);
    }
    else if (type == ClassUtilities.CLS_double || type == ClassUtilities.CLS_Double) {
      value = Double.valueOf(stringValue);
    }
    else if (type == ClassUtilities.CLS_String) {
      value = stringValue.toString();
    }
    else {
      // just keep object
    }
    return value;
  }

  //-------------------------------------------
  public int getIdx() {
    return idx;
  }

}
