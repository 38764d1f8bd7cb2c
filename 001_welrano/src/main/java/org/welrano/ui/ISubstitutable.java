package org.welrano.ui;

import java.util.Collection;

/**
 * The count comes cheaply and unfiltered. Collecting appends into a caller-supplied collection and
 * can yield fewer or different objects.
 */
public interface ISubstitutable {

    /**
     * This method should return the number of objects that will be considered to fill into
     * substituted texts.
     * <p>
     * This count is not necessarily equal to the number of objects collected by {@link #getSubstitutedObjects(Collection)},
     * as it will not be influenced by filtering and maximum count restrictions (which also makes it considerably cheaper to
     * invoke).
     */
    int getSubstitutedObjectCount();

    /**
     * Collects the actual objects that will be considered to fill into
     * substituted texts.
     * <p>
     * Those can be different from the original selected objects.
     *
     * @param substitutedObjects to add more objects to (caller decides type, so we can use <tt>Object.class</tt>)
     */
    void getSubstitutedObjects(Collection<Object> substitutedObjects);
}
