/*
 * A single callback that fills a supplied SWT Composite with its contents.
 */
package org.welrano.ui;

import org.eclipse.swt.widgets.Composite;

public interface ICompositeExtension {

  void createContents(Composite composite);

}
