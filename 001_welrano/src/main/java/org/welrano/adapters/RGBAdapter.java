/*
 * Keeps one RGB model value in step with colour selectors, hex text fields, colour combos and
 * per-component text fields. Each register method pushes the current value into the widget and
 * adds the widget to a registry whose adapter writes later values back. It also hooks listeners
 * that turn user input into set calls, and adds a dispose listener that undoes the registration.
 * Selector changes arrive through propertyChange, and hex text and combo input through
 * widgetSelected. Component fields go through an RGBSetText bound to one channel. Subclasses
 * provide the model access, as createMultiProxy does through an access proxy.
 */
package org.welrano.adapters;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.ControlDecorations;
import org.welrano.caf.IAccessProxy;
import org.welrano.caf.IAdapterSetter;
import org.welrano.rcp.ColorRegistry;
import org.welrano.ui.CBCombo;
import org.welrano.ui.CBPopupSlider;
import org.welrano.ui.CBTableColumn;
import org.welrano.ui.InputVerifiers;
import org.welrano.ui.SWTUtilities;
import org.welrano.util.NumberUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/**
 * The class implements both listener interfaces itself, so one adapter instance is the listener
 * for every selector, hex text field and combo it registers.
 */
public abstract class RGBAdapter extends AbstractAdapter<RGB> implements IPropertyChangeListener, SelectionListener {   
	    
    /**
     * A null value shows gray and puts a not-unique warning decoration on the selector button; a
     * non-null value is written only when it differs from the colour already shown.
     */
    AbstractAdapter.Registry<ColorSelector, RGB> colorList =
        new AbstractAdapter.Registry<ColorSelector, RGB>(new AbstractAdapter.Adapter<ColorSelector, RGB>() {
            protected void set(RGB value, ColorSelector item) {
                if (value == null) {
                    item.setColorValue(SWTUtilities.RGB_GRAY);
                    ControlDecorations.setWarningDecoration(item.getButton(), ControlDecorations.NOT_UNIQUE);
                 } else if (!value.equals(item.getColorValue())) {
                         item.setColorValue(value);
                 }
            }
        });
    
    /**
     * Hex text fields show "?" for a null value, unlike the combos, which get the empty string
     * from RGBToString.
     */
    AbstractAdapter.Registry<Text, RGB> textList =
        new AbstractAdapter.Registry<Text, RGB>(new AbstractAdapter.Adapter<Text, RGB>() {
            public void set(RGB value, Text item) {
                item.setText((value == null) ? "?" : RGBToString(value));
            }
        });
    
    AbstractAdapter.Registry<CBCombo, RGB> comboList =
        new AbstractAdapter.Registry<CBCombo, RGB>(new AbstractAdapter.Adapter<CBCombo, RGB>() {
            public void set(RGB value, CBCombo item) {
                item.setText(RGBToString(value));
            }
        });
    
    /**
     * Field initialisers run before this body, so all three registries already exist when they are
     * handed to extendRegistry.
     */
    protected RGBAdapter() {
        extendRegistry(colorList, textList, comboList);
    }
    
    /**
     * The selector reports user picks through propertyChange. Disposal is watched on the
     * selector's button, and it drops both the listener and the registry entry.
     */
    public void register(final ColorSelector cs) {
         cs.setColorValue(get());
         colorList.addItem(this, cs);
         cs.addListener(this);
        
        cs.getButton().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                cs.removeListener(RGBAdapter.this);
                colorList.removeItem(cs);
            }
        });

    }
    
    /**
     * A typed hex code is applied on selection through widgetSelected; a string that fails
     * checkValidity is replaced by the current value.
     */
    public void register(final Text item) {
        item.setText(RGBToString(get()));
        item.addSelectionListener(this);
        textList.addItem(this, item);
        item.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                textList.removeItem(item);
            }
        });
    }

    /**
     * The entries are the palette colours' string forms, then a separator, then the pick-colour
     * entry, which widgetSelected answers by opening a colour dialog.
     */
    public void register(final CBCombo item) {
        List<String> elements = new ArrayList<String>();
        for (int i = 0; i < CBTableColumn.DEFAULT_PALETTE.length; i++)
            elements.add(CBTableColumn.DEFAULT_PALETTE[i].toString());
        elements.add(CBCombo.SEPARATOR);
        elements.add(CBTableColumn.PICK_COLOR);
            
        item.setItems(elements.toArray(new String[0]));
        item.setText(RGBToString(get()));
        item.addSelectionListener(this);
        comboList.addItem(this, item);
        item.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                comboList.removeItem(item);
            }
        });
    }
    
	/**
	 * Passes the selector's new colour on, with the selector itself as the source of the change.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		set(((ColorSelector)event.getSource()).getColorValue(), event.getSource());
	}
    
    /**
     * Selects which channel an RGBSetText field reads and writes.
     */
    public enum Component {
        RED,
        GREEN,
        BLUE
    }
    
    /**
     * Shows one channel as a fraction of 255 and writes edits back into a copy of the model
     * colour; each field that is registered with a component gets its own instance.
     */
    public class RGBSetText implements IAdapterSetter<Text, RGB>, SelectionListener, FocusListener {
        //: color components, 0.0 - 1.0
        DecimalFormat format = TextUtilities.decimalFormatFix(3);
        Component component;
        /**
         * Holds the text at focus gain, so it can be compared on focus loss.
         */
        String lastValue;
        
        public RGBSetText(Component component) {
            this.component = component;
        }
        
        /**
         * Example: a green of 128 is 128 / 255 = 0.50196, which format turns into the "0.502" used
         * in the rounding note below.
         */
        public void set(Text item, RGB value) {
            if (value == null) {
                item.setText("?");
                return;
            }
            switch (component) {
                case RED:
                    item.setText(format.format((float)value.red / 255));
                    break;
                case GREEN:
                    item.setText(format.format((float)value.green / 255));
                    break;
                case BLUE:
                    item.setText(format.format((float)value.blue / 255));
                    break;
            }
            
        }

        public final void widgetSelected(SelectionEvent e) {
            // input is handled on default selection and focus loss
        }
        
        public final void widgetDefaultSelected(SelectionEvent e) {
            handleInput(e);
        }
        
        public void focusGained(FocusEvent e) {
            lastValue = ((Text)e.getSource()).getText();
        }
        
        /**
         * The text is applied only when it differs from lastValue, so leaving an unedited field
         * sets nothing.
         */
        public void focusLost(FocusEvent e) {
            if (((Text)e.getSource()).getText() == null) return;
            
            if (!((Text)e.getSource()).getText().equals(lastValue)) {
               handleInput(e);            
            }
        }
        
        /**
         * Input that NumberAdapter.VALIDATOR rejects, shown by a non-null result, is ignored and
         * stays in the field; the 0 to 1 range is kept by the verify listeners added in register.
         */
        protected void handleInput(TypedEvent e) {
            String text = ((Text)e.getSource()).getText();
            if (NumberAdapter.VALIDATOR.isValid(text) == null) {
                try {
                    // a copy is changed, so the model keeps the old colour until set()
                    RGB rgb = get();
                    rgb = new RGB(rgb.red, rgb.green, rgb.blue);
                    switch (component) {
                        case RED:
                            // Scaling rounds: "0.498" gives 126.99, which becomes 127, and
                            // "0.502" gives 128.01, which becomes 128, so a shown value round-trips.
                            rgb.red = Math.round(Float.parseFloat(text) * 255);
                            break;
                        case GREEN:
                            rgb.green = Math.round(Float.parseFloat(text) * 255);
                            break;
                        case BLUE:
                            rgb.blue = Math.round(Float.parseFloat(text) * 255);
                            break;
                    }
                    // On parse or set failures the field is reset to the current value.
                    RGBAdapter.this.set(rgb, e.getSource());
                } catch (Exception ex) {
                    // error setting
                    set((Text)e.getSource(), RGBAdapter.this.get());
                }
            }
        }
        
   }

    /**
     * Wires a field to one channel. The same setter formats the value, backs the popup slider over
     * 0.0 to 1.0 and handles input, while the min and max verifiers reject typed values outside
     * that range. Every listener added here is removed on dispose.
     */
    public void register(final Text item, Component component) {
        final RGBSetText setter = new RGBSetText(component);
        setter.set(item, get());
        CBPopupSlider.attach(item, 0.0, 1.0, setter.format);
        item.addSelectionListener(setter);
        item.addFocusListener(setter);
        final InputVerifiers.AbstractVerifier vMin = InputVerifiers.minValue(NumberUtilities.valueOf(0.0));
        final InputVerifiers.AbstractVerifier vMax = InputVerifiers.maxValue(NumberUtilities.valueOf(1.0));
        item.addVerifyListener(vMin);
        item.addVerifyListener(vMax);
        textList.addItem(this, item, setter);
        item.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                item.removeSelectionListener(setter);
                item.removeFocusListener(setter);
                item.removeVerifyListener(vMin);
                item.removeVerifyListener(vMax);
                textList.removeItem(item);
            }
        });
    }

    /**
     * Compares luminance levels of the colors.
     */
    public int compareTo(AbstractAdapter<RGB> o) {
        // Ties in the rounded luminance compare equal, e.g. two colours that both weigh in at 76.
        int c1 = luminance(get());
        int c2 = luminance(o.get());
        return (c1 > c2) ? 1 : ((c1 < c2) ? -1 : 0);
    }
    
    /**
     * Weights red by 30, green by 59 and blue by 11 per hundred, with integer division: pure red
     * gives 255 * 30 / 100 = 76, and white gives 255.
     */
    private static int luminance(RGB rgb) {
         return (rgb.red * 30 + rgb.green * 59 + rgb.blue * 11) / 100; 
     }
	
	/**
	 * Create an Adapter RGBAdapter for the proxy and itemName.
	 */
	public AbstractAdapter<RGB> createMultiProxy(final String itemName, final IAccessProxy proxy) {
		// Each call builds an adapter bound to one proxy entry; the stored value is cast to RGB,
		// so the entry must hold an RGB or null.
		return new RGBAdapter() {
               protected RGB getFromModel() {
                  return (RGB)proxy.getValue(itemName);
               }

               protected void setModelTo(RGB value) {
                  proxy.setValue(itemName, value);
               }
        };
	}
	
    /**
     * Writes two lowercase hex digits per channel, e.g. (255, 128, 0) gives "#ff8000"; null gives
     * the empty string.
     */
    private String RGBToString(RGB color) {
        return (color == null) ? "" : "#" + 
                String.format("%02x", color.red) + String.format("%02x", color.green) + String.format("%02x", color.blue);
    }
    
    /**
     * Accepts a leading "#" followed by three two-digit hex pairs that parse. A short string such
     * as "#ff80" makes substring throw and counts as invalid.
     */
    private boolean checkValidity(String text) {
        if (!text.startsWith("#"))
            return false;
        
        String rgb = text.substring(1);
        try {
            Integer.parseInt(rgb.substring(0,2), 16);
            Integer.parseInt(rgb.substring(2,4), 16);
            Integer.parseInt(rgb.substring(4,6), 16);
        } catch (Throwable ex) {
           return false;
        }
        return true;
    }
    
    /**
     * Serves both plain and default selection for combos and hex text fields.
     */
    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() instanceof Combo) {
            String text = ((Combo)e.getSource()).getText();
            if (text != null) {
                // A cancelled dialog returns null and leaves the model unchanged.
                if (text.equals(CBTableColumn.PICK_COLOR)) {
                    RGB color = new ColorDialog(((Combo)e.getSource()).getShell()).open();
                    if (color != null)
                        set(color);
                } else {
                    // Other entries are looked up in ColorRegistry by their text; text it does not
                    // know changes nothing.
                    if (ColorRegistry.getRGB(text) != null)
                        set(ColorRegistry.getRGB(((Combo)e.getSource()).getText()));
                }
            }
        } else if (e.getSource() instanceof CBCombo) {
            String text = ((CBCombo)e.getSource()).getText();
            // After any non-null text, a Modify event is sent to the combo's own listeners.
            if (text != null) {
                // Unlike the Combo branch, a cancelled dialog here calls update(), because the
                // combo is left showing the pick-colour entry.
                if (text.equals(CBTableColumn.PICK_COLOR)) {
                    RGB color = new ColorDialog(((CBCombo)e.getSource()).getShell()).open();
                    if (color != null)
                        set(color);
                    else 
                        update();
                } else {
                    if (ColorRegistry.getRGB(text) != null)
                        set(ColorRegistry.getRGB(((CBCombo)e.getSource()).getText()));
                }
                ((CBCombo)e.getSource()).notifyListeners(SWT.Modify, new Event());
            }
           
        } else if (e.getSource() instanceof Text) {
            // Valid hex text is resolved through ColorRegistry; anything else resets the field to
            // the current value.
            if(checkValidity(((Text)e.getSource()).getText()))
                 set(ColorRegistry.getRGB((((Text)e.getSource()).getText())));
            else 
                ((Text)e.getSource()).setText(RGBToString(get()));

        }
        
    }

    /**
     * Return in a text field and default selection in a combo are handled the same way as a plain
     * selection.
     */
    public void widgetDefaultSelected(SelectionEvent e) {
        widgetSelected(e);
    }
}
