package org.welrano.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.welrano.io.WorkspaceResources;
import org.welrano.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.part.FileEditorInput;

/**
 * A utility class for handling {@link EditorPart}s.
 */
public class EditorUtilities {
	/**
	 * Persistent property key holding the id of the editor used to open an {@link IFile}.
	 */
	public static final QualifiedName EDITOR_KEY = new QualifiedName("org.eclipse.ui.internal.registry.ResourceEditorRegistry", "EditorProperty");

	/**
	 * Returns the workspace resource associated with the specified
	 * editor input.
	 *
	 * @param input an editor input
	 * @return the corresponding workspace resource, or <code>null</code> if
	 *         there is none
	 */
	public static IResource getResource(IEditorInput input) {
		return ResourceUtil.getResource(input);
	}

	/**
	 * Returns the workspace {@link IFile} associated with the specified
	 * {@link EditorPart}.
	 * @param editor the {@link EditorPart}
	 * @return the corresponding workspace {@link IFile}, or {@code null} if there is none
	 */
	public static IFile getIFile(IEditorPart editor) {
		if (editor == null)
			return null;
		return getIFile(editor.getEditorInput());
	}

	/**
	 * Returns the workspace {@link IFile} associated with the specified
	 * {@link IEditorInput}.
	 *
	 * @param input
	 *            the {@link IEditorInput}
	 * @return the corresponding workspace {@link IFile}, or {@code null} if
	 *         there is none
	 */
	public static IFile getIFile(IEditorInput input) {
		IResource resource = getResource(input);
		// Folders, projects and inputs with no workspace resource all give null.
		if (resource instanceof IFile)
			return (IFile) resource;
		else
			return null;
	}

	/**
	 * Returns the {@link IPath} associated with the specified
	 * {@link IEditorInput}.
	 * 
	 * @param input an editor input
	 * @return the corresponding {@link IPath}, or {@code null} if there is none
	 */
	public static IPath getPath(IEditorInput input) {
		IResource resource = getResource(input);
		// Full path relative to the workspace root.
		return resource == null ? null : resource.getFullPath();
	}

	/**
	 * Returns the {@link IPath} associated with the specified
	 * {@link EditorPart}.
	 *
	 * @param editor
	 *            the {@link EditorPart}
	 * @return the corresponding {@link IPath}, or {@code null} if there is none
	 */
	public static IPath getPath(IEditorPart editor) {
		if (editor == null)
			return null;
		IResource resource = getResource(editor);
		return resource == null ? null : resource.getFullPath();
	}

	/**
	 * Returns the workspace resource associated with the specified
	 * {@link EditorPart}.
	 *
	 * @param editor
	 *            an {@link EditorPart}
	 * @return the corresponding workspace resource, or <code>null</code> if
	 *         there is none
	 */
	public static IResource getResource(IEditorPart editor) {
		if (editor == null)
			return null;
		return getResource(editor.getEditorInput());
	}

	/**
	 * Returns the default editor for the specified file.
	 * 
	 * @param file
	 *            the file to be opened
	 * @param consultContentType
	 *            if {@code true}, the default editor also considers the
	 *            {@link IContentType} of the {@link IFile}
	 * @return an {@link IEditorDescriptor} denoting the default Editor for the
	 *         {@link IFile}
	 */
	public static IEditorDescriptor getDefaultEditor(IFile file, boolean consultContentType) {
		// A per-file editor id, stored as a persistent property, wins when that editor is still
		// registered. A CoreException or an unknown id falls back to the registry's lookup by file
		// name and, optionally, by content type. The result may be null.
		IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
		try {
			String editorId = file.getPersistentProperty(EDITOR_KEY);
			if (editorId != null) {
				IEditorDescriptor defaultEditor = editorRegistry.findEditor(editorId);
				if (defaultEditor != null)
					return defaultEditor;
			}
		} catch (CoreException e) {
			// ignore it and use the default way to get the default editor
		}

		IContentType contentType = null;
		if (consultContentType)
			contentType = WorkspaceResources.getContentType(file);
		
		return editorRegistry.getDefaultEditor(file.getName(), contentType);
	}

	/**
	 * Open an {@link IEditorPart} on the specified {@link IWorkbenchPage} for
	 * the specified {@link IFile} according to the default editor.
	 * 
	 * @param page
	 *            the {@link IWorkbenchPage}
	 * @param file
	 *            the {@link IFile} to be opened
	 * @param activate
	 *            if {@code true} the {@link IEditorPart} is activated
	 * @param consultContentType
	 *            if {@code true}, the default editor also considers the
	 *            {@link IContentType} of the {@link IFile}
	 * @return the {@link IEditorPart} opened
	 * @throws PartInitException
	 */
	public static IEditorPart openEditor(IWorkbenchPage page, IFile file,
			boolean activate, boolean consultContentType)
			throws PartInitException {
		// A null page is rejected before any editor is resolved. getEditorDescriptor either
		// returns a descriptor or throws, so getId() below never sees null.
		if (page == null)
			throw new IllegalArgumentException();

		IEditorDescriptor defaultDescriptor = getEditorDescriptor(file, consultContentType);

		IEditorPart editor = page.openEditor(new FileEditorInput(file), defaultDescriptor.getId(), activate);

		return editor;
	}

	/**
	 * Returns the default editor descriptor for the specified file name.
	 * 
	 * @param fileName the name of the file
	 * @param consultContentType if {@code true}, the default editor also considers the
	 *            {@link IContentType}
	 * @return the {@link IEditorDescriptor}
	 */
	public static IEditorDescriptor getEditorDescriptor(String fileName, boolean consultContentType) throws PartInitException {
		// The content type is guessed from the file name alone, since no file contents are
		// available here.
		if (fileName == null) {
			throw new IllegalArgumentException();
		}
		IContentType contentType = null;
		if (consultContentType) {
			IContentTypeManager manager = Platform.getContentTypeManager();
			contentType = manager.findContentTypeFor(fileName);
		}
		IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
		IEditorDescriptor descriptor = editorRegistry.getDefaultEditor(fileName, contentType);
		return getEditorDescriptor(fileName, editorRegistry, descriptor);
	}

	/**
	 * Fallback order: the given descriptor, then the system in-place editor, then the system
	 * external editor, then the default text editor. If none of these exists, a PartInitException
	 * is thrown.
	 */
	private static IEditorDescriptor getEditorDescriptor(String fileName, IEditorRegistry editorRegistry,
			IEditorDescriptor editorDescr) throws PartInitException {
		if (editorDescr != null) {
			return editorDescr;
		}

		if (editorRegistry.isSystemInPlaceEditorAvailable(fileName)) {
			editorDescr = editorRegistry.findEditor(IEditorRegistry.SYSTEM_INPLACE_EDITOR_ID);
		}
		if (editorDescr == null && editorRegistry.isSystemExternalEditorAvailable(fileName)) {
			editorDescr = editorRegistry.findEditor(IEditorRegistry.SYSTEM_EXTERNAL_EDITOR_ID);
		}
		if (editorDescr == null) {
			editorDescr = editorRegistry.findEditor("org.eclipse.ui.DefaultTextEditor");
		}
		if (editorDescr == null) {
			throw new PartInitException("No rditro found for " + fileName); //$NON-NLS-1$
		}
		return editorDescr;
	}

	/**
	 * Returns the default editor descriptor for the specified file.
	 * 
	 * @param file
	 *            the file to be opened
	 * @param consultContentType
	 *            if {@code true}, the default editor also considers the
	 *            {@link IContentType} of the {@link IFile}
	 * @return the {@link IEditorDescriptor}
	 */
	public static IEditorDescriptor getEditorDescriptor(IFile file, boolean consultContentType) throws PartInitException {
		// Unlike the name-only overload, this honours the per-file editor property and the content
		// type of the actual file.
		if (file == null) {
			throw new IllegalArgumentException();
		}

		// check if platform knows how to open this file
		String name = file.getName();
		IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
		IEditorDescriptor recommendedEditor = getDefaultEditor(file, consultContentType);
		return getEditorDescriptor(name, editorRegistry, recommendedEditor);
	}

	/**
	 * Open an {@link IEditorPart} on the specified {@link IWorkbenchPage} for
	 * the specified {@link IFile} according to the default editor.
	 *
	 * @param page
	 *            the {@link IWorkbenchPage}
	 * @param file
	 *            the {@link IFile} to be opened
	 * @param activate
	 *            if {@code true} the {@link IEditorPart} is activated
	 * @return the {@link IEditorPart} opened
	 * @throws PartInitException
	 */
	public static IEditorPart openEditor(IWorkbenchPage page, IFile file,
			boolean activate) throws PartInitException {
		// Consults the content type by default.
		return openEditor(page, file, activate, true);
	}

	/**
	 * Closes {@link EditorPart} in the currently active page.
	 *
	 * @param editorPart
	 * @param save
	 *            if {@code true} the {@link EditorPart} is saved before closing
	 *            the editor
	 * @return {@code true} if the editor was closed.
	 */
	public static boolean closeEditor(IEditorPart editorPart, boolean save) {
		// Closes the editor through the active page of its own window. Returns the page's result,
		// which is false when the close does not happen.
		return editorPart.getSite().getWorkbenchWindow().getActivePage()
				.closeEditor(editorPart, save);
	}

	/**
	 * Retrieves the editor parts for the given resource.
	 * 
	 * @param resource
	 * @param type the type of the editor part
	 * @param restore whether to restore editors if needed
	 */
	public static <T extends IEditorPart> Collection<T> getEditorsWithInput(IResource resource, Class<T> type, boolean restore) {
		// Only editors whose input maps to an IFile equal to the resource are returned, filtered
		// by the runtime class of the part. With restore false, editors that are not restored are
		// skipped. Any Throwable for one editor skips only that editor, so a null resource yields
		// an empty collection.
		List<T> editors = new ArrayList<T>();
		for (IEditorReference ref : WorkbenchUtilities.getAllEditors()) {
			try {
				IResource editorResource = EditorUtilities.getIFile(ref.getEditorInput());
				if (resource.equals(editorResource)) {
					IWorkbenchPart workbenchPart = ref.getPart(restore);
					if (workbenchPart != null) {
						if (type.isAssignableFrom(workbenchPart.getClass())) {
							@SuppressWarnings("unchecked")
							T editorPart = (T) workbenchPart;
							editors.add(editorPart);
						}
					}
				}
			} catch (Throwable e) {
				// ignore
			}
		}
		return editors;
	}
}
