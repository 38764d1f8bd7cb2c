/*
 * Contract for a camera that drivers steer by adding tracking, rotation, zoom and look-around
 * amounts, then firing the camera. The manager hands out the current implementation, and it fires
 * the camera when its auto-release timer runs out. The contract also covers free navigation in one
 * of three modes, each with a label from two translation sources. A no-op DUMMY stands in when no
 * real target is set.
 */
package org.welrano.ui.hid;

import java.util.EnumSet;

import org.welrano.caf.I18Ncaf;
import org.welrano.math.Vector3Df;

public interface ITargetCameraNavigation
{
	public enum NavigationMode
	{
		CAMERA(I18N.CAMERA),OBJECT(I18N.OBJECT),HELICOPTER(I18N.HELICOPTER);
		
		private String label,llabel;

		/**
		 * label comes from I18Ncaf.value and is what toString returns. llabel comes from this
		 * plug-in's own bundle through I18N.value, falling back to flagged text.
		 */
		private NavigationMode(I18N label) {
			this.label= I18Ncaf.value(label);
			this.llabel= label.value();
		}

		@Override
		public String toString() {
			return this.label;
		}

		public String toLocalizedString() {
			return this.llabel;
		}

	}

	/**
	 * Ready-made mode sets for getAllowedNavigationModes; ALL_MODES holds all three modes.
	 */
	public static EnumSet<NavigationMode> ALL_MODES= EnumSet.allOf(NavigationMode.class);
	public static EnumSet<NavigationMode> CAMERA= EnumSet.of(NavigationMode.CAMERA);
	public static EnumSet<NavigationMode> OBJECT= EnumSet.of(NavigationMode.OBJECT);
	public static EnumSet<NavigationMode> HELICOPTER= EnumSet.of(NavigationMode.HELICOPTER);

	void addToTracking(float dx, float dy,boolean repeat);
	void addToRotation(float dx, float dy,boolean repeat);
	void addToZoom(float factor, Vector3Df focusWorld, boolean changeFov, boolean repeat);
	void addToLookaround(float dx, float dy, boolean repeat);
	void fireCam(boolean repeat);
	void navigate(NavigationMode mode, float forward, float right, float up, float pitch, float yaw, float roll, boolean stepping);
	EnumSet<NavigationMode> getAllowedNavigationModes();

	/**
	 * Ignores all input and allows every mode. HIDTargetManager uses it as the target before one
	 * is set and after a reset.
	 */
	public static ITargetCameraNavigation DUMMY= new ITargetCameraNavigation() {
		public void addToTracking(final float dx, final float dy,boolean repeat) {}
		public void addToRotation(final float dx, final float dy,boolean repeat) {}
		public void addToZoom(final float factor, final Vector3Df focusWorld, boolean changeFov, boolean repeat) {}
		public void addToLookaround(final float dx, final float dy, boolean repeat) {}
		public void fireCam(final boolean repeat) {}
		public void navigate(NavigationMode mode, float forward, float right, float up, float pitch, float yaw, float roll, boolean stepping) {}
		public EnumSet<NavigationMode> getAllowedNavigationModes() { return ALL_MODES; }
	};
}
