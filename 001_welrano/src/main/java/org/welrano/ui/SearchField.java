package org.welrano.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.welrano.caf.IAttributesAdapter;
import org.welrano.caf.MatchExpression;
import org.welrano.collections.CollectionUtilities;
import org.welrano.collections.IdentityHashSet;
import org.welrano.swt.ImageRegistry;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

/**
 * {@link Composite} providing a search-field with a match-expression,<br>
 * used for selecting matching elements in viewers, 
 * as well as for filtering which elements are visible.<br>
 * A menu-button lists the available attributes of the expression.<br>
 * Input is done in a {@link Text}-field.<BR>
 * The layout of the {@link Composite} is:
 * 
 * <pre>
 * [
 *  [ Menu-Button with attributes ]
 *  [ text-field for the input ]
 *  [ select-button ] (optional)
 *  [ filter-button ] (optional)
 * ]
 * </pre>
 */
public class SearchField extends Composite implements SelectionListener {

	/**
	 * filterUI and selectUI are set only when their buttons are requested. Later code uses get()
	 * != null or isDisposed() to tell which buttons exist.
	 */
	private final Managed< Button>		filterUI=		new Managed<>();
	private final Managed< Button>		selectUI=		new Managed<>();
	// the attributes and corresponding menu
	IAttributesAdapter adapter;
	// the field for input of the expression
	final Managed<Text> 		inputUI= 		new Managed<>();
	// the button displaying the menu with attributes upon click
	final Managed<Button>		attributesUI=	new Managed<>();
	final Managed<Menu> 		attributesMenu=	new Managed<>();
	private List<ContentViewer> viewers=		new ArrayList<>();
	/**
	 * Cached expression: filterMatches resets it to null, and the filter rebuilds it lazily from
	 * the current text.
	 */
	MatchExpression matcher;
	/**
	 * Chooses preSelect over preFilter in the filter; it is set true only while selectMatches
	 * collects elements.
	 */
	boolean doSelectionPass;
	private ViewerFilter filter= new ViewerFilter() {
		@Override
		public boolean select( Viewer viewer, Object parentElement, Object element) {
			if( matcher == null)
				matcher= getMatchExpression();

			// the selection pass lets the adapter pre-select the element
			if( doSelectionPass) {
				// TRUE and FALSE from the adapter decide without evaluating the expression;
				// PERFORM_MATCH and any other value fall through to matcher.match.
				switch( adapter.preSelect( viewer, matcher, element)) {
				case TRUE:
					return true;
				case FALSE:
					return false;
				case PERFORM_MATCH:
				default:
					return matcher.match( element);
				}
			}
			// the filter pass lets the adapter pre-filter the element
			else {
				switch( adapter.preFilter( viewer, matcher, element)) {
				case TRUE:
					return true;
				case FALSE:
					return false;
				case PERFORM_MATCH:
				default:
					return matcher.match( element);
				}
			}
		}
	};
	// the maximum number of elements to reveal
	private static final int MAX_REVEAL= 1024;
	
	
	public SearchField( Composite parent, int style, IAttributesAdapter adapter, boolean withFilterButton) {
		this( parent, style, adapter, true, withFilterButton);
	}
	
	/**
	 * Composite with dual matching-expression abilities 
	 * @param parent
	 * @param style -> passed to composite
	 * @param adapter -> controls the matching
	 * @param withSelectButton -> <code>true</code> shows a button for selecting the matching elements
	 * @param withFilterButton -> <code>true</code> shows a button for filtering, and the select-button is labelled with text<br>
	 * <code>false</code> shows the select-button with a search-icon instead
	 */
	public SearchField( Composite parent, int style, IAttributesAdapter adapter, boolean withSelectButton, boolean withFilterButton) {
		
		super( parent, style);
		this.adapter= adapter;
		// Four columns, one per possible child: arrow, text, select and filter. With optional
		// buttons absent the row just holds fewer controls.
		setLayout( new GridLayout( 4, false));

		// build the menu
		attributesMenu.set( new Menu( parent.getShell(), SWT.POP_UP));
		for( String attr: adapter.getAttributes()) {
			// build the menu-item for choice of an attribute
			final Managed<MenuItem> item= new Managed<>( new MenuItem( attributesMenu.get(), SWT.PUSH));
			item.get().setText( attr);
			// when a selection is made the input-field is updated at the current/last input-position,
			// and focus is set to the input-field
			item.addSelectionListener( new DefaultSelectionListener() {
				public void widgetSelected( SelectionEvent e) {
					// The leading space separates the attribute from earlier input, e.g. "a=1"
					// plus attribute "name" becomes "a=1 name=".
					inputUI.get().insert( " " + item.get().getText() + "=");
					// The caret is captured before setFocus and restored afterwards, so focusing
					// does not move it.
					Point sel= inputUI.get().getSelection();
					inputUI.get().setFocus();
					inputUI.get().setSelection( sel);
				}
			});
		};
		
		// arrow-button for the attributes-menu
		attributesUI.set( new Button( this, SWT.ARROW | SWT.RIGHT));
		attributesUI.get().setMenu( attributesMenu.get());
		// a selection on the button triggers a display of the menu
		attributesUI.addSelectionListener( new DefaultSelectionListener() {
			public void widgetSelected( SelectionEvent e) {
				attributesMenu.get().setLocation( attributesUI.get().getParent().toDisplay( attributesUI.get().getLocation()));
				attributesMenu.get().setVisible( true);
			}
		});
		
		// textual input field growing in width, i.e. takes the space from the attribute-button and select-button
		inputUI.set( new Text( this, SWT.SEARCH | SWT.ICON_CANCEL));
		inputUI.get().setMessage( I18N.SEARCH_EXPRESSION.value());
		inputUI.get().setLayoutData( new GridData( GridData.FILL_HORIZONTAL));
		// pass any selections onwards
		inputUI.addSelectionListener( this);
		
		if( withSelectButton) {
			// button for selection of the resulting set
			selectUI.set( new Button( this, SWT.NONE));
			// With a filter button the select button carries text; on its own it shows the search
			// icon instead.
			if( withFilterButton) 
				selectUI.get().setText( I18N.SELECT.value());
			else {
				selectUI.get().setImage( ImageRegistry.getPluginImage( Activator.ID, "/icons/CE-search.svg"));
				selectUI.get().setToolTipText( I18N.SELECT_MATCHING_ELEMENTS.value());
			}
			// pass any selections onwards
			selectUI.addSelectionListener( this);
		}

		if( withFilterButton) {
			// button for filtering of non-matching elements
			filterUI.set( new Button( this, SWT.NONE));
			filterUI.get().setImage( ImageRegistry.getPluginImage( Activator.ID, "/icons/CE-search.svg"));
			// pass any selections onwards
			filterUI.addSelectionListener( this);
		}
	}
	
	public MatchExpression getMatchExpression() {
		return new MatchExpression( adapter, inputUI.get().getText());
	}
	
	/**
	 * add the listener to the input-field and to the filter-button, or the select-button without filter-button
	 *  
	 * @param selectionListener
	 */
	public void addSelectionListener( SelectionListener selectionListener) {
		inputUI.addSelectionListener( selectionListener);
		// Without a filter button the listener goes to the select button instead.
		if( filterUI.isDisposed())
			selectUI.addSelectionListener( selectionListener);
		else
			filterUI.addSelectionListener( selectionListener);
	}
	
	/**
	 * remove the listener from the input-field and from the filter-button, or the select-button without filter-button
	 *  
	 * @param selectionListener
	 */
	public void removeSelectionListener( SelectionListener selectionListener) {
		inputUI.removeSelectionListener( selectionListener);
		if( filterUI.isDisposed())
			selectUI.removeSelectionListener( selectionListener);
		else
			filterUI.removeSelectionListener( selectionListener);
	}
	
	/**
	 * register a viewer to have it's elements preFiltered
	 * @param viewer
	 */
	public void registerViewer( ContentViewer viewer) {
		// addIfUnique keeps a viewer from being registered twice. The filter is attached only when
		// a filter button exists; refresh applies it at once.
		CollectionUtilities.addIfUnique( viewers, viewer);
		if( viewer instanceof StructuredViewer && filterUI.get() != null)
			((StructuredViewer)viewer).addFilter( filter);
		viewer.refresh();
	}
	
	
	/**
	 * unregister a viewer from having it's elements filtered
	 * @param viewer
	 */
	public void unregisterViewer( ContentViewer viewer) {
		// Mirrors registerViewer: the filter is detached only under the same condition it was
		// attached.
		if( viewer instanceof StructuredViewer && filterUI.get() != null)
			((StructuredViewer)viewer).removeFilter( filter);
		viewers.remove( viewer);
	}
	
	public ViewerFilter getFilter() {
		return filter;
	}

	@Override
	public void widgetDefaultSelected( SelectionEvent e) {
		// Enter in the input field selects when a select button exists, and filters otherwise.
		if( e.getSource() == inputUI.get()) {
			if( !selectUI.isDisposed())
				selectMatches();
			else 
				filterMatches();
		}
		// defocus input for a single viewer
		if( viewers.size() == 1) {
			viewers.get( 0).getControl().setFocus();
		}
	}
	
	@Override
	public void widgetSelected( SelectionEvent e) {
		if( e.getSource() == filterUI.get()) {
			filterMatches();
		}
		else if( e.getSource() == selectUI.get()) {
			selectMatches();
		}
	}
	
	
	/**
	 * Search through all elements in this viewer, elements not matching will be filtered
	 */
	private void filterMatches() {
		// clear current expression, will be re-created by the filter
		matcher= null;
		
		for( ContentViewer viewer: viewers) {
			try {
				// Redraw is suspended during refresh and reveal and restored in finally, even if
				// refresh throws.
				viewer.getControl().setRedraw( false);
				// refresh the view without updating labels
				if( viewer instanceof StructuredViewer) {
					((StructuredViewer)viewer).refresh( false);
				}
				else
					viewer.refresh();
				// With selected=false the elements pass only the viewer's filters, which include
				// this one when registered, so only survivors are revealed.
				reveal( viewer, getFilteredChildren( viewer, viewer.getInput(), false));
			}
			finally {
				viewer.getControl().setRedraw( true);
			}
		}
	}

	protected void reveal( ContentViewer viewer, Object[] os) {
		// Only elements accepted by reveal(Object) count towards MAX_REVEAL.
		int reveal= 0;
		for( Object o: os) {
			if( viewer instanceof StructuredViewer && reveal( o)) {
				((StructuredViewer)viewer).reveal( o);
				// limit the number of revealed elements, no matter how big the view
				if( ++reveal >= MAX_REVEAL)
					return;
			}
		};
	}
	
	private void selectMatches() {
		// select matching elements
		for( ContentViewer viewer: viewers) {
			try {
				// set the right pass
				viewer.getControl().setRedraw( false);
				doSelectionPass= true;
				// Checkbox trees get the matches checked rather than selected.
				if( viewer instanceof CheckboxTreeViewer) {
					setCheckedElements( (CheckboxTreeViewer)viewer, getFilteredChildren( viewer, viewer.getInput(), true));
				}
				else
					setSelection( viewer, newSelection( getFilteredChildren( viewer, viewer.getInput(), true)), true);
			}
			finally {
				doSelectionPass= false;
				viewer.getControl().setRedraw( true);
			}
		}
	}

	/**
	 * set the selection of this set, once it is filtered and validated
	 * 
	 * @param viewer
	 * @param newSelection
	 * @param reveal
	 */
	protected void setSelection( ContentViewer viewer, StructuredSelection newSelection, boolean reveal) {
		viewer.setSelection( newSelection, reveal);
	}

	/**
	 * set the 'checked' elements in this viewer
	 * 
	 * @param viewer
	 * @param objects
	 */
	protected void setCheckedElements(CheckboxTreeViewer viewer, Object[] objects) {
		viewer.setCheckedElements( objects);
	}

	/**
	 * overridable to return if specific elements should be revealed
	 * ; defaults to <code>true</code>
	 *  
	 * @param o
	 * @return <code>true</code> when the element should be revealed
	 */
	protected boolean reveal( Object o) {
		return true;
	}

	/**
	 * Create new selection from matched elements<BR>
	 * may be overridden to add additional criterias
	 * @param filteredChildren
	 * @return the new selection
	 */
	protected  StructuredSelection newSelection( Object[] filteredChildren) {
		StructuredSelection selection= new StructuredSelection( filteredChildren);
		return selection;
	}

	/**
	 * Collect all elements in this viewer, passed through the viewer's filters,
	 * and matched against the expression when selecting
	 */
	protected Object[] getFilteredChildren( ContentViewer viewer, Object node, boolean selected) {
		// Identity-based membership keeps equal but distinct elements apart. Each viewer filter
		// then receives the previous filter's output, with the input node as parent.
		Object[] filteredChildren= getAllChildren( viewer, node, new IdentityHashSet<>()).toArray();
		// apply the filters of the viewer
		if( viewer instanceof StructuredViewer) {
			for( ViewerFilter filter: ((StructuredViewer)viewer).getFilters()) 
				filteredChildren= filter.filter( viewer, node, filteredChildren);
		}
		// only if we select, we match
		if( selected) {
			// Built fresh from the current text, independent of the cached matcher used by the
			// filter.
			MatchExpression matcher= getMatchExpression();
			List<Object> list= new ArrayList<>();
	
			for( Object o1: filteredChildren) 
				if( matcher.match( o1))
					list.add( o1);
			
			return list.toArray();
		}
		else
			return filteredChildren;
	}

	/**
	 * collect the given node and all its descendants in this viewer
	 * 
	 * @return the set of collected elements
	 */
	private Set<Object> getAllChildren( ContentViewer viewer, Object node, Set<Object> cache) {
		// Only nodes already added are skipped. Tree nodes without attributes are never added, so
		// they are descended again each time they are reached.
		if( cache.contains( node))
			return cache;

		if( viewer.getContentProvider() instanceof ITreeContentProvider) {
			ITreeContentProvider tcp= (ITreeContentProvider)viewer.getContentProvider();
			// Nodes without attributes are left out, but their children are still walked.
			if( adapter.hasAttributes( node))
				cache.add( node);
			// adapt all children
			for( Object o1: tcp.getChildren( node)) 
				getAllChildren( viewer, o1, cache);
			return cache;
		}
		if( viewer.getContentProvider() instanceof IStructuredContentProvider) {
			IStructuredContentProvider tcp= (IStructuredContentProvider)viewer.getContentProvider();
			// Every node is added here, including the viewer input passed in at the top.
			cache.add( node);
			// adapt all children
			for( Object o1: tcp.getElements( node)) 
				getAllChildren( viewer, o1, cache);
			return cache;
		}
		return cache;
	}

	/**
	 * Set the text for entry by the user
	 * 
	 * @param string
	 */
	public void setText( String string) {
		inputUI.get().setText( string);
	}
	
	/**
	 * @return the text form the <code>Text</code> field
	 */
	public String getText() {
		return inputUI.get().getText();
	}
	
}
