package org.welrano.ui;

import java.io.IOException;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Elements are of type T, whose class getElementType reports. getRoot returns a plain Object even
 * so. Tree navigation comes from the ITreeContentProvider methods.
 */
public interface IFSAdapter<T> extends ITreeContentProvider {

	/**
	 * Get the root element of the file system. This must be a directory existing in the filesystem.
	 */
	Object getRoot();

	T getDefaultSelection();

	boolean isFile(T element);

	boolean isDirectory(T element);

	T getParentDirectory(T child);

	String getName(T resource);

	T newFile(T parent, String childname);

	T newFile(String absolutePath);

	boolean exists(T absloutePath);

	String getAbsolutePath(T resource_or_file);

	String getDisplayName(T resource_or_file);

	long length(T getFile);

	String getTypeDescription(T file);

	long lastModified(T selected);

	/**
	 * Listing may fail with IOException, which callers must handle; other queries declare no
	 * checked exceptions.
	 */
	T[] getFiles(T absolutePath) throws IOException;

	ImageDescriptor getImageDescriptor(T file);

	Image getImage(T file);

	void refresh(T selected);

	boolean isBusy();

	Class<T> getElementType();

	String getSeparator();

	/**
	 * Adds items to the file browsers context menu. 
	 * It's assumed that the implementing method maintains the {@link Image}s used in menu items,
	 * so disposing them is not a problem.
	 */
	void fillContextMenu(IMenuManager manager, IStructuredSelection selection);

}
