/*
 * Supplies the parts the workbench tests drive: a command handler and an import wizard that count
 * their runs in static fields, a text-model file editor, an editor-following view, a PNG preview
 * generator, and HID drivers that log their calls. Helper methods create workspace files and PNGs
 * in project "p" and locate files in the ui plug-in's state location. The counters and logs only
 * ever grow here, so tests compare against values read earlier rather than expecting zero.
 */
package org.welrano.wbtests;

import java.io.ByteArrayInputStream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.welrano.script.IScriptableImportWizard;

/**
 * The host application's parts that the jobs under test call: a command handler, a scriptable import
 * wizard, and workspace files.
 */
public class Host {

	/**
	 * Static counters, incremented by CountHandler and ImportWizard on each run.
	 */
	public static int commands;
	public static int imports;

	public static class CountHandler extends AbstractHandler {
		@Override
		public Object execute(ExecutionEvent event) {
			// Returns the new count as the command's result.
			return ++commands;
		}
	}

	/** Imports "*.imp" files; one page. */
	public static class ImportWizard extends Wizard implements IScriptableImportWizard {
		@Override
		public void init(IWorkbench workbench, IStructuredSelection selection) {}

		@Override
		public void addPages() {
			addPage(new WizardPage("page") {
				@Override
				public void createControl(Composite parent) {
					setControl(new Label(parent, SWT.NONE));
				}
			});
		}

		@Override
		public boolean performFinish() {
			imports++;
			return true;
		}

		/**
		 * A case-sensitive suffix check: "a.IMP" is not handled.
		 */
		@Override
		public boolean canHandle(String resource) {
			return resource.endsWith(".imp");
		}

		@Override
		public int getMerit() {
			return 1;
		}
	}

	/** A file editor over a text model; counts its loads. */
	public static class ModelEditor extends org.welrano.editors.AbstractFileEditorRW {
		public String model;
		public int loads;

		/**
		 * Reads the whole file as a platform-default string, counts each successful read in loads,
		 * and wraps a CoreException in an IOException.
		 */
		@Override
		public void deserializeModel(IFile file, org.eclipse.core.runtime.IProgressMonitor monitor) throws java.io.IOException {
			try (java.io.InputStream in = file.getContents(true)) {
				model = new String(in.readAllBytes());
				loads++;
			} catch (CoreException e) {
				throw new java.io.IOException(e);
			}
		}

		@Override
		protected java.io.InputStream serializeModel() {
			// Uses the same default charset as the read, so a saved model reads back unchanged.
			return new ByteArrayInputStream(model.getBytes());
		}

		@Override
		public void createPartControl(Composite parent) {
			super.createPartControl(parent);
			// String.valueOf shows "null" when no model was read, as with a file outside the
			// workspace.
			new Label(parent, SWT.NONE).setText(String.valueOf(model));
		}

		@Override
		public void setFocus() {}
	}

	/** A view that follows the model editors; records the parts it is given. */
	public static class Follower extends org.welrano.editors.EditorAssociatedView {
		public final java.util.List<Object> parts = new java.util.ArrayList<>();

		public Follower() {
			// Follows the editors that use this id, the same one EditorsTest opens.
			super("org.welrano.wbtests.editor");
		}

		@Override
		protected void createPartControlInternal(Composite parent) {
			new Label(parent, SWT.NONE);
		}

		@Override
		protected void setActivePart(org.eclipse.ui.IWorkbenchPart part) {
			parts.add(part);
		}

		@Override
		public void setFocus() {}
	}

	/** Previews PNG files: the image itself, scaled into the strip; stores its size. */
	public static class PngPreview extends org.welrano.preview.AbstractPreviewGenerator {
		public PngPreview() {
			// Declares the two property names that preview stores for each file.
			super("Width", "Height");
		}

		@Override
		public org.eclipse.swt.graphics.Image preview(IFile file, int width, int height) {
			// The image is decoded from the file's local file-system location.
			org.eclipse.swt.graphics.ImageData data = new org.eclipse.swt.graphics.ImageData(file.getLocation().toOSString());
			try {
				putProperty(file, "Width", data.width);
				putProperty(file, "Height", data.height);
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
			// scaledTo(height, height) gives a square of height pixels on each side whatever the
			// aspect; a 40x20 image previewed at height 16 becomes 16x16.
			return new org.eclipse.swt.graphics.Image(org.eclipse.swt.widgets.Display.getCurrent(), data.scaledTo(height, height));
		}

		@Override
		public String[] getContentTypes() {
			return new String[] { "image/png" };
		}
	}

	/** A PNG file of that size in the test project. */
	public static IFile png(String path, int width, int height, boolean transparent) throws CoreException {
		// A 24-bit direct palette with separate red, green and blue masks.
		org.eclipse.swt.graphics.ImageData data = new org.eclipse.swt.graphics.ImageData(width, height, 24, new org.eclipse.swt.graphics.PaletteData(0xff0000, 0xff00, 0xff));
		// One zero alpha byte per pixel, so every pixel is fully transparent.
		if (transparent)
			data.alphaData = new byte[width * height];
		org.eclipse.swt.graphics.ImageLoader loader = new org.eclipse.swt.graphics.ImageLoader();
		loader.data = new org.eclipse.swt.graphics.ImageData[] { data };
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		loader.save(out, SWT.IMAGE_PNG);
		// The file is made empty if missing and then its contents are replaced, so an existing
		// file is overwritten with the PNG too.
		IFile file = file(path, "");
		file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, null);
		return file;
	}

	/** A driver that records the controls and grabbers it is given. */
	public static class PlainDriver implements org.welrano.ui.hid.IHIDDriver {
		public final java.util.List<String> calls = new java.util.ArrayList<>();

		@Override
		public void registerControl(org.eclipse.swt.widgets.Control control, boolean tool) {
			calls.add("register " + tool);
		}

		@Override
		public void unregisterControl(org.eclipse.swt.widgets.Control control) {
			calls.add("unregister");
		}
	}

	public static class MouseDriver extends PlainDriver implements org.welrano.ui.hid.IMouseDriver {
		@Override
		public void addEventGrabber(org.welrano.ui.hid.IEventGrabber grabber) {
			calls.add("grab");
		}

		@Override
		public void removeEventGrabber(org.welrano.ui.hid.IEventGrabber grabber) {
			calls.add("release");
		}
	}

	/** A file in the ui plug-in's state location. */
	public static java.nio.file.Path stateFile(String name) {
		// normalize collapses ".." segments, such as the ones EditorsTest passes.
		return org.welrano.ui.Activator.getDefault().getStateLocation().append(name).toFile().toPath().normalize();
	}

	/** The file in the test project, created with the content when missing. */
	public static IFile file(String path, String content) throws CoreException {
		// The project is created and opened on first use.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
		if (!project.exists())
			project.create(null);
		if (!project.isOpen())
			project.open(null);
		IFile file = project.getFile(path);
		// Creates missing parent folders from the outermost inward: for "a/b/c.foo", segmentCount
		// is 3, so i = 2 gives "a" and i = 1 gives "a/b".
		for (int i = file.getProjectRelativePath().segmentCount() - 1; i > 0; i--) {
			org.eclipse.core.resources.IFolder folder = project.getFolder(file.getProjectRelativePath().uptoSegment(file.getProjectRelativePath().segmentCount() - i));
			if (!folder.exists())
				folder.create(true, true, null);
		}
		// An existing file keeps its content; the content argument is used only on creation.
		if (!file.exists())
			file.create(new ByteArrayInputStream(content.getBytes()), true, null);
		return file;
	}
}
