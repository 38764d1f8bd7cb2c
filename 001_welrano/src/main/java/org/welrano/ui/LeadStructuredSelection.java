/*
 * Extends StructuredSelection with an optional lead element that, under assertions, must be one of
 * the selected elements. Equality also compares the lead. toList thins out selections of more than
 * 1000 elements when called directly from two workbench methods. It returns at most four elements
 * per concrete class, which bounds the work those callers do per selection.
 */
package org.welrano.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welrano.collections.IdentityHashMap;
import org.welrano.collections.IdentityHashSet;
import org.eclipse.jface.viewers.StructuredSelection;

public final class LeadStructuredSelection extends StructuredSelection {

    private Object leadElement;

    public static final LeadStructuredSelection EMPTY_SELECTION = new LeadStructuredSelection();

    public LeadStructuredSelection() {

    }

    public LeadStructuredSelection(Object[] elements) {
        super(elements);
    }

    public LeadStructuredSelection(Object[] elements, Object leadElement) {
        super(elements);
        this.leadElement = leadElement;
        assert(invariant());
    }

    public LeadStructuredSelection(Collection<?> elements) {
        this(elements.toArray());
    }

    public LeadStructuredSelection(Collection<?> elements, Object leadElement) {
        this(elements.toArray(), leadElement);
    }

    /**
     * Elements are compared by identity, not equals. Because toSet is the direct caller of toList
     * here, the stack check does not match and the full list is used.
     */
    public Set<Object> toSet() {
        return new IdentityHashSet<Object>(toList());
    }

    public Object getLeadElement() {
        return leadElement;
    }

    public boolean hasLeadElement() {
        return leadElement != null;
    }

    private static boolean simplify(StackTraceElement elm, String className, String methodName) {
        return methodName.equals(elm.getMethodName()) && className.equals(elm.getClassName());
    }

    private static final int NUM_SAMPLES = 4;
    
    /**
     * Keeps the last NUM_SAMPLES elements added, in a ring. After six adds, slots 0 to 3 hold the
     * fifth, sixth, third and fourth elements, and appendToList emits them from slot 3 down to
     * slot 0.
     */
    static class SelectionSample {
        Object[] samples = new Object[NUM_SAMPLES];
        int sampleCount;

        public void add(Object sample) {
            samples[sampleCount % NUM_SAMPLES] = sample;
            sampleCount++;
        }

        public void appendToList(Collection<Object> result) {
            int n = Math.min(NUM_SAMPLES, sampleCount);
            while (--n >= 0)
                result.add(samples[n]);
        }
    }


    @Override
    public List<?> toList() {
        List<?> list = super.toList();
        if (list.size() > 1000) {
            // Only thin out large selections for these known workbench callers
            StackTraceElement elm = Thread.currentThread().getStackTrace()[2];
            // Index 0 of the stack trace is getStackTrace and index 1 is this method, so index 2
            // is the method that called toList.
            if (simplify(elm, "org.eclipse.ui.internal.ObjectActionContributorManager", "contributeObjectActions")
                    || simplify(elm, "org.eclipse.ui.internal.services.ExpressionAuthority", "getCurrentState")) {

                // Replace selection by a list with only a few items per element class:
                Map<Class<?>, SelectionSample> samples = new IdentityHashMap<Class<?>, SelectionSample>();
                // Null elements are skipped. Grouping uses the exact runtime class, so subclasses
                // form their own groups.
                for (Object element : list) {
                    if (element != null) {
                        Class<?> adapterType = element.getClass();
                        SelectionSample sample = samples.get(adapterType);
                        if (sample == null) {
                            sample = new SelectionSample();
                            samples.put(adapterType, sample);
                        }
                        sample.add(element);
                    }
                }
                List<Object> result = new ArrayList<Object>(samples.size() * NUM_SAMPLES);
                for (SelectionSample v : samples.values())
                    v.appendToList(result);
                return result;
            }
        }
        return list;
    }

    @Override
    public boolean equals(Object obj) {                
        // The lead is compared with equals. Two selections with the same elements but different
        // leads, or one with a lead and one without, are unequal.
        if(!super.equals(obj))
            return false;
        if (!(obj instanceof LeadStructuredSelection))
            return false;
        
        if (this.hasLeadElement() != ((LeadStructuredSelection)obj).hasLeadElement())
            return false;
        
        if (this.hasLeadElement()) {
            if (!this.getLeadElement().equals(((LeadStructuredSelection)obj).getLeadElement()))
                return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the element-based hash. This stays consistent with equals, because equal
        // selections must already be equal in the superclass.
        return super.hashCode();
    }
    
    /**
     * Runs only through assert, so it is checked only when assertions are enabled.
     */
    private boolean invariant() {
        if (leadElement == null)
            return true;
        if (toList().contains(leadElement))
            return true;
        return false;
    }
}
