/*
 * Binds a double[] model value to SWT widgets. Text fields each edit one index, labels show and
 * set a location for one index, and buttons either trigger update() or switch a link between two
 * indices on and off. Each register method first grows linkMap, then pushes the current vector
 * into the widget through its setter, attaches listeners and adds the widget to its registry; a
 * dispose listener takes these back off. Edits build a new or cloned vector and pass it to
 * set(value, source), and an edit at a linked index rescales its partner. createMultiProxy gives
 * an adapter that keeps its vector under a key of an IAccessProxy.
 */
package org.welrano.adapters;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.ControlDecorations;
import org.welrano.caf.IAccessProxy;
import org.welrano.caf.IAdapterSetter;
import org.welrano.ui.DefaultSelectionListener;
import org.welrano.ui.WidgetFactory;
import org.welrano.util.TextUtilities;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class DoubleArrayAdapter extends AbstractAdapter<double[]> {

    /**
     * Each registry keeps widgets of one type together with the setter passed to addItem; the
     * anonymous Adapter overrides none of its methods.
     */
    AbstractAdapter.Registry<Text, double[]> textList = new AbstractAdapter.Registry<Text, double[]>(//
            new AbstractAdapter.Adapter<Text, double[]>() {
            });

    AbstractAdapter.Registry<Label, double[]> labelList = new AbstractAdapter.Registry<Label, double[]>(//
            new AbstractAdapter.Adapter<Label, double[]>() {
            });

    AbstractAdapter.Registry<Button, double[]> buttonList = new AbstractAdapter.Registry<Button, double[]>(//
            new AbstractAdapter.Adapter<Button, double[]>() {
            });

    // For each index: linked index + 1, or 0 if not linked
    int[] linkMap = new int[0];

    protected DoubleArrayAdapter() {
        extendRegistry(textList, labelList, buttonList);
    }

    /**
     * Resizes linkMap to the largest of size, the current vector length and its own length,
     * keeping all existing entries.
     */
    private void grow(int size) {
        double[] vec = get();

        // Example: linkMap length 2, size 5 and vector length 3 give length 5; copyOf pads with
        // zeros, which mean "not linked".
        linkMap = Arrays.copyOf(linkMap, Math.max(linkMap.length, Math.max(size, vec == null ? 0 : vec.length)));
    }

    @Override
    public int compareTo(AbstractAdapter<double[]> o) {
        // Orders adapters by vector length only, so two vectors of equal length compare as 0
        // whatever they hold.
        int s1 = get().length;
        int s2 = o.get().length;
        return s1 > s2 ? 1 : s1 < s2 ? -1 : 0;
    }

    /**
     * Each linkMap entry stores the partner index plus one, so 0 can mean unlinked; the button
     * itself is not put in any registry.
     */
    public void registerLink(final Button item, final int index1, final int index2) {
        grow(Math.max(index1, index2) + 1);

        final DefaultSelectionListener setter = new DefaultSelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                Button item = (Button) e.getSource();
                if (item.getSelection()) {
                    // Both directions are written, so an edit at either index rescales the other
                    // one.
                    linkMap[index1] = index2 + 1;
                    linkMap[index2] = index1 + 1;
                } else {
                    linkMap[index1] = 0;
                    linkMap[index2] = 0;
                }
            }
        };
        item.addSelectionListener(setter);

        // Disposing the button removes only its listener; the linkMap entries stay as they were
        // last set.
        item.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                ((Button) e.getSource()).removeSelectionListener(setter);
            }
        });
        // SWT's setSelection sends no selection event, so the link is written directly below to
        // match the selected state.
        item.setSelection(true);

        linkMap[index1] = index2 + 1;
        linkMap[index2] = index1 + 1;
    }

    /**
     * The value at index chooses the label's location image, and a click stores the clicked
     * label's location there.
     */
    public void registerAlign(final Label item, final int index) {
        grow(index + 1);
        final AlignSetLabel setter = new AlignSetLabel(index);
        // Shows the current value before any listener is attached, so the label starts in sync.
        setter.set(item, get());

        item.addMouseListener(setter);

        labelList.addItem(this, item, setter);

        item.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                item.removeMouseListener(setter);
                labelList.removeItem(item);
            }
        });

    }

    public void registerAlign(final Button item, boolean withListener) {
        // grow(0) only brings linkMap up to the current vector length.
        grow(0);
        // The button setter leaves the button unchanged; with withListener, a press calls
        // update().
        final CustomButton setter = new CustomButton();
        setter.set(item, get());

        if (withListener) {
            item.addSelectionListener(setter);
        }
        buttonList.addItem(this, item, setter);

        item.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                item.removeSelectionListener(setter);
                buttonList.removeItem(item);
            }
        });

    }

    /**
     * The field shows and edits the value at index; Enter reaches widgetDefaultSelected and focus
     * changes reach focusGained and focusLost, all ending in handleInput.
     */
    public void register(final Text item, int index) {
        grow(index + 1);
        final DoubleSetText setter = new DoubleSetText(index);
        setter.set(item, get());
        item.addSelectionListener(setter);
        item.addFocusListener(setter);

        textList.addItem(this, item, setter);

        item.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                item.removeSelectionListener(setter);
                item.removeFocusListener(setter);
                textList.removeItem(item);
            }
        });

    }

    /**
     * Commits on Enter (default selection), or on focus loss when the text changed since focus was
     * gained or since the last commit.
     */
    public class DoubleSetText implements IAdapterSetter<Text, double[]>, SelectionListener, FocusListener {
        /**
         * The same format renders the value in set() and is compared against the typed text in
         * handleInput, so both sides must use it.
         */
        DecimalFormat format = TextUtilities.decimalFormatFix(3);

        int index;
        /**
         * Text seen at focus gain or at the last commit; focusLost commits only when the field
         * differs from it.
         */
        String lastValue;

        public DoubleSetText(int index) {
            this.index = index;
        }

        @Override
        public void set(Text item, double[] srcValue) {
            // With no vector the field is emptied, marked with a warning decoration and disabled,
            // so it cannot be edited.
            if (srcValue == null) {
                item.setText("");
                ControlDecorations.setWarningDecoration(item, ControlDecorations.NOT_UNIQUE);
                item.setEnabled(false);
            } else {
                item.setText(format.format(srcValue[index]));
                ControlDecorations.removeNotUniqueDecoration(item);
                item.setEnabled(true);
            }
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // DOES nothing
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
            handleInput(e);
        }

        @Override
        public void focusGained(FocusEvent e) {
            lastValue = ((Text) e.getSource()).getText();
        }

        @Override
        public void focusLost(FocusEvent e) {
            if (((Text) e.getSource()).getText() == null)
                return;

            if (!((Text) e.getSource()).getText().equals(lastValue)) {
                handleInput(e);
            }
        }

        protected void handleInput(TypedEvent e) {
            String text = ((Text) e.getSource()).getText();

            // If the text equals the formatted current value, nothing is set; Enter or leaving the
            // field without a real change causes no set.
            if (format.format(DoubleArrayAdapter.this.get()[index]).equals(text)) {
                return;
            }

            // Only text for which the validator returns null is applied; other text stays in the
            // field and nothing is set.
            if (NumberAdapter.VALIDATOR.isValid(text) == null) {
                try {
                    // A copy of the vector is changed and set, so the model's own vector stays
                    // as it was (undo restores it). If parsing throws, nothing has been written.
                    double[] value = DoubleArrayAdapter.this.get().clone();
                    double srcValue = value[index];
                    value[index] = Double.parseDouble(text);
                    if (linkMap[index] != 0) {
                        // Scale the linked value by the same ratio
                        int index2 = linkMap[index] - 1;
                        // Example: old 2, new 3, linked 4 gives ratio 4 / 2 = 2, so the linked
                        // value becomes 6. A linked 0 or a zero, NaN or infinite old value gives
                        // ratio 1, which copies the new value.
                        double ratio = value[index2] != 0 && srcValue != 0 && !Double.isNaN(srcValue) && !Double.isInfinite(srcValue) ? value[index2] / srcValue : 1;
                        value[index2] = ratio * value[index];
                    }
                    DoubleArrayAdapter.this.set(value, e.getSource());
                    // Recording the committed text stops the next focus loss from committing it
                    // again.
                    lastValue = text;
                } catch (Exception e2) {
                    // Just ignore input
                }
            }
        }
    }

    public class CustomButton extends DefaultSelectionListener implements IAdapterSetter<Button, double[]> {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Any selection, whatever its state, calls update(); set() does nothing to the button.
            update();
        }

        @Override
        public void set(Button item, double[] srcValue) {
        }
    }

    public class AlignSetLabel implements IAdapterSetter<Label, double[]>, MouseListener {
        int index;

        public AlignSetLabel(int index) {
            this.index = index;
        }

        @Override
        public void set(Label item, double[] srcValue) {
            if (srcValue == null) {
                WidgetFactory.setLabelImage(item, WidgetFactory.Location.NONE.getImage());
            } else {
                // The value is cast to int and wrapped by the number of locations. Example: with 4
                // locations, 5.0 picks entry 1; NaN casts to 0 and picks the first.
                int i = (int) srcValue[index];
                WidgetFactory.setLabelImage(item, WidgetFactory.Location.valuesro()[i % WidgetFactory.Location.valuesro().length].getImage());
            }
            // Redraws so the newly set image is painted.
            item.redraw();
        }

        @Override
        public void mouseDoubleClick(MouseEvent e) {
            // DO nothing
        }

        @Override
        public void mouseDown(MouseEvent e) {

            double[] value = get();
            // With no value, a fresh vector of index + 1 NaNs is created so that only this entry
            // is set; else a copy is changed, so the model keeps the old value until set().
            if (value == null) {
                value = new double[index + 1];
                Arrays.fill(value, Double.NaN);
            } else {
                value = value.clone();
            }

            // The stored value becomes the ordinal of the location that getLocation reports for
            // the clicked label.
            value[index] = (double) WidgetFactory.Location.getLocation((Label) e.getSource()).ordinal();

            DoubleArrayAdapter.this.set(value, e.getSource());
        }

        @Override
        public void mouseUp(MouseEvent e) {
            // DO nothing
        }
    }

    /**
     * The new adapter has its own registries and linkMap; only the key and proxy are shared with
     * this one.
     */
    public AbstractAdapter<double[]> createMultiProxy(final String key, final IAccessProxy proxy) {
        return new DoubleArrayAdapter() {
            @Override
            protected double[] getFromModel() {
                return (double[]) proxy.getValue(key);
            }

            @Override
            protected void setModelTo(double[] value) {
                proxy.setValue(key, value);
            }

        };
    }
}
