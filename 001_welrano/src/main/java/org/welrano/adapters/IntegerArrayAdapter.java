/*
 * Binds an int array, read as a two-part resolution, to ResolutionUI widgets. registerResolution
 * pushes the current value into each widget through a ResolutionSetter, which also listens for
 * changes in the widget and writes its two values back through set.
 */
package org.welrano.adapters;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IAccessProxy;
import org.welrano.caf.IAdapterSetter;
import org.welrano.ui.ResolutionUI;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

public abstract class IntegerArrayAdapter extends AbstractAdapter<int[]> {

  AbstractAdapter.Registry<ResolutionUI, int[]> uiList = new AbstractAdapter.Registry<ResolutionUI, int[]>(
      new AbstractAdapter.Adapter<ResolutionUI, int[]>() {
      });

  protected IntegerArrayAdapter() {
    extendRegistry(uiList);
  }

  public int compareTo(AbstractAdapter<int[]> other) {
    // Orders by array length only; lengths are never negative, so the difference cannot overflow,
    // and lengths 2 and 3 give -1.
    return (int)Math.signum(get().length - other.get().length);
  }

  public void registerResolution(final ResolutionUI resUI) {
    ResolutionSetter setter = new ResolutionSetter();
    // The current value is shown before the modify listener is added, so this first write is never
    // echoed back; the call also stores resUI for modifyText.
    setter.set(resUI, get());
    resUI.addModifyListener(setter);
    uiList.addItem(this, resUI, setter);

    resUI.addDisposeListener(e -> uiList.removeItem(resUI));
  }
  
  public AbstractAdapter<int[]> createMultiProxy(final String key, final IAccessProxy proxy) {
    return new IntegerArrayAdapter() {
      @Override
      protected int[] getFromModel() {
        return (int[]) proxy.getValue(key);
      }

      @Override
      protected void setModelTo(int[] data) {
        proxy.setValue(key, data);
      }
    };
  }

  private final class ResolutionSetter implements IAdapterSetter<ResolutionUI, int[]>, ModifyListener {
    private ResolutionUI resUi;
    private boolean showing;

    @Override
    public void set(ResolutionUI resUi, int[] data) {
      this.resUi = resUi;
      // Only two-element arrays are shown. Any other value leaves the UI unchanged. What the UI
      // reports while it is set is not written back to the model.
      if (data != null && data.length == 2) {
        showing = true;
        resUi.setResolution(data[0], data[1]);
        showing = false;
      }
    }

    @Override
    public void modifyText(ModifyEvent e) {
      if (showing) {
        return;
      }
      // A fresh two-element array {U, V} is built on every change and passed to set with the
      // widget as source.
      int[] res = new int []{resUi.getResolutionU(), resUi.getResolutionV()};
      IntegerArrayAdapter.this.set(res, resUi);
    }
  }
}
