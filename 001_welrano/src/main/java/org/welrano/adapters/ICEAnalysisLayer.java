/*
 * Deprecated marker interface with no members.
 */
package org.welrano.adapters;

@Deprecated
public interface ICEAnalysisLayer {

}
