/*
 * Exposes one string key, read through a single getter.
 */
package org.welrano.ui;

public interface ISharedSelectionPart {

    String getSharedSelectionKey();

}
