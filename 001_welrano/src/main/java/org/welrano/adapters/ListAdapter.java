/*
 * Binds a List of rows to Combo widgets and to JFace table or tree viewers, and serves as row
 * manager and content provider for those viewers. The registries for combos and viewers are
 * created on first registration and then added to the base adapter; their setters push the list
 * into each widget when the value changes. Adding, duplicating and removing rows, as well as cell
 * edits, change the list in place and then call set with the same list so that every registered
 * widget is refreshed. Viewer registration restores expanded tree paths, and on dispose it saves
 * column widths and expanded paths to plugin preferences.
 */
package org.welrano.adapters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.Flags;
import org.welrano.caf.IAccessProxy;
import org.welrano.caf.IAdapterSetter;
import org.welrano.caf.IRowAdapter;
import org.welrano.collections.IdentityHashSet;
import org.welrano.rcp.preferences.PluginPreferences;
import org.welrano.ui.Activator;
import org.welrano.ui.CBTableColumn;
import org.welrano.ui.CBTableConfigurer;
import org.welrano.ui.I18N;
import org.welrano.ui.IRowManager;
import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TreeColumn;

public abstract class ListAdapter<T> extends AbstractAdapter<List<T>> implements IRowManager<T>, ITreeContentProvider {

  private AbstractAdapter.Registry<Combo, List<T>> comboList;
  private AbstractAdapter.Registry<ColumnViewer, List<T>> columnViewerList;

  public void register(final Combo combo) {
    IAdapterSetter<Combo, List<T>> setter = new IAdapterSetter<Combo, List<T>>() {
      @Override
      public void set(Combo combo, List<T> data) {
        // setItems clears the selection, so the old index is selected again afterwards; SWT
        // ignores an index out of range, such as -1 or one past a shortened list, which leaves
        // nothing selected.
        int index = combo.getSelectionIndex();
        String[] items = new String[data.size()];
        int i = 0;
        for (Object row : data) {
          items[i++] = row.toString();
        }
        combo.setItems(items);
        combo.select(index);
      }
    };
    setter.set(combo, get());
    comboList().addItem(this, combo, setter);

    combo.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        unregister(combo);
      }
    });
  }

  public void unregister(Combo combo) {
    comboList().removeItem(combo);
  }

  private final AbstractAdapter.Registry<Combo, List<T>> comboList() {
    // The registry is created on first use, so an adapter never bound to a combo adds no combo
    // registry.
    if (comboList == null) {
      comboList = new AbstractAdapter.Registry<Combo, List<T>>(new AbstractAdapter.Adapter<Combo, List<T>>() {
      });
      extendRegistry(comboList);
    }
    return comboList;
  }

  @Override
  public T addRow(T row, int index) {
    T newRow = row;
    // A null row asks createRow for a new one; if that also gives null, the list stays unchanged
    // and null is returned.
    if (newRow == null) {
      newRow = createRow(row);
    }
    // The list is changed in place, so set is then called with the same list to push the change to
    // every registered widget.
    if (newRow != null) {
      // Out-of-range indexes append: with 3 rows, -1 or 5 adds at position 3, while 1 inserts
      // before the current second row.
      if (index < 0 || index >= get().size()) {
        get().add(newRow);
      } else {
        get().add(index, newRow);
      }
      set(get(), this);
    }
    return newRow;
  }

  @Override
  public T dupRow(int index) {
    // The copy is inserted at index, so it appears above the row it was made from, which moves to
    // index+1.
    T newRow = createRow(get().get(index));
    if (newRow != null) {
      get().add(index, newRow);
      set(get(), this);
    }
    return newRow;
  }

  /**
   * Create a new row based on the given row.
   * 
   * @param row
   *          existing row to base the new row on
   * @return the new row, <code>null</code> if not supported
   */
  protected abstract T createRow(T row);

  @Override
  public void removeRow(int index) {
    get().remove(index);
    set(get(), this);
  }

  @Override
  public T editRow(int index) {
    // Editing a row is not offered here; null is returned.
    return null;
  }

  @Override
  public int indexOf(Object element) {
    return get().indexOf(element);
  }

  @Override
  public void dispose() {
  }

  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Object[] getElements(Object inputElement) {
    // The viewer input is the list itself, as assigned during registration.
    return ((List) inputElement).toArray();
  }

  @Override
  public Object getParent(Object element) {
    return null;
  }

  @Override
  public Object[] getChildren(Object parentElement) {
    // Children are found the same way as top-level elements, by treating the parent as a list.
    return getElements(parentElement);
  }

  @Override
  public boolean hasChildren(Object element) {
    // Only a null element reports children, so rows show no expand control.
    return element == null ? true : false;
  }

  public void register(final ColumnViewer columnViewer, final Flags flags) {
    IAdapterSetter<ColumnViewer, List<T>> setter = new IAdapterSetter<ColumnViewer, List<T>>() {
      
      // The size starts at -1 so that the first set always counts as a size change.
      int lastSize = -1;

      @Override
      public void set(ColumnViewer columnViewer, List<T> data) {
        // During registration the viewer may not have this adapter as content provider yet; in
        // that case only the refresh runs, and the input is assigned near the end of register.
        if (columnViewer.getContentProvider() != null) {
          // The input is replaced only for a different list object; an in-place change is shown by
          // the refresh below.
          if (columnViewer.getInput() != data) {
            columnViewer.setInput(data);
          }
        }
        // A refresh while a cell editor is open would disturb the edit; the editor-deactivated
        // listener below refreshes once editing ends.
        if (!columnViewer.isCellEditorActive()) {
          columnViewer.refresh();
        }
        if (lastSize != data.size()) {
          // number of rows changed, maybe the PShelf also needs to adjust its size
          CBTableConfigurer.findAndAdjustPShelf(columnViewer);
          lastSize = data.size();
        }
      }
    };
    setter.set(columnViewer, get());
    columnViewerList().addItem(this, columnViewer, setter);

    columnViewer.getColumnViewerEditor().addEditorActivationListener(new ColumnViewerEditorActivationListener() {
      @Override
      public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
      };

      @Override
      public void beforeEditorActivated(ColumnViewerEditorActivationEvent event) {
      };

      @Override
      public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
        columnViewer.refresh();
      }

      @Override
      public void afterEditorActivated(ColumnViewerEditorActivationEvent event) {
      }
    });

    CBTableConfigurer.setBackground(columnViewer, columnViewer.getControl().getParent().getBackground());

    // The ROW_ADAPTER flag is required; it supplies the column count, names, widths and cell
    // values.
    final IRowAdapter<T> rowAdapter = (IRowAdapter<T>) flags.get(Flags.Flag.ROW_ADAPTER);
    final CBTableColumn<T, Object>[] columns = new CBTableColumn[rowAdapter.getNumColumns()];

    for (int i = 0; i < columns.length; i++) {
      // Each column reads and writes cells through rowAdapter against the current list; whether a
      // header is shown is passed on when asking for the width.
      columns[i] = new CBTableColumn<T, Object>(rowAdapter.getType(i), rowAdapter.getName(i),
          rowAdapter.getWidth(i, !flags.contains(Flags.Flag.NO_HEADER)), rowAdapter.getFlags(i)) {
        public Object getValue(T element, int columnIndex) {
          return rowAdapter.getValue(get(), element, columnIndex);
        }

        public String getString(T element, int columnIndex) {
          return rowAdapter.getString(get(), element, columnIndex);
        }

        public void setValue(T element, int columnIndex, Object value) {
          rowAdapter.set(get(), element, columnIndex, value);
          // After the row adapter changes a cell, set is called with the same list and the column
          // as source, which refreshes the other widgets.
          ListAdapter.this.set(get(), this);
        }

        public void setValue(T element, int columnIndex, Object value, boolean async) {
          rowAdapter.set(get(), element, columnIndex, value);
          ListAdapter.this.set(get(), this, async);
        }

        public Font getFont(T element, int columnIndex) {
          return rowAdapter.getFont(element, columnIndex);
        }

        @Override
        public String getTooltipText(T element, int columnIndex) {
          String refStr = rowAdapter.getTooltipText(element, columnIndex);
          // The row adapter's tooltip takes precedence; null falls back to the column's own
          // tooltip.
          return refStr == null ? super.getTooltipText(element, columnIndex) : refStr;
        }
      };
      if (flags.contains(Flags.Flag.NO_WHEEL)) {
        columns[i].getFlags().set(Flags.Flag.NO_WHEEL);
      }
    }
    
    // With GUI_READONLY, null is passed in place of this adapter as row manager.
    CBTableConfigurer.configure(columnViewer, flags, flags.contains(Flags.Flag.GUI_READONLY) ? null : this, columns);

    columnViewer.setContentProvider(this);
    columnViewer.setInput(get());

    columnViewer.getControl().addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        try {
          // Unless NO_ROW_EDIT is set, the keys are shifted by one: viewer column i is saved under
          // getColumnWidthKey(i - 1), so column 0 uses index -1.
          int offset = flags.contains(Flags.Flag.NO_ROW_EDIT) ? 0 : 1;
          PluginPreferences preferences = PluginPreferences.get(Activator.getDefault());
          if (columnViewer instanceof TreeViewer) {
            TreeColumn[] tableColumns = ((TreeViewer) columnViewer).getTree().getColumns();
            for (int i = 0; i < tableColumns.length; i++) {
              preferences.setValue(rowAdapter.getColumnWidthKey(i - offset), tableColumns[i].getWidth());
            }
            // Each expanded path is flattened into its segment strings followed by an empty
            // string, e.g. the paths A/B and C give "A", "B", "", "C", "".
            List<String> segs = new ArrayList<String>(64);
            for (TreePath path : ((TreeViewer) columnViewer).getExpandedTreePaths()) {
              for (int j = 0; j < path.getSegmentCount(); j++) {
                segs.add(path.getSegment(j).toString());
              }
              segs.add("");
            }

            preferences.setValue(((Object) rowAdapter).getClass().getName() + ".exp",
                TextUtilities.pack(segs.toArray(new String[segs.size()])));
          } else if (columnViewer instanceof TableViewer) {
            TableColumn[] tableColumns = ((TableViewer) columnViewer).getTable().getColumns();
            for (int i = 0; i < tableColumns.length; i++) {
              preferences.setValue(rowAdapter.getColumnWidthKey(i - offset), tableColumns[i].getWidth());
            }
          }
        } catch (Throwable t) {
          // failures while saving the column state are ignored
        }
        // Unregistering still happens when saving fails, because every Throwable is caught above.
        unregister(columnViewer);
      }
    });
    if (columnViewer instanceof TreeViewer) {
      // Reads the segment list that dispose saved under the row adapter's class name plus ".exp".
      String[] exp = TextUtilities.unpack(
          PluginPreferences.get(Activator.getDefault()).getString(((Object) rowAdapter).getClass().getName() + ".exp"));
      Object input = columnViewer.getInput();
      Object lastObject = null;
      // The set works by identity, so an element is expanded once even if several saved paths end
      // on it.
      Set<Object> expanded = new IdentityHashSet<Object>();
      if (exp != null) {
        // A non-empty segment is looked up by toString among the elements of the current level and
        // becomes the next level; an empty segment ends a path, marks its last match as expanded
        // and returns to the root. For "A", "B", "" B is looked up inside A and then expanded; a
        // segment with no match leaves the level as it was.
        for (String e : exp) {
          if (e.length() != 0) {
            for (Object element : getElements(input)) {
              if (e.equals(element.toString())) {
                lastObject = element;
                input = element;
                break;
              }
            }
          } else {
            if (lastObject != null) {
              expanded.add(lastObject);
            }
            input = columnViewer.getInput();
            lastObject = null;
          }
        }
      }
      ((TreeViewer) columnViewer).setExpandedElements(expanded.toArray());
    }
  }

  public void unregister(ColumnViewer columnViewer) {
    columnViewerList().removeItem(columnViewer);
  }

  private final AbstractAdapter.Registry<ColumnViewer, List<T>> columnViewerList() {
    if (columnViewerList == null) {
      columnViewerList = new AbstractAdapter.Registry<ColumnViewer, List<T>>(
          new AbstractAdapter.Adapter<ColumnViewer, List<T>>() {
          });
      extendRegistry(columnViewerList);
    }
    return columnViewerList;
  }

  static Object getObject(Object o) {
    // RGB values are kept as objects; anything else becomes its string form.
    return o instanceof RGB ? o : o.toString();
  }

  static Object parse(Class<?> type, Object value) {
    // Dispatches on the primitive class to parse the string form, e.g. "42" for int gives Integer
    // 42; for boolean, any text other than "true" in any letter case gives false.
    if (type == ClassUtilities.CLS_boolean) {
      return Boolean.valueOf(value.toString());
    } else if (type == ClassUtilities.CLS_byte) {
      return Byte.valueOf(value.toString());
    } else if (type == ClassUtilities.CLS_short) {
      return Short.valueOf(value.toString());
    } else if (type == ClassUtilities.CLS_char) {
      // Only the first character is kept; an empty string throws StringIndexOutOfBoundsException.
      return Character.valueOf(value.toString().charAt(0));
    } else if (type == ClassUtilities.CLS_int) {
      return Integer.valueOf(value.toString());
    } else if (type == ClassUtilities.CLS_long) {
      return Long.valueOf(value.toString());
    } else if (type == ClassUtilities.CLS_float) {
      return Float.valueOf(value.toString());
    } else if (type == ClassUtilities.CLS_double) {
      return Double.valueOf(value.toString());
    } else if (type == ClassUtilities.CLS_String || type == RGB.class) {
      return value;
    }
    throw new IllegalArgumentException("Can't parse " + value + " for type " + type.getName());
  }

  @Override
  public int hashCode() {
    // XORs the hashes of at most the first seven rows: on the seventh row k is 6, which stops the
    // loop; an empty list hashes to 0.
    int hc = 0;
    int k = 0;
    for (T row : get()) {
      hc ^= row.hashCode();
      if (k++ > 5) {
        break;
      }
    }
    return hc;
  }

  @Override
  public boolean equals(Object other) {
    try {
      // Two adapters are equal when their lists are equal; an argument of another type, or any
      // exception, gives false.
      return other == null ? false : get().equals(((ListAdapter<?>) other).get());
    } catch (Exception e) {
      // empty on purpose
    }
    return false;
  }

  @Override
  public int compareTo(AbstractAdapter<List<T>> other) {
    // Orders by row count only.
    return get().size() > other.get().size() ? 1 : get().size() < other.get().size() ? -1 : 0;
  }

  public AbstractAdapter<List<T>> createMultiProxy(final String key, final IAccessProxy proxy) {
    // The proxy adapter delegates row creation to this adapter and reads and writes its list
    // through the proxy under key.
    return new ListAdapter<T>() {
      @Override
      protected T createRow(T row) {
        return ListAdapter.this.createRow(row);
      }

      @SuppressWarnings("unchecked")
      @Override
      protected List<T> getFromModel() {
        return (List<T>) proxy.getValue(key);
      }

      @Override
      protected void setModelTo(List<T> data) {
        proxy.setValue(key, data);
      }
    };
  }

  @SuppressWarnings("unchecked")
  public void update(Object element) {
    // Once a combo registry exists, the whole value is updated through update(); otherwise each
    // viewer is refreshed for just this element.
    if (comboList != null) {
      update();
    } else if (columnViewerList != null) {
      for (ColumnViewer columnViewer : (List<ColumnViewer>) (List) columnViewerList.getItems()) {
        // Trees refresh the element together with its subtree, while tables only update its
        // labels.
        if (columnViewer instanceof TreeViewer) {
          columnViewer.refresh(element);
        } else {
          columnViewer.update(element, null);
        }
      }
    }
  }

  @Override
  public String getRowLabel() {
    return I18N.ROW.value();
  }
}
