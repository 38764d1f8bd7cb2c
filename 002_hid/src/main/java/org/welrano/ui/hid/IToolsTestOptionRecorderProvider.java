/*
 * Supplies a recorder, or empty when none is active.
 */
package org.welrano.ui.hid;

import java.util.Optional;

public interface IToolsTestOptionRecorderProvider
{
	Optional<IToolsTestOptionRecorder> getToolsTestOptionRecorder();
}
