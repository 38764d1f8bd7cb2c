package org.welrano.ui;

import static org.welrano.collections.CollectionUtilities.addIfUnique;
import static org.welrano.collections.CollectionUtilities.removeAllOccurences;
import static org.welrano.ui.SWTUtilities.addListeners;
import static org.welrano.ui.SWTUtilities.removeListeners;

import java.util.ArrayList;
import java.util.Collections;

import org.welrano.collections.SortedIntMap;
import org.welrano.ui.InputVerifiers.Validator;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Wraps one SWT widget or JFace viewer and records every listener added through it, so that all of
 * them can be detached from the object in one step when it is replaced, cleared or disposed. Each
 * listener kind has its own list, created lazily on first add; a null list means none was added
 * since the last change of object.
 */
public class Managed<T> {
    /**
     * The wrapped widget or viewer; null means nothing is managed, and get() and isDisposed()
     * treat that as the disposed state.
     */
    private T object;
    private ArrayList<SelectionListener> selectionListeners;
    private ArrayList<ISelectionChangedListener> selectionChangedListeners;
    private ArrayList<VerifyListener> verifyListeners;
    private ArrayList<MouseListener> mouseListeners;
    private ArrayList<MouseMoveListener> mouseMoveListeners;
    private ArrayList<KeyListener> keyListeners;
    /**
     * Untyped SWT listeners, grouped by SWT event type so that each can be removed with the same
     * type it was added with.
     */
    private SortedIntMap<ArrayList<Listener>> listeners;
    /**
     * Runnables from onDispose. set() runs them whenever the managed object changes, and they are
     * kept afterwards, so they run again on each later change.
     */
    private ArrayList<Runnable> dispose;
    private ArrayList<ITreeViewerListener> treeViewListeners;
    private ArrayList<IMenuListener> menuListeners;
    private ArrayList<ModifyListener> modifyListeners;
    private ArrayList<ICheckStateListener> checkStateListeners;
    private ArrayList<PaintListener> paintListeners;
    private ArrayList<FocusListener> focusListeners;
    private ArrayList<IDoubleClickListener> doubleclickListeners;
    private ArrayList<IOpenListener> openListeners;
    private ArrayList<ControlListener> controlListeners;
    private ArrayList<IPropertyChangeListener> propertyChangeListeners;
    private ArrayList<IHyperlinkListener> hyperLinkListeners;
    /**
     * These are registered on the shared HoverObjectControl instance, not on the managed object
     * itself.
     */
    private ArrayList<MouseTrackListener> hoverObjectControlListeners;

    public Managed() {
    }
    public Managed(T widgetOrViewer) {
        set(widgetOrViewer);
    }

    /**
     * Detaches all recorded listeners from the current object, then switches to the new one.
     * Recorded listeners never carry over: callers must add them again to the new object. Passing
     * null clears the wrapper, which is what the dispose listener does.
     */
    public void set(T widgetOrViewer) {
        // Setting the same object twice is a no-op. Without this, a second dispose listener would
        // be attached and the onDispose runnables would run again. It also makes set(null) on an
        // empty wrapper return at once.
        if (widgetOrViewer==object) {
            return;
        }
        // Each list is nulled after removal, so a later add on the new object starts from an empty
        // list.
        if (object!=null) {
            if (selectionListeners!=null) {
                removeListeners(object,SelectionListener.class,selectionListeners);
                selectionListeners=null;
            }
            if (verifyListeners!=null) {
                // A Validator gets its verify listeners through its own add/remove methods, so
                // they must be removed the same way here.
                if (object instanceof Validator) {
                    Validator inputVerifier = (Validator)object;
                    for (VerifyListener listener : verifyListeners) {
                        inputVerifier.removeVerifyListenerImpl(listener);
                    }
                }else{
                    removeListeners(object,VerifyListener.class,verifyListeners);
                }
                verifyListeners=null;
            }
            if (selectionChangedListeners!=null) {
                // If the old object is not of the kind the listeners were added to, they are
                // simply dropped from the list without any removal call.
                if (object instanceof ISelectionProvider) {
                    ISelectionProvider selectionProvider = (ISelectionProvider)object;
                    for (ISelectionChangedListener listener : selectionChangedListeners) {
                        selectionProvider.removeSelectionChangedListener(listener);
                    }
                }
                selectionChangedListeners=null;
            }
            if (mouseListeners!=null) {
                if (object instanceof Control) {
                    Control control=(Control)object;
                    for (MouseListener listener : mouseListeners) {
                        control.removeMouseListener(listener);
                    }
                }
                mouseListeners=null;
            }
            if (mouseMoveListeners!=null) {
                if (object instanceof Control) {
                    Control control=(Control)object;
                    for (MouseMoveListener listener : mouseMoveListeners) {
                        control.removeMouseMoveListener(listener);
                    }
                }
                mouseMoveListeners=null;
            }
            if (keyListeners!=null) {
                if (object instanceof Control) {
                    Control control=(Control)object;
                    for (KeyListener listener : keyListeners) {
                        control.removeKeyListener(listener);
                    }
                }
                keyListeners=null;
            }
            if (controlListeners!=null) {
                if (object instanceof Control) {
                    Control control=(Control)object;
                    for (ControlListener listener : controlListeners) {
                        control.removeControlListener(listener);
                    }
                }
                controlListeners=null;
            }
            if (treeViewListeners!=null) {
                if (object instanceof TreeViewer) {
                    TreeViewer treeViewer=(TreeViewer)object;
                    for (ITreeViewerListener listener : treeViewListeners) {
                        treeViewer.removeTreeListener(listener);
                    }
                }
                treeViewListeners=null;
            }
            if (menuListeners!=null) {
                if (object instanceof MenuManager) {
                    MenuManager menuManager = (MenuManager)object;
                    for (IMenuListener listener : menuListeners) {
                        menuManager.removeMenuListener(listener);
                    }
                }
                menuListeners=null;
            }
            if (modifyListeners!=null) {
                removeListeners(object,ModifyListener.class,modifyListeners);
                modifyListeners=null;
            }
            if (checkStateListeners!=null) {
                if (object instanceof CheckboxTreeViewer) {
                    CheckboxTreeViewer checkboxViewer = (CheckboxTreeViewer)object;
                    for (ICheckStateListener listener : checkStateListeners) {
                        checkboxViewer.removeCheckStateListener(listener);
                    }
                }
                checkStateListeners=null;
            }
            if (paintListeners!=null) {
                if (object instanceof Control) {
                    Control control=(Control)object;
                    for (PaintListener listener : paintListeners) {
                        control.removePaintListener(listener);
                    }
                }
                paintListeners=null;
            }
            if (focusListeners!=null) {
                if (object instanceof Control) {
                    Control control=(Control)object;
                    for (FocusListener listener : focusListeners) {
                        control.removeFocusListener(listener);
                    }
                }
                focusListeners=null;
            }
            if (doubleclickListeners!=null) {
                if (object instanceof StructuredViewer) {
                    StructuredViewer viewer=(StructuredViewer)object;
                    for (IDoubleClickListener listener : doubleclickListeners) {
                        viewer.removeDoubleClickListener(listener);
                    }
                }
                doubleclickListeners=null;
            }
            if (openListeners!=null) {
                if (object instanceof StructuredViewer) {
                    StructuredViewer viewer=(StructuredViewer)object;
                    for (IOpenListener listener : openListeners) {
                        viewer.removeOpenListener(listener);
                    }
                }
                openListeners=null;
            }
            if (propertyChangeListeners!=null) {
                if (object instanceof ColorSelector) {
                    ColorSelector colorSelector=(ColorSelector)object;
                    for (IPropertyChangeListener listener : propertyChangeListeners) {
                        colorSelector.removeListener(listener);
                    }
                }
                propertyChangeListeners=null;
            }
            if (hyperLinkListeners!=null) {
                if (object instanceof Hyperlink) {
                    Hyperlink link=(Hyperlink)object;
                    for (IHyperlinkListener listener : hyperLinkListeners) {
                        link.removeHyperlinkListener(listener);
                    }
                }
                hyperLinkListeners=null;
            }
            // Removal here does not depend on the type of the managed object, because these
            // listeners were added to the shared hover control.
            if (hoverObjectControlListeners!=null) {
                for (MouseTrackListener listener : hoverObjectControlListeners) {
                    HoverObjectControl.instance.removeHoverListener(listener);
                }
                hoverObjectControlListeners=null;
            }
            // Each listener is removed with the event type key it was stored under; a listener
            // stored under two types is removed twice, once per type.
            if (listeners!=null) {
                int[] keys=listeners.keySet();
                int keyl=keys.length;
                for (int i=0;i<keyl;i++) {
                    int key=keys[i];
                    ArrayList<Listener> list=listeners.get(key);
                    if (object instanceof Widget) {
                        Widget widget=(Widget)object;
                        for (Listener listener : list) {
                            widget.removeListener(key, listener);
                        }
                    }
                }
                listeners=null;
            }
        }
        // Every new Widget gets SelectAllOnFocus installed and a dispose listener that empties
        // this wrapper. Viewers and other non-widget objects get neither.
        if (widgetOrViewer instanceof Widget) {
            Widget widget=(Widget)widgetOrViewer;
            SelectAllOnFocus.install(widgetOrViewer);
            // When the widget is disposed by any means while it is still managed, set(null)
            // detaches all recorded listeners, and get() then returns null.
            widget.addDisposeListener(new DisposeListener() {

                @Override
                public void widgetDisposed(DisposeEvent event) {
                    if (event.widget==get()) {
                        set(null);
                    }
                }

                // Gives the anonymous listener a readable name that points back to this wrapper.
                public String toString() {
                    return "DisposeListener."+Managed.this.toString();
                }

            });
        }
        // The runnables run before the field changes, so get() inside them still returns the
        // previous object (null on the first set).
        if (dispose!=null) {
            for (Runnable runnable : dispose) {
                runnable.run();
            }
        }
        // The new object is stored only after the old one's listeners are detached and the
        // runnables have run.
        object=widgetOrViewer;
    }
    public T get() {
        return object;
    }
    /**
     * Subscribes a new {@link ISelectionChangedListener} for changes on a {@link ISelectionProvider}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link ISelectionChangedListener}
     */
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        // Every add method needs an object to attach to, so adding before set() fails at once.
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (selectionChangedListeners==null) {
            selectionChangedListeners=new ArrayList<ISelectionChangedListener>(1);
        }
        // The list keeps each listener at most once, no matter how often it is added.
        addIfUnique(selectionChangedListeners, listener);
        if (object instanceof ISelectionProvider) {
            ISelectionProvider selectionProvider = (ISelectionProvider)object;
            selectionProvider.addSelectionChangedListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Removes a {@link SelectionListener} from the managed object and from the internal list.
     * @param listener {@link SelectionListener}
     */
    public void removeSelectionListener(SelectionListener listener) {
        if (object==null) {
            return;
        }
        if (selectionListeners==null) {
            selectionListeners=new ArrayList<SelectionListener>(1);
        }
        removeAllOccurences(selectionListeners, listener);
        // SWTUtilities works on lists, so the single listener is wrapped in a one-element list.
        removeListeners(object,SelectionListener.class,Collections.singletonList(listener));
    }
    public void removeFocusListener(FocusListener listener) {
        if (object==null) {
            return;
        }
        if (focusListeners==null) {
            focusListeners=new ArrayList<FocusListener>(1);
        }
        removeAllOccurences(focusListeners, listener);
        if (object instanceof Control) {
            Control control=(Control)object;
            control.removeFocusListener(listener);
        }
    }
    public void removeOpenListener(IOpenListener listener) {
        if (object==null) {
            return;
        }
        if (openListeners==null) {
            openListeners=new ArrayList<IOpenListener>(1);
        }
        // addIfUnique keeps each open listener at most once in the list, so removing the first
        // match clears it.
        openListeners.remove(listener);
        if (object instanceof StructuredViewer) {
            StructuredViewer viewer=(StructuredViewer)object;
            viewer.removeOpenListener(listener);
        }
    }
    /**
     * Subscribes a new {@link SelectionListener} for changes on a {@link Widget}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link SelectionListener}
     */
    public void addSelectionListener(SelectionListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (selectionListeners==null) {
            selectionListeners=new ArrayList<SelectionListener>(1);
        }
        addIfUnique(selectionListeners, listener);
        // The SWTUtilities helper decides how the listener is attached to this object type.
        addListeners(object,SelectionListener.class,Collections.singletonList(listener));
    }
    /**
     * Subscribes a new {@link VerifyListener} for changes on a {@link Widget}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link VerifyListener}
     */
    @SuppressWarnings("unchecked")
    public void addVerifyListener(VerifyListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (verifyListeners==null) {
            verifyListeners=new ArrayList<VerifyListener>(1);
        }
        addIfUnique(verifyListeners, listener);
        // A Validator takes verify listeners through its own method instead of the widget's; set()
        // checks for the same type when it removes them.
        if (object instanceof Validator) {
            Validator verifier = (Validator)object;
            verifier.addVerifyListenerImpl(listener);
        }else{
            addListeners(object, VerifyListener.class, Collections.singletonList(listener));
        }
    }
    /**
     * Subscribes a new {@link MouseListener} for changes on a {@link Control}.
     * A {@link MouseListener} is composed out of mouse down, mouse double click and mouse up
     * events.
     * These listeners will be disposed together with the managed object. 
     * @param listener {@link MouseListener}
     */
    public void addMouseListener(MouseListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (mouseListeners==null) {
            mouseListeners=new ArrayList<MouseListener>(1);
        }
        addIfUnique(mouseListeners, listener);
        if (object instanceof Control) {
            Control control=(Control)object;
            control.addMouseListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link MouseMoveListener} for changes on a {@link Control}.
     * These listeners will be disposed together with the managed object. 
     * @param listener {@link MouseMoveListener}
     */
    public void addMouseMoveListener(MouseMoveListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (mouseMoveListeners==null) {
            mouseMoveListeners=new ArrayList<MouseMoveListener>(1);
        }
        addIfUnique(mouseMoveListeners, listener);
        if (object instanceof Control) {
            Control control=(Control)object;
            control.addMouseMoveListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Removes a {@link MouseMoveListener} from the managed {@link Control} and from the internal list.
     * @param listener {@link MouseMoveListener}
     */
    public void removeMouseMoveListener(MouseMoveListener listener) {
        if (object==null) {
            // Unlike the other remove methods, this one throws when no object is managed instead
            // of returning quietly.
            throw new NullPointerException("Managed object not set.");
        }
        if (mouseMoveListeners==null) {
            mouseMoveListeners=new ArrayList<MouseMoveListener>(1);
        }
        removeAllOccurences(mouseMoveListeners, listener);
        if (object instanceof Control) {
            Control control=(Control)object;
            control.removeMouseMoveListener(listener);
        }
    }
    /**
     * Subscribes a new {@link KeyListener} for changes on a {@link Control}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link KeyListener}
     */
    public void addKeyListener(KeyListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (keyListeners==null) {
            keyListeners=new ArrayList<KeyListener>(1);
        }
        addIfUnique(keyListeners, listener);
        if (object instanceof Control) {
            Control control=(Control)object;
            control.addKeyListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link ControlListener} for changes on a {@link Control}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link ControlListener}
     */
    public void addControlListener(ControlListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (controlListeners==null) {
            controlListeners=new ArrayList<ControlListener>(1);
        }
        addIfUnique(controlListeners, listener);
        if (object instanceof Control) {
            Control control=(Control)object;
            control.addControlListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link ITreeViewerListener} for changes on a {@link TreeViewer}.
     * These listeners will be disposed together with the managed object. 
     * @param listener {@link ITreeViewerListener}
     */
    public void addTreeListener(ITreeViewerListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (treeViewListeners==null) {
            treeViewListeners=new ArrayList<ITreeViewerListener>(1);
        }
        addIfUnique(treeViewListeners, listener);
        if (object instanceof TreeViewer) {
            TreeViewer viewer=(TreeViewer)object;
            viewer.addTreeListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link IMenuListener} for changes on a {@link MenuManager}.
     * These listeners will be disposed together with the managed object. 
     * @param listener {@link IMenuListener}
     */
    public void addMenuListener(IMenuListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (menuListeners==null) {
            menuListeners=new ArrayList<IMenuListener>(1);
        }
        addIfUnique(menuListeners, listener);
        if (object instanceof MenuManager) {
            MenuManager control=(MenuManager)object;
            control.addMenuListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link ModifyListener} for changes on a {@link Widget}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link ModifyListener}
     */
    @SuppressWarnings("unchecked")
    public void addModifyListener(ModifyListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (modifyListeners==null) {
            modifyListeners=new ArrayList<ModifyListener>(1);
        }
        addIfUnique(modifyListeners, listener);
        addListeners(object,ModifyListener.class,Collections.singletonList(listener));
    }
    /**
     * Subscribes a new {@link ICheckStateListener} for changes on a {@link CheckboxTreeViewer}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link ICheckStateListener}
     */
    public void addCheckStateListener(ICheckStateListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (checkStateListeners==null) {
            checkStateListeners=new ArrayList<ICheckStateListener>(1);
        }
        addIfUnique(checkStateListeners, listener);
        if (object instanceof CheckboxTreeViewer) {
            CheckboxTreeViewer control=(CheckboxTreeViewer)object;
            control.addCheckStateListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link PaintListener} for changes on a {@link Control}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link PaintListener}
     */
    public void addPaintListener(PaintListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (paintListeners==null) {
            paintListeners=new ArrayList<PaintListener>(1);
        }
        addIfUnique(paintListeners, listener);
        if (object instanceof Control) {
            Control control=(Control)object;
            control.addPaintListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link Listener} for changes on a {@link Widget}.
     * These listeners will be disposed together with the managed object.
     * @param eventType SWT event type
     * @param listener {@link Listener}
     */
    public void addListener(int eventType,Listener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        // The map and the per-event-type lists are created on first use. A listener added for two
        // event types is stored in both lists.
        if (listeners==null) {
            listeners=new SortedIntMap<ArrayList<Listener>>();
        }
        ArrayList<Listener> list = listeners.get(eventType);
        if (list==null) {
            list=new ArrayList<Listener>();
            listeners.put(eventType,list);
        }
        addIfUnique(list, listener);
        if (object instanceof Widget) {
            Widget widget = (Widget)object;
            // SWT calls this listener only for events of eventType.
            widget.addListener(eventType,listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link FocusListener} for changes on a {@link Control}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link FocusListener}
     */
    public void addFocusListener(FocusListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (focusListeners==null) {
            focusListeners=new ArrayList<FocusListener>(1);
        }
        addIfUnique(focusListeners, listener);
        if (object instanceof Control) {
            Control control=(Control)object;
            control.addFocusListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link IDoubleClickListener} for changes on a {@link StructuredViewer}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link IDoubleClickListener}
     */
    public void addDoubleClickListener(IDoubleClickListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (doubleclickListeners==null) {
            doubleclickListeners=new ArrayList<IDoubleClickListener>(1);
        }
        addIfUnique(doubleclickListeners, listener);
        if (object instanceof StructuredViewer) {
            StructuredViewer viewer=(StructuredViewer)object;
            viewer.addDoubleClickListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link IOpenListener} for changes on a {@link StructuredViewer}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link IOpenListener}
     */
    public void addOpenListener(IOpenListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (openListeners==null) {
            openListeners=new ArrayList<IOpenListener>(1);
        }
        addIfUnique(openListeners, listener);
        if (object instanceof StructuredViewer) {
            StructuredViewer viewer=(StructuredViewer)object;
            viewer.addOpenListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link IPropertyChangeListener} for changes on a {@link ColorSelector}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link IPropertyChangeListener}
     */
    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (propertyChangeListeners==null) {
            propertyChangeListeners=new ArrayList<IPropertyChangeListener>(1);
        }
        addIfUnique(propertyChangeListeners, listener);
        if (object instanceof ColorSelector) {
            ColorSelector colorSelector=(ColorSelector)object;
            colorSelector.addListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link IHyperlinkListener} for changes on a {@link Hyperlink}.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link IHyperlinkListener}
     */
    public void addHyperLinkListener(IHyperlinkListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (hyperLinkListeners==null) {
            hyperLinkListeners=new ArrayList<IHyperlinkListener>(1);
        }
        addIfUnique(hyperLinkListeners, listener);
        if (object instanceof Hyperlink) {
            Hyperlink link=(Hyperlink)object;
            link.addHyperlinkListener(listener);
        }else{
            throw new IllegalArgumentException("Unsupported type:"+object.getClass().getName());
        }
    }
    /**
     * Subscribes a new {@link MouseTrackListener} for changes on the {@link HoverObjectControl} status.
     * These listeners will be disposed together with the managed object.
     * @param listener {@link MouseTrackListener}
     */
    @SuppressWarnings("unchecked")
	public void addHoverObjectListener(MouseTrackListener listener) {
        if (object==null) {
            throw new NullPointerException("Managed object not set.");
        }
        if (hoverObjectControlListeners==null) {
        	hoverObjectControlListeners=new ArrayList<MouseTrackListener>(1);
        }
        addIfUnique(hoverObjectControlListeners, listener);
        // The hover control is shared, so this listener receives hover changes from more than just
        // the managed object, until set() changes the object and removes it.
        HoverObjectControl.instance.addHoverListener(listener);
    }
    /**
     * Registers a runnable that set() runs on every change of the managed object, including the
     * first set() if it comes later. The same runnable is stored only once.
     */
    public void onDispose(Runnable runnable) {
        if (dispose==null) {
            dispose=new ArrayList<Runnable>(1);
        }
        addIfUnique(dispose, runnable);
    }
    /**
     * Detaches all recorded listeners and then disposes the underlying SWT resource. Doing nothing
     * when empty makes repeated calls harmless.
     */
    public void disposeManaged() {
        if (object==null) {
            return;
        }
        // The object is cleared before it is disposed. The dispose listener then calls set(null)
        // on an already empty wrapper, which returns at once, so the listeners are detached only
        // once.
        Object obj = object;
        set(null);
        // A viewer is disposed through its control; a MenuManager has its own dispose.
        if (obj instanceof Widget) {
            ((Widget)obj).dispose();
        }else if (obj instanceof MenuManager) {
            ((MenuManager)obj).dispose();
        }else if (obj instanceof Viewer) {
            ((Viewer)obj).getControl().dispose();
        }else{
            // By this point the listeners are already detached and the wrapper is empty, even
            // though the object itself was not disposed.
            throw new IllegalArgumentException("Unsupported type:"+obj.getClass().getName());
        }
    }
    public String toString() {
        return "Managed["+object+"]";
    }
    /**
     * A null object counts as disposed. A viewer is judged by its control. Objects that are
     * neither a Viewer nor a Widget, such as a MenuManager, always report false while they are
     * set.
     */
    public boolean isDisposed() {
        Object obj=get();
        if (obj==null) {
            return true;
        }
        if (obj instanceof Viewer) {
            Viewer viewer=(Viewer)obj;
            return viewer.getControl().isDisposed();
        }else if (obj instanceof Widget) {
            return ((Widget)obj).isDisposed();
        }
        return false;
    }
}
