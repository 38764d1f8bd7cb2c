/*
 * Keeps one string model value in step with menu items, shell titles, text fields and two kinds of
 * combo. Each widget kind has its own registry, created on first use and then added with
 * extendRegistry. Its adapter writes new values into the widgets and, for most kinds, removes this
 * adapter's listener when a widget leaves. Each register method pushes the current value, adds
 * listeners and undoes the entry on dispose. User input comes back through the selection and shell
 * listener methods, and values pushed to combos are first translated through I18Ncaf.
 */
package org.welrano.adapters;

import java.util.List;
import java.util.Objects;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.ControlDecorations;
import org.welrano.caf.I18Ncaf;
import org.welrano.caf.IAccessProxy;
import org.welrano.ui.CBCombo;
import org.welrano.ui.ComboWrapper;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Adapter for character strings.
 * Currently support for Items (menuitems), Shell Titles, Text, Combos.
 * <br>
 * Text Widgets send a selection when the user presses the return key.
 * <br><br>
 * Modelbased implementation need to implement getFromModel() and setModelTo(String).
 */
public abstract class StringAdapter extends AbstractAdapter<String>  
                                    implements SelectionListener, ShellListener, FocusListener {

	/**
	 * Each registry stays null until its accessor is first called.
	 */
	private AbstractAdapter.Registry<Item, String> itemList;
	private AbstractAdapter.Registry<Text, String> textList;
    private AbstractAdapter.Registry<Shell, String> shellList;
    private AbstractAdapter.Registry<ComboWrapper, String> comboList;
    private AbstractAdapter.Registry<CBCombo, String> cbComboList;

    /**
     * Menu items only receive values; no listener feeds item text back into the model.
     */
    public void register(final Item item) {
        item.setText(get());
        itemList().addItem(this, item);
        item.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
                unregister(item);
            }
        });
    }
	
    public void unregister(Item item) {
        itemList().removeItem(item);
    }
    
    /**
     * Builds the registry lazily and adds it to the adapter's registries once; later calls return
     * the same instance.
     */
    private final AbstractAdapter.Registry<Item, String> itemList() {
		if (itemList == null) {
	        itemList = new AbstractAdapter.Registry<Item, String>(new AbstractAdapter.Adapter<Item, String>() {
	            public void set(String value, Item item) {
	            	item.setText(value);
	            }
	        });
	        extendRegistry(itemList);
		}
		return itemList;
	}
    
    // Adapter for Shell
    
    public void shellActivated(ShellEvent e) {
        // A shell title that differs from the model is taken as new input, with the shell as the
        // source of the change.
        if (!((Shell)e.widget).getText().equals(get()))
            set(((Shell)e.widget).getText(), e.widget);
    }
    public void shellDeactivated(ShellEvent e) {}
    public void shellClosed(ShellEvent e) {}
    public void shellIconified(ShellEvent e) {}
    public void shellDeiconified(ShellEvent e) {}

    public void register(final Shell shell) {
        shell.setText(get());
        shell.addShellListener(this);
        shellList().addItem(this, shell);
        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                shellList().removeItem(shell);
            }
        });
    }
    
    /**
     * Built the same way as itemList; removing a shell from this registry also detaches the
     * adapter's shell listener.
     */
    final AbstractAdapter.Registry<Shell, String> shellList() {
    	if (shellList == null) {
    		shellList = new AbstractAdapter.Registry<Shell, String>(new AbstractAdapter.Adapter<Shell, String>() {
	            public void set(String value, Shell shell) {
	            	shell.setText(value);
	            }
	            public void removed(Shell shell) {
	                shell.removeShellListener(StringAdapter.this);
	            }
    		});
    		extendRegistry(shellList);
    	}
    	return shellList;
    }

    /**
     * Text fields act only on default selection (Return); other widgets treat any selection as
     * input.
     */
    public final void widgetSelected(SelectionEvent e) {
        if (!(e.getSource() instanceof Text)) widgetDefaultSelected(e);
    }
    
    public final void widgetDefaultSelected(SelectionEvent e) {
        handleInput(e);
    }
    
    /**
     * The field is also given this adapter as its focus listener, and the registry's removed
     * callback drops the selection listener.
     */
    public void register(final Text item) {
    	setText(item, get());
        item.addSelectionListener(this);
        item.addFocusListener(this);
        textList().addItem(this, item);
        item.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                textList().removeItem(item);
            }
        });
    }
    
    final AbstractAdapter.Registry<Text, String> textList() {
    	if (textList == null) {
    		textList = new AbstractAdapter.Registry<Text, String>(new AbstractAdapter.Adapter<Text, String>() {
	            public void set(String value, Text text) {
	                setText(text, value);
	            }
	            // The three-argument form passes both the value and the update string on to the
	            // matching setText overload.
	            protected void set(String value, String update, Text text) {
	            	setText(text, update, value);
	            }
	            public void removed(Text text) {
	                text.removeSelectionListener(StringAdapter.this);
	            }
    		});
    		extendRegistry(textList);
    	}
    	return textList;
    }

    public void register(final ComboWrapper item) {
        setText(item, get());
        item.addSelectionListener(this);
        comboList().addItem(this, item);

        item.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                comboList().removeItem(item);
            }
        });
    }


    final AbstractAdapter.Registry<ComboWrapper, String> comboList() {
    	if (comboList == null) {
    		comboList = new AbstractAdapter.Registry<ComboWrapper, String>(new AbstractAdapter.Adapter<ComboWrapper, String>() {
	            public void set(String value, ComboWrapper combo) {
	                setText(combo, value);
	            }
	            public void removed(ComboWrapper combo) {
	                combo.removeSelectionListener(StringAdapter.this);
	            }
    		});
    		extendRegistry(comboList);
    	}
    	return comboList;
    }

    /**
     * Null clears the combo and marks it with a not-unique warning. Other values are translated
     * first and skipped when the combo already shows the result, so the warning is removed only
     * when the shown text changes.
     */
    public static void setText(ComboWrapper combo, String value) {
        if (value == null) {
            combo.setText("");
            ControlDecorations.setWarningDecoration(combo.getControl(), ControlDecorations.NOT_UNIQUE);
        } else {
            String text = I18Ncaf.t(value);
            if (text.equals(combo.getText())) return;
            combo.setText(text);
            ControlDecorations.removeNotUniqueDecoration(combo.getControl());
        }
    }

	/**
	 * Follows the same rules as the ComboWrapper form, but decorates the combo itself.
	 */
	public static void setText(CBCombo combo, String value) {
		if (value == null) {
			combo.setText("");
			ControlDecorations.setWarningDecoration(combo, ControlDecorations.NOT_UNIQUE);
		} else {
			String text = I18Ncaf.t(value);
			if (text.equals(combo.getText()))
				return;
			combo.setText(text);
			ControlDecorations.removeNotUniqueDecoration(combo);
		}
	}

	public void register(final CBCombo item) {
		setText(item, get());
		item.addSelectionListener(this);
		cbComboList().addItem(this, item);
		item.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				cbComboList().removeItem(item);
			}
		});
	}
	
	final AbstractAdapter.Registry<CBCombo, String> cbComboList() {
		if (cbComboList == null) {
			cbComboList = new AbstractAdapter.Registry<CBCombo, String>(
					new AbstractAdapter.Adapter<CBCombo, String>() {
						public void set(String value, CBCombo combo) {
							setText(combo, value);
						}

						public void removed(CBCombo combo) {
							combo.removeSelectionListener(StringAdapter.this);
						}
					});
			extendRegistry(cbComboList);
		}
		return cbComboList;
	}
    
    /**
     * A null value hashes to 0 through Objects.hashCode.
     */
    public int hashCode() {
        return Objects.hashCode(get());
    }

    /**
     * Any failure, such as an argument that is not a StringAdapter or a compare that throws,
     * yields false rather than an exception.
     */
    public boolean equals(Object in) {
        try {
            return compareTo((StringAdapter)in) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Orders by the natural, case-sensitive String order of the two model values.
     */
    public int compareTo(AbstractAdapter<String> in) {
        String s = get();
        String inS = in.get();
        return s.compareTo(inS);
    }
    
    /**
	 * Create an Adapter StringAdapter for the proxy and key.
	 */
    public AbstractAdapter<String> createMultiProxy(final String key, final IAccessProxy proxy) {
       // The proxy entry under key is cast to String, so it must hold a String or null.
       return new StringAdapter() {
              protected String getFromModel() {
                  return (String)proxy.getValue(key);
               }

               protected void setModelTo(String value) {
                  proxy.setValue(key, value);
               }
            };
    }
    
    /**
     * Covers only text fields and the two combo kinds; registries that were never created are
     * skipped, as are disposed widgets.
     */
    public void setControlsEnable(boolean enabled) {
    	if (textList != null)
			for (Text text : textList.getItems()) {
				if (!text.isDisposed())
					text.setEnabled(enabled);
			}
    	if (comboList != null)
			for (ComboWrapper combo : comboList.getItems()) {
				if (!combo.isDisposed())
					combo.setEnabled(enabled);
			}
    	if (cbComboList != null)
			for (CBCombo combo : cbComboList.getItems()) {
				if (!combo.isDisposed())
					combo.setEnabled(enabled);
			}
    }
}
