/*
 * Holds one selected ICoordsFormatter out of a list of choices and keeps that choice shown in Text
 * and Combo widgets and in RadioGroup menu actions. Each widget kind has its own registry, created
 * on first use and joined to the inherited registry set, whose adapter shows the value's text or
 * checks the matching radio action. Widget selections go to handleInput, while MUAction runs call
 * set with their unit. setUnits swaps the choices, refills combos and radio groups already
 * registered, and keeps the selection by id or falls back to the first unit. The model value lives
 * in current unless a createMultiProxy subclass routes it through a proxy.
 */
package org.welrano.adapters;

import java.util.List;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IAccessProxy;
import org.welrano.ui.Activator;
import org.welrano.ui.MenuCreator;
import org.welrano.ui.actions.RadioGroup;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

/**
 * Coordinate unit adapter. Synchronizes MeasurementUnits (presentations).
 *
 */
public class MeasurementUnitAdapter extends AbstractAdapter<ICoordsFormatter> implements SelectionListener, FocusListener {
  /**
   * Null until the matching accessor first runs. Callers use textList(), comboList() and
   * radioList(), while setUnits reads the fields to skip kinds never registered.
   */
  private Registry<Text,ICoordsFormatter> textList;
  private Registry<Combo,ICoordsFormatter> comboList;
  private Registry<RadioGroup,ICoordsFormatter> radioList;
  private ICoordsFormatter current;

  /**
   * Ordered choices, stored as given. newMenuCreator and the setUnits fallback read the first one,
   * so it must be present there.
   */
  ICoordsFormatter[] units;

  /**
   * One group shared by every menu creator, built on the first newMenuCreator call.
   */
  private RadioGroup radioGroup = null;


  public MeasurementUnitAdapter(ICoordsFormatter current, ICoordsFormatter ... units){
    this.current = current;
    this.units = units;
  }

  // ~~ SWT bindings ..........................................................

  /// input from combo; text input is handled on default selection
  @Override
  public final void widgetSelected(SelectionEvent e) {

    // Plain selection on a Text is ignored. Combo selections are handled like default selections.
    if (!(e.getSource() instanceof Text)) {
      widgetDefaultSelected(e);
    }
  }

  /// input from text, combo
  @Override
  public final void widgetDefaultSelected(SelectionEvent e) {
    handleInput(e);
  }

  public void register(final Text t) {
    setText(t, get().toString());
    t.addSelectionListener(this);
    t.addFocusListener(this);
    textList().addItem(this,t);
    t.addDisposeListener(new DisposeListener(){
      @Override
      public void widgetDisposed(DisposeEvent e) {
        textList().removeItem(t);
      }
    });
  }

  /**
   * Built lazily so the registry joins the inherited set only once.
   */
  final Registry<Text,ICoordsFormatter> textList() {
    if (textList == null) {
      textList = new Registry<Text,ICoordsFormatter>(new Adapter<Text,ICoordsFormatter>(){
        @Override
        public void set(ICoordsFormatter value, Text widget) {
          setText(widget, value.toString());
        }

        @Override
        public void removed(Text widget) {
          // Only the selection listener is detached here.
          widget.removeSelectionListener(MeasurementUnitAdapter.this);
        }
      });
      extendRegistry(textList);
    }

    return textList;
  }

  public void register(final Combo c) {
    // Filled before its text is set, so the list offers every unit.
    fillCombo(c);
    setText(c,get().toString());
    c.addSelectionListener(this);
    comboList().addItem(this,c);
    c.addDisposeListener(new DisposeListener(){
      @Override
      public void widgetDisposed(DisposeEvent e) {
        comboList().removeItem(c);
      }
    });
  }


  private void fillCombo(Combo combo) {
    // Clearing first keeps repeated fills from duplicating entries.
    combo.removeAll();
    for (ICoordsFormatter u : units) {
      combo.add(u.toString());
    }
  }

  final Registry<Combo,ICoordsFormatter> comboList() {
    if (comboList == null) {
      comboList = new Registry<Combo,ICoordsFormatter>(new Adapter<Combo,ICoordsFormatter>(){
        @Override
        public void set(ICoordsFormatter value, Combo widget) {
          setText(widget, value.toString());
        }

        @Override
        public void removed(Combo widget) {
          widget.removeSelectionListener(MeasurementUnitAdapter.this);
        }
      });
      extendRegistry(comboList);
    }
    return comboList;
  }

  /// for use in context menu
  public void register(RadioGroup radioGroup) {
    fillRadioGroup(radioGroup);
    // Checks the action whose id matches the current unit.
    radioGroup.setChecked(actionId(get()));
    radioList().addItem(this,radioGroup);
  }

  public void unregister(RadioGroup radioGroup) {
    // Null is tolerated; the group loses all its actions before leaving the registry.
    if (radioGroup != null) {
      radioGroup.removeAll();
      radioList().removeItem(radioGroup);
    }
  }

  private void fillRadioGroup(RadioGroup g) {
    g.removeAll();
    for (ICoordsFormatter u : units) {
      g.add(new MUAction(g,u));
    }
  }

  final Registry<RadioGroup,ICoordsFormatter> radioList() {
    if (radioList == null) {
      radioList = new Registry<RadioGroup,ICoordsFormatter>(
          new Adapter<RadioGroup,ICoordsFormatter>(){
            @Override
            public void set(ICoordsFormatter value, RadioGroup widget) {
              widget.setChecked(actionId(value));
            }

            @Override
            public void removed(RadioGroup widget) {}

           });
      extendRegistry(radioList);
    }

    return radioList;
  }

  public MenuCreator newMenuCreator() {
    return newMenuCreator(null);
  }

  public MenuCreator newMenuCreator(String name) {
    if (radioGroup == null) {
      // The group is built once, with the first unit's action id, and registered, which fills it
      // and checks the current unit.
      radioGroup = new RadioGroup(actionId(units[0]));
      register(radioGroup);
    }
    return new MenuCreator(name,true){
      @Override
      protected void fillMenu(IMenuManager manager) {
        // Each menu fill adds every action of the shared group.
        for (IAction a : radioGroup.getActions()) {
          manager.add(a);
        }
      }};
  }

  /**
   * Radio-style action tied to one unit. Its id comes from actionId, so groups can check it by id.
   */
  class MUAction extends Action {
    private final ICoordsFormatter mu;
    private final RadioGroup group;

    public MUAction(RadioGroup g, ICoordsFormatter mu) {
      super(mu.getLabel(),IAction.AS_RADIO_BUTTON);
      this.mu = mu;
      group = g;
      setId(actionId(mu));
    }

    @Override
    public void run() {
      // Sets the unit on the outer adapter, then marks this action checked in its group.
      MeasurementUnitAdapter.this.set(mu);
      group.setChecked(this);
    }

  }

  static String actionId(ICoordsFormatter mu) {
    // E.g. a unit with id "dms" yields Activator.ID + ".muaction.dms".
    return Activator.ID + ".muaction." + mu.getId();
  }

  // ~~ Object ................................................................

  @Override
  public int hashCode() {
    return get().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    try {
      // A non-MeasurementUnitAdapter argument throws ClassCastException, which is caught and gives
      // false.
      return obj != null && compareTo((MeasurementUnitAdapter)obj) == 0;
    } catch (Exception e) {
      return false;
    }
  }

  // ~~ Adapter ...............................................................

  @Override
  public int compareTo(AbstractAdapter<ICoordsFormatter> adapter) {
    return get().compareTo(adapter.get());
  }

  public AbstractAdapter<ICoordsFormatter> createMultiProxy(final String name, final IAccessProxy proxy) {
    // Passing null leaves current null and units empty; the value is read from the proxy instead.
    return new MeasurementUnitAdapter(null){
      @Override
      protected ICoordsFormatter getFromModel() {
        return (ICoordsFormatter)proxy.getValue(name);
      }

      @Override
      protected void setModelTo(ICoordsFormatter value) {
        proxy.setValue(name,value);
      }
    };
  }

  @Override
  protected void setModelTo(ICoordsFormatter value) {
    current = value;
  }

  @Override
  protected ICoordsFormatter getFromModel() {
    return current;
  }

  // ~~ unit specific public accessor .........................................

  public void setUnits(ICoordsFormatter[] units) {
    this.units = units;
    // refresh
    if (comboList != null) for (Combo c : (List<Combo>)(List)comboList.getItems()) {
      fillCombo(c);
    }
    if (radioList != null) for (RadioGroup g : (List<RadioGroup>)(List)radioList.getItems()) {
      fillRadioGroup(g);
    }
    for (ICoordsFormatter f : units) {
      // reset current to real object
      if (f.getId().equals(get().getId())) {
        setModelTo(f);
        update();
        return;
      }
    }
    // selected no longer in array, choose first
    setModelTo(units[0]);
    update();
  }

  public void set(String idOrString, Object source) {
    // Ids are tried before display strings, so a combo text equal to a unit's toString still
    // selects it. With no match the value is unchanged.
    for (ICoordsFormatter f : units) {
      if (f.getId().equals(idOrString)) {
        set(f,source);
        return;
      }
    }
    for (ICoordsFormatter f : units) {
      if (f.toString().equals(idOrString)) {
        set(f,source);
        return;
      }
    }
  }

  public ICoordsFormatter[] getUnits() {
    // Returns the held array itself.
    return units;
  }

}
