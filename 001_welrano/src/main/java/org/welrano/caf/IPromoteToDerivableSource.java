package org.welrano.caf;

/**
 * A selection element that can stand for a derivable source.
 */
public interface IPromoteToDerivableSource {

	/**
	 * The promoted element, or this element when it cannot be promoted.
	 */
	Object tryPromoteToDerivableSource();
}
