package org.welrano.io;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.welrano.rcp.Activator;
import org.welrano.threads.Exec;

/**
 * A thin layer over the workspace.
 */
public final class WorkspaceResources {

	private static final QualifiedName TAGS = new QualifiedName(Activator.ID, "tags");

	private WorkspaceResources() {}

	/**
	 * The workspace root, or null when no workspace is available.
	 */
	public static IWorkspaceRoot getWorkspaceRoot() {
		try {
			return ResourcesPlugin.getWorkspace().getRoot();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The length of the local file, 0 when there is none.
	 */
	public static long getSize(IResource resource) {
		File file = toFile(resource);
		return file == null ? 0 : file.length();
	}

	/**
	 * A digest of the file's content, or null when it cannot be read.
	 */
	public static byte[] getHash(IFile file) {
		try (InputStream in = file.getContents(true)) {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				md.update(buffer, 0, n);
			return md.digest();
		} catch (Throwable t) {
			return null;
		}
	}

	public static boolean isContentChange(int deltaFlags) {
		return (deltaFlags & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0;
	}

	/**
	 * Refreshes the resource and everything below it from the file system: now for SYNC, in a job for
	 * ASYNC.
	 */
	public static void refresh(IResource resource, Exec exec) throws CoreException {
		if (exec == Exec.SYNC) {
			resource.refreshLocal(IResource.DEPTH_INFINITE, null);
			return;
		}
		new WorkspaceJob("Refresh " + resource.getFullPath()) {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				resource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/**
	 * The local file, or null when there is none.
	 */
	public static File toFile(IResource resource) {
		IPath location = resource == null ? null : resource.getLocation();
		return location == null ? null : location.toFile();
	}

	private static IPath toPath(String path) {
		if (path == null || !Path.ROOT.isValidPath(path))
			return null;
		IPath p = new Path(path).makeAbsolute();
		return p.segmentCount() == 0 ? null : p;
	}

	/**
	 * The file of the workspace path; with mustExist null when it does not exist. Null for an invalid
	 * path.
	 */
	public static IFile toIFile(String path, boolean mustExist) {
		IPath p = toPath(path);
		if (p == null || p.segmentCount() < 2)
			return null;
		IFile file = getWorkspaceRoot().getFile(p);
		return mustExist && !file.exists() ? null : file;
	}

	public static IFile[] toIFile(File file) {
		return getWorkspaceRoot().findFilesForLocationURI(file.toURI());
	}

	/**
	 * The container of the workspace path (the root for "/"); with mustExist null when it does not
	 * exist. Null for an invalid path.
	 */
	public static IContainer toIContainer(String path, boolean mustExist) {
		if ("/".equals(path))
			return getWorkspaceRoot();
		IPath p = toPath(path);
		if (p == null)
			return null;
		IContainer c = p.segmentCount() == 1 ? getWorkspaceRoot().getProject(p.segment(0)) : getWorkspaceRoot().getFolder(p);
		return mustExist && !c.exists() ? null : c;
	}

	public static IContainer[] toIContainer(File file) {
		return getWorkspaceRoot().findContainersForLocationURI(file.toURI());
	}

	/**
	 * The existing resource of the workspace path, or with mustExist false a file handle for a missing
	 * one; null for an invalid path.
	 */
	public static IResource toIResource(String path, boolean mustExist) {
		IPath p = toPath(path);
		if (p == null)
			return null;
		IResource r = getWorkspaceRoot().findMember(p);
		if (r != null || mustExist)
			return r;
		return toIFile(path, false);
	}

	public static IResource[] members(IContainer container) throws CoreException {
		return container.members();
	}

	public static QualifiedName getQualifiedName(String qualifier, String localName) {
		return new QualifiedName(qualifier, localName);
	}

	/**
	 * The content type of the file, or null.
	 */
	public static IContentType getContentType(IFile file) {
		try {
			IContentDescription d = file.getContentDescription();
			return d == null ? null : d.getContentType();
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * The tags of the resource (its persistent property "tags"), or null.
	 */
	public static Object getTags(IResource resource) {
		try {
			return resource.getPersistentProperty(TAGS);
		} catch (CoreException e) {
			return null;
		}
	}
}
