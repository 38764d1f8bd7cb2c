/*
 * Keeps a Long value in step with Text, Spinner and Combo widgets, parsing and validating what the
 * user enters before passing it to set together with the widget it came from. Combos are tracked
 * in their own registry, which writes the value back into each combo. Texts go into the inherited
 * text registry. Subclasses supply the model through getFromModel and setModelTo, and
 * createMultiProxy builds one that reads and writes a named value through an IAccessProxy.
 */
package org.welrano.adapters;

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

public abstract class LongAdapter extends NumberAdapter<Long> {

  /**
   * Accepts only non-empty text in long form; isValid returns null when the text is accepted.
   */
  private static final IInputValidator LONG_VALIDATOR = InputVerifiers.newValidator(InputVerifiers.TEXT_LONG,InputVerifiers.nonEmpty(""));

  Registry<Combo,Long> comboList = new Registry<Combo,Long>(new Adapter<Combo,Long>(){
    @Override
    public void set(Long value, Combo widget) {
      // Writes only when the shown text differs, e.g. a combo already showing "42" is left
      // untouched for value 42.
      if (!widget.getText().equals(value.toString())) {
        widget.setText(value.toString());
      }
    }

    @Override
    public void removed(Combo widget) {
      widget.removeSelectionListener(LongAdapter.this);
    }
  });

  {
    // Hooks the combo registry into the inherited registry set once per instance.
    extendRegistry(comboList);
  }

  @Override
  protected void handleInput(TypedEvent e) {
    Object source = e.getSource();
    if (source instanceof Text) {
      final String text = ((Text)source).getText();
      // Rejected text such as "12a" or "" is ignored and the value stays as it was.
      if (LONG_VALIDATOR.isValid(text) == null) {
        set(Long.valueOf(text),e.getSource());
      }
    } else if (source instanceof Spinner) {
      set(Long.valueOf(((Spinner)source).getSelection()),e.getSource());
    } else if (source instanceof Combo) {
      final String text = ((Combo)source).getText();
      if (LONG_VALIDATOR.isValid(text) == null) {
        set(Long.valueOf(text),e.getSource());
      }
    }
  }

  @Override
  public void register(final Text item) {
    // Needs a non-null current value.
    item.setText(get().toString());
    item.addSelectionListener(this);
    item.addFocusListener(this);
    textList().addItem(this,item);
    // Removing the text on dispose stops the registry from writing to a dead widget.
    item.addDisposeListener(new DisposeListener(){
      @Override
      public void widgetDisposed(DisposeEvent e) {
        textList().removeItem(item);
      }
    });
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Text selections are ignored here because handleInput takes their value. Combo selections are
    // passed to handleInput; spinner selections are applied only when the event has a non-zero state mask.
    if (e.getSource() instanceof Text) {
      // see handleInput, handleFocus
    } else if (e.getSource() instanceof Combo) {
      // Combo selections go through the same validation as typed combo text.
      handleInput(e);
    } else if (e.stateMask != 0) {
      // else its the spinner: only interested if scrolled
      set(Long.valueOf(((Spinner)e.getSource()).getSelection()),e.getSource());
    }
  }

  @Override
  public void register(final Combo item) {
    item.setText(get().toString());
    item.addSelectionListener(this);
    item.addFocusListener(this);
    comboList.addItem(this,item);
    item.addDisposeListener(new DisposeListener(){
      @Override
      public void widgetDisposed(DisposeEvent e) {
        comboList.removeItem(item);
      }
    });
  }

  @Override
  protected Long parse(String s) {
    return Long.valueOf(s);
  }

  @Override
  protected Long fromDouble(double nr) {
    // The cast truncates toward zero (2.9 gives 2, -2.9 gives -2), NaN gives 0, and values out of
    // range clamp to the long limits.
    return Long.valueOf((long)nr);
  }

  @Override
  public int hashCode() {
    // Hashes the current value, matching equals, which compares values.
    return get().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    try {
      // A non-LongAdapter argument throws ClassCastException, which is caught and turned into
      // false.
      return obj != null && compareTo((LongAdapter)obj) == 0;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public int compareTo(AbstractAdapter<Long> adapter) {
    return get().compareTo(adapter.get());
  }

  public AbstractAdapter<Long> createMultiProxy(final String name, final IAccessProxy proxy) {
    return new LongAdapter(){

      @Override
      protected Long getFromModel() {
        return (Long)proxy.getValue(name);
      }

      @Override
      protected void setModelTo(Long value) {
        proxy.setValue(name,value);
      }
    };
  }

}
