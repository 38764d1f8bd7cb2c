package org.welrano.swt;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.osgi.framework.Bundle;
import org.welrano.util.TextUtilities;

/**
 * Images loaded from a plug-in's resources (under OSGi from the bundle, else from the class path),
 * rendered controls and file icons. The images are cached and owned here; callers never dispose them.
 * A missing resource gives JFace's missing image. UI thread only.
 */
public final class ImageRegistry {

	private static final Map<String, Image> IMAGES = new HashMap<>();
	private static final Map<ImageDescriptor, Image> DESCRIPTOR_IMAGES = new HashMap<>();
	private static final Set<Image> ALL = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
	private static final Map<String, ImageDescriptor> PROGRAM_DESCRIPTORS = new HashMap<>();

	private ImageRegistry() {}

	private static Image keep(Image image) {
		if (image != null)
			ALL.add(image);
		return image;
	}

	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path) {
		URL url = null;
		Bundle bundle = Platform.isRunning() ? Platform.getBundle(pluginId) : null;
		if (bundle != null)
			url = bundle.getEntry(path);
		if (url == null)
			url = ImageRegistry.class.getResource(path.startsWith("/") ? path : "/" + path);
		return url == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(url);
	}

	public static Image getPluginImage(String pluginId, String path) {
		return IMAGES.computeIfAbsent(pluginId + ":" + path,
				k -> keep(getPluginImageDescriptor(pluginId, path).createImage()));
	}

	/**
	 * The plug-in image scaled to the size.
	 */
	public static Image getPluginImage(String pluginId, String path, int width, int height) {
		Image image = getPluginImage(pluginId, path);
		return IMAGES.computeIfAbsent(pluginId + ":" + path + ":" + width + "x" + height,
				k -> keep(scaled(image.getImageData(), width, height)));
	}

	private static Image scaled(ImageData data, int width, int height) {
		return new Image(Display.getDefault(), data.scaledTo(width, height));
	}

	/**
	 * The descriptor's image, or null when it cannot be created.
	 */
	public static Image getImageDescriptorImage(ImageDescriptor descriptor) {
		try {
			return DESCRIPTOR_IMAGES.computeIfAbsent(descriptor, d -> keep(d.createImage(false)));
		} catch (RuntimeException e) {
			// a descriptor of no file
			return null;
		}
	}

	/**
	 * The descriptor's image scaled to the size, or null when it cannot be created.
	 */
	public static Image getImageDescriptorImage(ImageDescriptor descriptor, int width, int height) {
		Image image = getImageDescriptorImage(descriptor);
		return image == null ? null
				: IMAGES.computeIfAbsent(descriptor + ":" + width + "x" + height,
						k -> keep(scaled(image.getImageData(), width, height)));
	}

	public static Image getControlImage(Class<? extends Control> cls, int style, int width, int height) {
		return getControlImage(cls, style, width, height, null);
	}

	/**
	 * A snapshot of a native control of the class with the style and text, of that size. The
	 * SWT.SELECTED bit selects a button instead of being passed as style.
	 */
	public static Image getControlImage(Class<? extends Control> cls, int style, int width, int height, String text) {
		return IMAGES.computeIfAbsent(cls.getName() + ":" + style + ":" + width + "x" + height + ":" + text, k -> {
			Shell shell = new Shell(Display.getDefault(), SWT.NO_TRIM);
			try {
				Control control = cls.getConstructor(Composite.class, int.class).newInstance(shell, style & ~SWT.SELECTED);
				if (control instanceof Button) {
					((Button) control).setSelection((style & SWT.SELECTED) != 0);
					if (text != null)
						((Button) control).setText(text);
				}
				control.setBounds(0, 0, width, height);
				Image image = new Image(Display.getDefault(), width, height);
				GC gc = new GC(image);
				control.print(gc);
				gc.dispose();
				return keep(image);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(e);
			} finally {
				shell.dispose();
			}
		});
	}

	/**
	 * The icon of the file's type: the workbench's folder or editor icon, else the program's icon.
	 * Null when there is none.
	 */
	public static ImageDescriptor getFileImageDescriptor(File file) {
		if (PlatformUI.isWorkbenchRunning())
			return file.isDirectory()
					? PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER)
					: PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(file.getName());
		String extension = TextUtilities.getFileExtensionWithoutDot(file.getName());
		Program program = Program.findProgram(extension);
		ImageData data = program == null ? null : program.getImageData();
		return data == null ? null : PROGRAM_DESCRIPTORS.computeIfAbsent(extension,
				e -> ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null));
	}

	public static ImageDescriptor getFileImageDescriptor(IResource resource) {
		IWorkbenchAdapter adapter = resource.getAdapter(IWorkbenchAdapter.class);
		return adapter == null ? null : adapter.getImageDescriptor(resource);
	}

	public static Image getFileImage(File file) {
		ImageDescriptor d = getFileImageDescriptor(file);
		return d == null ? null : getImageDescriptorImage(d);
	}

	public static Image getFileImage(IResource resource) {
		ImageDescriptor d = getFileImageDescriptor(resource);
		return d == null ? null : getImageDescriptorImage(d);
	}

	/**
	 * True for an image that this registry handed out.
	 */
	public static boolean contains(Image image) {
		return ALL.contains(image);
	}
}
