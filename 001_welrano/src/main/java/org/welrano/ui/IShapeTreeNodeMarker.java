package org.welrano.ui;

/**
 * Marks a tree node as a <i>ShapeTreeNode</i>.
 */
public interface IShapeTreeNodeMarker {
}
