/*
 * Lets callers configure a text control bound to one key of an adaptable object.
 */
package org.welrano.adapters;

import org.welrano.caf.IAdaptableObject;
import org.eclipse.swt.widgets.Text;

public interface IControlCallback {

	void configure(IAdaptableObject aobj, String key, Text text);

}
