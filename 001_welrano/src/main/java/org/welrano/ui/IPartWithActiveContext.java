package org.welrano.ui;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Extends IWorkbenchPart, so every implementation is itself a workbench part.
 */
public interface IPartWithActiveContext
      extends IWorkbenchPart {
  /**
   * Asks for context deactivation, probably because some other part has been activated.
   */
  void deactivateContext();

  /**
   * Tells that the corresponding {@link IWorkbenchPart} was activated and is now the active part.
   */
  void activateContext();
}
