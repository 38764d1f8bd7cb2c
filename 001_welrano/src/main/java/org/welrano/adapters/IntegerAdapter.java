/*
 * Binds one Integer value to SWT Text, Spinner and Combo widgets and keeps each registered widget
 * in step with the model. Registering a widget pushes the current value into it and adds this
 * adapter as its selection and focus listener. User input reaches handleInput, which parses or
 * reads the widget and passes the number to set with the widget as source. Spinners and combos
 * have their own registries, added to the base adapter in the constructor; their callbacks write
 * values out and detach the listener when a widget is removed, and dispose listeners drop each
 * widget.
 */
package org.welrano.adapters;

import java.util.List;
import java.util.Objects;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IAccessProxy;
import org.welrano.ui.InputVerifiers;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public abstract class IntegerAdapter extends NumberAdapter<Integer> {

  private static final IInputValidator INTEGER_VALIDATOR =
      InputVerifiers.newValidator(InputVerifiers.TEXT_INTEGER, InputVerifiers.nonEmpty(""));

  AbstractAdapter.Registry<Spinner, Integer> spinnerList =
      new AbstractAdapter.Registry<Spinner, Integer>(new AbstractAdapter.Adapter<Spinner, Integer>() {
        @Override
        public void set(Integer data, Spinner spinner) {
          // The spinner is written only on a difference, so selection 5 with data 5 causes no
          // call.
          if (spinner.getSelection() != data.intValue()) {
            setSelection(spinner, data);
          }
        }

        @Override
        public void removed(Spinner spinner) {
          spinner.removeSelectionListener(IntegerAdapter.this);
        }
      });

  AbstractAdapter.Registry<Combo, Integer> comboList = new Registry<Combo, Integer>(
      new AbstractAdapter.Adapter<Combo, Integer>() {
        @Override
        public void set(Integer data, Combo combo) {
          // The values are compared as text, so a combo showing "07" for the value 7 is rewritten
          // to "7".
          if (!combo.getText().equals(data.toString())) {
            combo.setText(data.toString());
          }
        }

        @Override
        public void removed(Combo combo) {
          combo.removeSelectionListener(IntegerAdapter.this);
        }
      });

  public IntegerAdapter() {
    extendRegistry(spinnerList);
    extendRegistry(comboList);
  }
  
  @Override
  protected void handleInput(TypedEvent e) {
    Object source = e.getSource();
    if (source instanceof Text) {
      String newText = ((Text) source).getText();
      // isValid returns null for acceptable text; anything else, such as empty or non-numeric
      // text, leaves the value unchanged.
      if (INTEGER_VALIDATOR.isValid(newText) == null) {
        set(Integer.valueOf(newText), e.getSource());
      }
    } else if (source instanceof Spinner) {
      set(Integer.valueOf(((Spinner) source).getSelection()), e.getSource());
    } else if (source instanceof Combo) {
      // Combos can be typed into, so their text gets the same check as Text widgets, while a
      // spinner selection is always a number.
      String comboText = ((Combo) source).getText();
      if (INTEGER_VALIDATOR.isValid(comboText) == null) {
        set(Integer.valueOf(comboText), e.getSource());
      }
    }
  }

  @Override
  public void register(final Text item) {
    Integer data = get();
    // A null value is shown as "?".
    item.setText(data == null ? "?" : data.toString());
    item.addSelectionListener(this);
    item.addFocusListener(this);
    textList().addItem(this, item);

    item.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        textList().removeItem(item);
      }
    });
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Selection events from Text are skipped. Other sources (Spinner, Combo) are pushed.
    if (!(e.getSource() instanceof Text)) {
      handleInput(e);
    }
  }
  
  public void register(final Spinner item) {
    item.setSelection(get());
    item.addSelectionListener(this);
    item.addFocusListener(this);
    
    spinnerList.addItem(this, item);
    item.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        spinnerList.removeItem(item);
      }
    });
  }
  
  @Override
  public void register(final Combo item) {
    item.setText(get().toString());
    item.addSelectionListener(this);
    item.addFocusListener(this);

    comboList.addItem(this, item);
    item.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        comboList.removeItem(item);
      }
    });
  }

  @Override
  protected Integer parse(String data) {
    return Integer.valueOf(data);
  }

  @Override
  protected Integer fromDouble(double number) {
    // The cast drops the fraction toward zero, so 2.9 becomes 2 and -2.9 becomes -2; NaN becomes 0
    // and values outside the int range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
    return (int) number;
  }
  
  @Override
  public int hashCode() {
    return Objects.hashCode(get());
  }
  
  public boolean equals(Object other) {
    try {
      // An argument that is not an IntegerAdapter, or any exception from the comparison such as
      // one caused by a null value, yields false.
      return other == null ? false : compareTo((IntegerAdapter)other) == 0;
    } catch (Exception e) {
      return false;
    }
  }

  public int compareTo(AbstractAdapter<Integer> other) {
    // Orders by the current values; a null value on either side throws.
    return get().compareTo(other.get());
  }

  public AbstractAdapter<Integer> createMultiProxy(final String key, final IAccessProxy proxy) {
    // The returned adapter reads and writes its value through the proxy under key instead of its
    // own model.
    return new IntegerAdapter() {
      @Override
      protected Integer getFromModel() {
        return (Integer) proxy.getValue(key);
      }

      @Override
      protected void setModelTo(Integer data) {
        proxy.setValue(key, data);
      }
    };
  }
  
  @Override
  public void setControlsEnable(boolean enable) {
    super.setControlsEnable(enable);
    // spinnerList is still null if this runs from the superclass constructor, because field
    // initializers run after it.
    if (spinnerList != null) {
      for (Spinner spinner : (List<Spinner>) (List) spinnerList.getItems()) {
        // Disposed spinners are skipped because SWT throws when a disposed widget is changed.
        if (!spinner.isDisposed()) {
          spinner.setEnabled(enable);
        }
      }
    }
  }

}
