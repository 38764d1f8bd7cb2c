package org.welrano.ui;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.welrano.caf.IPromoteToDerivableSource;
import org.welrano.collections.IdentityHashSet;
import org.welrano.rcp.Log;
import org.welrano.util.ArrayUtilities;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Utilities for manipulating or querying {@link ISelection}s and the like.
 *
 */
public class SelectionUtilities {
	private static final Log log = Activator.getDefault().log;

	/**
	 * Test whether two given structured selections contain the same objects.
	 * <p>
	 * If <code>ignoreOrder</code> is true, the order of the elements is ignored, otherwise it is taken into account. Note
	 * that the method does not look at the selections' selection providers.
	 */
	public static boolean isSameSelection(IStructuredSelection selA, IStructuredSelection selB, boolean ignoreOrder) {
		// With ignoreOrder false, elements are compared pairwise with equals() in order.
		if (ignoreOrder) {
			return ArrayUtilities.sameElements(selA.toArray(), selB.toArray());
		}
		return Arrays.equals(selA.toArray(), selB.toArray());
	}

	/**
	 * Test whether two given selections contain the same objects.
	 * <p>
	 * If <code>ignoreOrder</code> is true, the order of the elements in a structured selection is ignored, otherwise it
	 * is taken into account. Note that the method does not look at the selections' selection providers. If only one
	 * of the given selections is a structured selection, then they are considered to be different.
	 */
	public static boolean isSameSelection(ISelection selA, ISelection selB, boolean ignoreOrder) {
		if (selA instanceof IStructuredSelection && selB instanceof IStructuredSelection) {
			return isSameSelection((IStructuredSelection) selA, (IStructuredSelection) selB, ignoreOrder);
		}
		// Exactly one side being structured means the selections are never the same.
		if ((selA instanceof IStructuredSelection && !(selB instanceof IStructuredSelection))
				|| (!(selA instanceof IStructuredSelection) && selB instanceof IStructuredSelection)) {
			return false;
		}
		// Reached only when neither side is structured. selA must then be non-null, or equals
		// throws a NullPointerException.
		return selA.equals(selB);
	}

	/**
	 * Test whether a given selection contains a given object.
	 */
	public static boolean contains(ISelection sel, Object obj) {
		if (sel instanceof IStructuredSelection) {
			for (Object selObj : (IStructuredSelection) sel) {
				// Identity, not equals(): an equal but distinct object is not contained. A
				// non-structured selection contains nothing.
				if (selObj == obj) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Yields the elements of one or both given selections that are not contained in both selections. If one of those is
	 * not a structured selection, then yields an empty selection.
	 */
	public static IStructuredSelection getSymmetricDiff(ISelection selA, ISelection selB) {
		// A before B. For example, A=[x,y] and B=[y,z] give [x,z]. Duplicates within one side are
		// kept, and StructuredSelection.EMPTY used as an element is never reported.
		if (selA instanceof IStructuredSelection && selB instanceof IStructuredSelection) {
			List<Object> result = new ArrayList<>(0);
			IStructuredSelection ssA = (IStructuredSelection) selA;
			IStructuredSelection ssB = (IStructuredSelection) selB;
			for (Object o : ssA) {
				if (!contains(ssB, o) && (o != StructuredSelection.EMPTY)) {
					result.add(o);
				}
			}
			for (Object o : ssB) {
				if (!contains(ssA, o) && (o != StructuredSelection.EMPTY)) {
					result.add(o);
				}
			}
			return new StructuredSelection(result);
		}
		return StructuredSelection.EMPTY;
	}

	/** Equivalent to {@link #elements(ISelection, boolean) elements(theSelection, false)} */
	public static Set<Object> elements(ISelection theSelection) {
		return elements(theSelection, false);
	}

	/**
	 * Equivalent to {@link #elements(ISelection, boolean) elements(theSelectionProvider.getSelection(), false)}
	 */
	public static Set<Object> elements(ISelectionProvider theSelectionProvider) {
		return elements(theSelectionProvider.getSelection(), false);
	}

	/** Equivalent to {@link #getSize(ISelection, boolean) getSize(theSelection, false)}. */
	public static int getSize(ISelection theSelection) {
		return getSize(theSelection, false);
	}

	/**
	 * Gets all the different objects of a given will-be-structured-selection. If a given selection is one (i.e. an
	 * ISelection that is also an IStructuredSelection), then <code>elements</code> should return just the elements of
	 * that selection, as a set. If it is not one, the returned set should be empty. Regarding <code>substitutes</code>,
	 * see {@link ISubstitutable#getSubstitutedObjects}, and as to the absence of nulls see method {@link
	 * #noNullElements}.
	 *
	 * @param theSel
	 *            : a selection in general
	 * @param expandSubstitutes
	 *            : if true then the elements of selection are "expanded" by replacing any occurrences of some
	 *            appropriate substitutable actual arguments of the given selection by the substituted object(s)
	 */
	public static Set<Object> elements(ISelection theSel, boolean expandSubstitutes) {
		return (theSel instanceof IStructuredSelection)
				? elements(theSel, expandSubstitutes,
						new IdentityHashSet((((IStructuredSelection) theSel).size())))
				: Collections.emptySet();
	}

	/**
	 * Adds into the caller's set, whose own equality rules decide duplicates. A non-structured
	 * selection leaves the set untouched.
	 */
	public static Set<Object> elements(ISelection theSel, boolean expandSubstitutes, Set<Object> targetSet) {
		if (theSel instanceof IStructuredSelection) {
			IStructuredSelection theSStructuredSelection = (IStructuredSelection) theSel;
			if (expandSubstitutes) {
				for (Object o : theSStructuredSelection) {
					// We don't consider nulls in new calculations;
					if (o != null) {
						// A substitutable contributes what getSubstitutedObjects adds to the set.
						// The substitutable itself is not added here.
						if (o instanceof ISubstitutable) {
							((ISubstitutable) o).getSubstitutedObjects(targetSet);
						} else {
							targetSet.add(o);
						}
					}
				}
			} else {
				for (Object o : theSStructuredSelection) {
					// We don't consider nulls in new calculations;
					if (o != null) {
						targetSet.add(o);
					}
				}
			}
			// Checked only when assertions are enabled, since the walk is linear.
			assert SelectionUtilities.noNullElements(targetSet);
		}
		return targetSet;
	}
	/**
	 * Returns all elements of the given selection that are instances of the given class as a set.
	 */
	public static <T> Set<T> elements(ISelection theSel, Class<T> theClass) {
		if (theSel instanceof IStructuredSelection) {
			IStructuredSelection theSStructuredSelection = (IStructuredSelection) theSel;
			Set<T> result = new IdentityHashSet(theSStructuredSelection.size());
			for (Object o : theSStructuredSelection) {
				// isInstance is false for null, so null elements are never included.
				if (theClass.isInstance(o)) {
					result.add(theClass.cast(o));
				}
			}

			return result;
		}

		return Collections.emptySet();
	}

	/** Not quick (have to go through the whole collection). */
	private static boolean noNullElements(Collection<? extends Object> collection) {
		for (Object object : collection.toArray()) {
			if (object == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the number of different objects that the given will-be-structured-selection "refers to".
	 *
	 * @param theSel
	 *            : a selection in general
	 * @param expandSubstitutes
	 *            True means that only the objects substituted by substitutables are counted.
	 */
	public static int getSize(ISelection theSel, boolean expandSubstitutes) {
		if (theSel instanceof IStructuredSelection) {
			IStructuredSelection theSStructuredSelection = (IStructuredSelection) theSel;
			int result = 0;

			// In this mode plain elements count 0 and only substitutables contribute their
			// substituted counts. In both modes each occurrence is counted, so an object selected
			// twice counts twice.
			if (expandSubstitutes) {
				for (Object o : theSStructuredSelection) {
					// We don't consider nulls in new calculations;
					if (o != null) {
						if (o instanceof ISubstitutable) {
							result += ((ISubstitutable) o).getSubstitutedObjectCount();
						}
					}
				}
			} else {
				for (Object o : theSStructuredSelection) {
					// We don't consider nulls in new calculations;
					if (o != null) {
						result += 1;
					}
				}
			}
			return result;
		}

		return 0;
	}



	/**
	 * Tells if a selection is a multi-selection: either it contains more than one substitutable, or it contains no
	 * substitutable and more than one element, or it contains a single substitutable plus some other element that is
	 * not among the objects substituted by it.
	 */
	public static boolean isMultiselection(ISelection selection) {
		// Nulls are dropped and identical objects collapse, so duplicates alone never make a
		// multi-selection.
		Set<Object> elements = elements(selection);
		List<ISubstitutable> subtitutables = elements.parallelStream().filter(element -> element instanceof ISubstitutable)
				.map(element -> (ISubstitutable) element).collect(Collectors.toList());

		if (subtitutables.size() > 1) {
			return true;
		}

		if (subtitutables.size() == 0) {
			if (elements.size() > 1) {
				return true;
			}
			return false;
		}

		List<Object> substitutes = new ArrayList<>();
		subtitutables.get(0).getSubstitutedObjects(substitutes);

		// With exactly one substitutable S standing for [a,b]: {S,a} is not a multi-selection,
		// while {S,c} is. The lookup into substitutes uses equals(), not identity.
		return elements.parallelStream().filter(element -> !(element instanceof ISubstitutable))
				.anyMatch(element -> !substitutes.contains(element));
	}

	public static Set<Object> elements(SelectionChangedEvent sce) {
		return elements(sce.getSelection());
	}

	public static Set<Object> elements(OpenEvent oe) {
		return elements(oe.getSelection());
	}

	public static int getSize(SelectionChangedEvent sce) {
		return getSize(sce.getSelection());
	}

	/**
	 * If the given selection already is a general-purpose {@code LeadStructuredSelection}, it is returned (as is),
	 * otherwise {@code LeadStructuredSelection.EMPTY_SELECTION} is returned if the given selection is not an instance
	 * of {@code IStructuredSelection}, otherwise an equivalent {@code LeadStructuredSelection} is returned.
	 */
	public static LeadStructuredSelection toLeadStructuredSelection(ISelection sel) {
		return toLeadStructuredSelection(sel, null);
	}

	/**
	 * The same as {@code toLeadStructuredSelection(sel)} except that in case a new {@code LeadStructuredSelection} is
	 * created from a selection with exactly one element, then its lead element will be that element if it is an
	 * instance of {@code leadClass}, otherwise its lead element will be null.
	 */
	public static LeadStructuredSelection toLeadStructuredSelection(ISelection sel, Class<?> leadClass) {
		if (sel instanceof LeadStructuredSelection) {
			return (LeadStructuredSelection) sel;
		}
		if (sel instanceof IStructuredSelection) {
			// A lead is chosen from leadClass only for a single-element selection. In every other
			// case the array-only constructor decides the lead.
			if (leadClass != null) {
				IStructuredSelection structuredSel = (IStructuredSelection) sel;
				if (structuredSel.size() == 1) {
					Object only = structuredSel.getFirstElement();
					return new LeadStructuredSelection(((IStructuredSelection) sel).toArray(), leadClass.isInstance(only) ? only : null);
				}
			}
			return new LeadStructuredSelection(((IStructuredSelection) sel).toArray());
		}

		return LeadStructuredSelection.EMPTY_SELECTION;
	}

	/**
	 * Get first element of given selection, if any, that is an instance of given class.
	 */
	public static <T> T firstElement(ISelection selection, Class<T> klass) {
		// Null elements never match, because elements() drops them before the scan.
		return firstElement(elements(selection).toArray(), klass);
	}

	/**
	 * Get first element of given array, if any, that is an instance of given class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T firstElement(Object[] elements, Class<T> klass) {
		// A null array is treated like one with no match.
		if (elements == null)
			return null;
		for (Object obj : elements) {
			if (klass.isInstance(obj)) {
				return (T) obj;
			}
		}
		return null;
	}

	/**
	 * If the given selection already is a general-purpose {@link LeadStructuredSelection} then return its lead
	 * element, otherwise if it is a general-purpose {@link IStructuredSelection} then return the first element of it,
	 * otherwise if it is a {@link ITextSelection} then return its text, otherwise return the given selection. This
	 * method is useful to avoid heavyweight construction of a {@link LeadStructuredSelection} when only its lead
	 * element is of interest.
	 */
	public static Object leadElement(ISelection sel) {

		// Checked before the general structured case so a lead selection yields its lead rather
		// than its first element. A null sel returns null.
		if (sel instanceof LeadStructuredSelection) {
			return ((LeadStructuredSelection) sel).getLeadElement();
		}
		if (sel instanceof IStructuredSelection) {
			return ((IStructuredSelection) sel).getFirstElement();
		}
		if (sel instanceof ITextSelection) {
			return ((ITextSelection) sel).getText();
		}

		return sel;
	}

	public static void addPostSelectionChangedListener(ISelectionProvider selectionProvider,
			ISelectionChangedListener listener) {
		// Post-selection events come late for keyboard navigation. Providers without them fall
		// back to plain selection events.
		if (selectionProvider instanceof IPostSelectionProvider) {
			((IPostSelectionProvider) selectionProvider).addPostSelectionChangedListener(listener);
		} else {
			selectionProvider.addSelectionChangedListener(listener);
		}
	}

	public static void removePostSelectionChangedListener(ISelectionProvider selectionProvider,
			ISelectionChangedListener listener) {
		// Must pick the same branch as addPostSelectionChangedListener, or the listener is never
		// removed.
		if (selectionProvider instanceof IPostSelectionProvider) {
			((IPostSelectionProvider) selectionProvider).removePostSelectionChangedListener(listener);
		} else {
			selectionProvider.removeSelectionChangedListener(listener);
		}
	}

	public static ISelection getSelection (IWorkbenchPart part) {
		// Never returns null: any missing part, site, provider or selection gives
		// StructuredSelection.EMPTY.
		ISelection selection = StructuredSelection.EMPTY;

		if (part != null && part.getSite() != null && part.getSite().getSelectionProvider() != null
				&& part.getSite().getSelectionProvider().getSelection() != null) {
			selection = part.getSite().getSelectionProvider().getSelection();
		}
		return selection;
	}

	/**
	 * Convert given selection to a {@link LeadStructuredSelection} with elements of it to the extent possible that are
	 * instances of (disambiguation) promotable derivation sources.
	 *
	 * @param sel
	 *            the selection to convert
	 * @return the selection with elements of it that have implemented the promotion interface
	 */
	public static LeadStructuredSelection promoteToDerivableSources(ISelection sel) {
		return promoteToDerivableSources(SelectionUtilities.toLeadStructuredSelection(sel));
	}

	/**
	 * Return given selection with elements of it, if any, that are instances of (disambiguation) promotable derivation
	 * sources be promoted to such.
	 *
	 * @param sel
	 *            the selection to promote
	 * @return the derivation-promoted version of given selection
	 */
	public static LeadStructuredSelection promoteToDerivableSources(LeadStructuredSelection sel) {
		Object[] elements = sel.toArray();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof IPromoteToDerivableSource) {
				// Elements that cannot be promoted are left unchanged. The lead is promoted
				// separately in the same way.
				elements[i] = ((IPromoteToDerivableSource) elements[i]).tryPromoteToDerivableSource();
			}
		}
		Object leadElement = sel.getLeadElement();
		return new LeadStructuredSelection(elements,
				(leadElement instanceof IPromoteToDerivableSource)
				? ((IPromoteToDerivableSource) leadElement).tryPromoteToDerivableSource()
						: leadElement);
	}

	public static ISelection removeIf(ISelection selection, Predicate<Object> predicate) {

		// A null selection is returned as is. A non-structured selection has no elements, so it is
		// also returned unchanged.
		if (selection == null) {
			return selection;
		}

		List<Object> newElements = new ArrayList<>();

		boolean atLeastOneElementRemoved = false;
		// Built from elements(), so the result drops nulls and identical duplicates, while an
		// untouched selection is returned with them intact.
		for (Object element : SelectionUtilities.elements(selection)) {
			if (predicate.test(element)) {
				atLeastOneElementRemoved = true;
				continue;
			}
			newElements.add(element);
		}

		// Returning the original instance when nothing matched keeps identity checks by callers
		// cheap.
		if (!atLeastOneElementRemoved) {
			return selection;
		}

		if (selection instanceof LeadStructuredSelection) {
			return (newElements.isEmpty()) ? LeadStructuredSelection.EMPTY_SELECTION
					: new LeadStructuredSelection(newElements.toArray(new Object[newElements.size()]), newElements.get(0));
		}

		try {
			// rebuild a selection of the same type from the remaining elements
			Constructor<? extends ISelection> constructor = selection.getClass().getConstructor(List.class);
			return constructor.newInstance(newElements);
		} catch (Throwable e) {
			// A type without a List constructor, such as TreeSelection, gives a plain selection.
			log.severeNoDialog(e);
			return new StructuredSelection(newElements);
		}
	}
}
