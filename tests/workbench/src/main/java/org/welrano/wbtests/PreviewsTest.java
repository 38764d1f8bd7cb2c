/*
 * Checks how the workbench builds, stores and shows previews of workspace files. Each factory call
 * goes through Runner.ui, so it runs on the display thread. The factory first answers with the
 * hourglass image from the plugin registry. Once the preview is built, the image is written to a
 * hidden ".prvw" folder beside the file, and its state is kept in a persistent property. The
 * helper generated polls until that placeholder is replaced. The tests then check loaders that
 * follow a file as it changes or is deleted, the fallback icons, the generator registry and
 * attributes, workspace clean-up, the refresh action and the splash progress bar.
 */
package org.welrano.wbtests;

import static org.junit.Assert.*;
import static org.welrano.wbtests.Runner.ui;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.welrano.preview.AbstractPreviewGenerator;
import org.welrano.preview.DeferredLoader;
import org.welrano.preview.PreviewFactory;
import org.welrano.preview.PreviewGeneratorRegistry;
import org.welrano.preview.ResourceAttributeAdapter;
import org.welrano.splash.SplashHandler;
import org.welrano.swt.ImageRegistry;
import org.welrano.ui.Activator;
import org.welrano.ui.actions.RefreshPreviewsAction;

/**
 * Previews generated, cached and shown, generator registry, attributes and clean-up, the
 * splash handler; the RefreshPreviewsAction.
 */
public class PreviewsTest {

	/**
	 * Persistent property read back as "OK" after generation; one test writes an unknown value
	 * into it to push the factory down its regeneration path.
	 */
	static final QualifiedName STATE = new QualifiedName(Activator.ID, "preview");

	static Image preview(IFile file) throws Exception {
		// Returns whatever the factory holds right now, which right after a file is created is
		// still the hourglass placeholder.
		return ui(() -> PreviewFactory.getDefault().getPreview(file));
	}

	/** The preview once generated, waiting for the factory's timer. */
	static Image generated(IFile file) throws Exception {
		// Gives generation at most 30 seconds; on timeout the hourglass is returned, so callers
		// fail on their next assertion instead of hanging.
		long end = System.currentTimeMillis() + 30000;
		Image image = preview(file);
		// Keeps polling only while the image is the hourglass registry image, so any other
		// registry icon (such as no_classifier) or a generated image ends the loop at once.
		while (ImageRegistry.contains(image) && image == registry("/icons/hourglass.gif") && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			image = preview(file);
		}
		return image;
	}

	/**
	 * The assertSame checks in these tests depend on this returning one shared Image per path.
	 */
	static Image registry(String path) {
		return ImageRegistry.getPluginImage(Activator.ID, path);
	}

	static File previewFile(IFile file, String ext) {
		// For a file at /p/prev/a.png and ext ".png" this gives <folder on disk>/.prvw/a.png.png,
		// because the extension is appended to the full file name.
		return new File(file.getParent().getLocation().toFile(), ".prvw/" + file.getName() + ext);
	}

	@Test
	public void previewIsGeneratedStoredAndShown() throws Exception {
		IFile png = Host.png("prev/a.png", 40, 20, false);
		// Asked straight after creation, the factory has nothing stored yet and hands out the
		// placeholder.
		assertSame(registry("/icons/hourglass.gif"), preview(png));
		Image image = generated(png);
		// A generated preview is a new image, not one of the registry's icons.
		assertFalse(ImageRegistry.contains(image));
		assertEquals("OK", png.getPersistentProperty(STATE));
		// The generator records the image width as the attribute, so the 40-pixel-wide file reads
		// back as "40".
		assertEquals("40", AbstractPreviewGenerator.getProperty(png, "Width"));
		assertStoredAsNamed(png);

		// The shell is never opened, so the label's image can only come from the loader.
		Label label = ui(() -> new Label(new Shell(), 0));
		ui(() -> new DeferredLoader(label, png));
		long end = System.currentTimeMillis() + 15000;
		// Every widget read goes through ui because SWT allows widget access only on the display
		// thread.
		while (ui(label::getImage) == null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		// The loader must show the very instance the factory cached, not a copy.
		assertSame(image, ui(label::getImage));

		// a button laid out before its preview grows to the whole preview
		IFile other = Host.png("prev/b.png", 20, 40, false);
		// Builds b.png's preview first, so the loader created below has a finished image to apply.
		generated(other);
		Button button = ui(() -> {
			Shell shell = new Shell();
			shell.setSize(400, 300);
			Composite parent = new Composite(shell, 0);
			parent.setLayout(new GridLayout());
			Button b = new Button(parent, 0);
			// The button is sized and laid out while it is still empty, so it can only grow if the
			// loader lays the parent out again.
			parent.setSize(shell.getClientArea().width, shell.getClientArea().height);
			parent.layout();
			new DeferredLoader(b, other);
			return b;
		});
		end = System.currentTimeMillis() + 15000;
		while (ui(button::getImage) == null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		Rectangle previewBounds = ui(() -> button.getImage().getBounds());
		// The button is compared with its image's own bounds, since how the preview is scaled is
		// not fixed here.
		assertTrue(ui(button::getSize).y >= previewBounds.height);

		// a changed file: the new preview, never the disposed old one
		Host.png("prev/a.png", 30, 30, false);
		end = System.currentTimeMillis() + 30000;
		// Waits while the label still shows the old instance or a registry placeholder used during
		// regeneration.
		while ((ui(label::getImage) == image || ImageRegistry.contains(ui(label::getImage))) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertNotSame(image, ui(label::getImage));
		// The replacement must be a live generated image, so the loader never keeps a reference to
		// the disposed one.
		assertFalse(ui(() -> label.getImage().isDisposed() || ImageRegistry.contains(label.getImage())));

		// a deleted file blanks its own loader only
		png.delete(true, null);
		end = System.currentTimeMillis() + 15000;
		// Polls until the deleted file's loader clears its label.
		while (ui(label::getImage) != null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertNull(ui(label::getImage));
		// The button follows b.png, so deleting a.png must leave its image in place.
		assertNotNull(ui(button::getImage));
	}

	/** The stored preview's encoding matches its extension. */
	static void assertStoredAsNamed(IFile file) throws Exception {
		// The same preview may be stored under either extension, so both candidate paths are
		// built.
		File png = previewFile(file, ".png"), jpg = previewFile(file, ".jpg");
		// Exactly one of the two may exist; != on the two booleans acts as exclusive or.
		assertTrue(png.exists() != jpg.exists());
		byte[] head = Files.readAllBytes((png.exists() ? png : jpg).toPath());
		// Only the first byte is compared, and the expected value is chosen by which file was
		// found.
		assertEquals(png.exists() ? (byte) 0x89 : (byte) 0xff, head[0]);
	}

	@Test
	public void transparentPreviewIsStoredAsPng() throws Exception {
		// With true as the last argument, the stored preview is expected as .png specifically, not
		// .jpg.
		IFile png = Host.png("prev/t.png", 30, 30, true);
		generated(png);
		assertTrue(previewFile(png, ".png").exists());
		assertStoredAsNamed(png);
	}

	@Test
	public void unhandledAndUndecodableFiles() throws Exception {
		IFile other = Host.file("prev/x.zzz", "z");
		// An extension with no generator gives the no_classifier icon, which ends generated's
		// polling loop at once.
		assertSame(registry("/icons/no_classifier.gif"), generated(other));
		// A null file gets the fail icon and no exception.
		assertSame(registry("/icons/fail.gif"), preview(null));
		IFile broken = Host.png("prev/broken.png", 10, 10, false);
		File bad = previewFile(broken, ".png");
		// Puts an unreadable stored preview and an unknown state value in place before the factory
		// is asked.
		bad.getParentFile().mkdirs();
		Files.writeString(bad.toPath(), "not an image");
		broken.setPersistentProperty(STATE, "garbage");
		// The bad cache is not shown; the factory goes back to the placeholder to regenerate.
		assertSame(registry("/icons/hourglass.gif"), preview(broken));
		// The unreadable file is already gone when getPreview returns, so its removal happens
		// inside that call.
		assertFalse(bad.exists());
	}

	@Test
	public void registryAttributesAndCleanup() throws Exception {
		assertTrue(PreviewGeneratorRegistry.getDefault().getGenerator("png") instanceof Host.PngPreview);
		assertNull(PreviewGeneratorRegistry.getDefault().getGenerator("zzz"));
		// True as soon as any one extension has a generator; "png" does here even though "zzz"
		// does not.
		assertTrue(PreviewFactory.canPreview(new String[] { "zzz", "png" }));
		assertFalse(PreviewFactory.canPreview((String[]) null));
		assertArrayEquals(new String[] { "Height", "Width" }, PreviewGeneratorRegistry.getDefault().getAttributes());

		IFile png = Host.png("attr/a.png", 10, 10, false);
		AbstractPreviewGenerator.putProperty(png, "Width", 12.34567);
		// A double stored as an attribute reads back as a string rounded to three decimals:
		// 12.34567 becomes "12.346".
		assertEquals("12.346", AbstractPreviewGenerator.getProperty(png, "Width"));
		// A property that was never set reads as false.
		assertFalse(AbstractPreviewGenerator.getBooleanProperty(png, "nothing"));
		assertEquals("Height", new ResourceAttributeAdapter().getAttributes()[0]);
		assertEquals(png.getLocation().toFile().length(), new ResourceAttributeAdapter().getAttributeValue(png, ResourceAttributeAdapter.SIZE));
		// FOLDER is the parent's workspace path, so a file in folder attr of project p gives
		// "/p/attr".
		assertEquals("/p/attr", new ResourceAttributeAdapter().getAttributeValue(png, ResourceAttributeAdapter.FOLDER));
		assertFalse(new ResourceAttributeAdapter().hasAttributes("x"));

		// Creating a file inside old/.prvw is what makes the stale preview folder exist; its
		// parent is that folder.
		IFolder old = (IFolder) Host.file("old/.prvw/a.png", "x").getParent();
		PreviewFactory.getDefault().cleanupWorkspace();
		// Deletion is polled for up to 10 seconds, so the test also passes if cleanup finishes
		// after the call returns.
		long end = System.currentTimeMillis() + 10000;
		while (old.exists() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertFalse(old.exists());
		// After cleanup the preference is expected to hold exactly this string.
		assertEquals("2018.1", org.welrano.rcp.preferences.PluginPreferences.get(Activator.getDefault()).getString("PreviewFactory.previewCleanup"));
	}

	@Test
	public void refreshActionRegeneratesAFolder() throws Exception {
		IFile png = Host.png("refresh/a.png", 8, 8, false);
		generated(png);
		// Whichever encoding the factory chose, the file that exists is the one tracked.
		File stored = previewFile(png, ".png").exists() ? previewFile(png, ".png") : previewFile(png, ".jpg");
		assertTrue(stored.exists());
		RefreshPreviewsAction action = new RefreshPreviewsAction();
		ui(() -> {
			// The selection mixes a folder with a plain string, so the action has to skip anything
			// that is not a resource.
			action.selectionChanged(null, new StructuredSelection(new Object[] { png.getParent(), "not a resource" }));
			action.run(null);
			return null;
		});
		// The stored preview is gone as soon as run returns inside the same ui call.
		assertFalse(stored.exists());
		// Asking again afterwards rebuilds the preview and writes it to the same path.
		generated(png);
		assertTrue(stored.exists());
	}

	@Test
	public void splashProgressBarFitsTheSplash() throws Exception {
		ui(() -> {
			// A message set before any handler exists must not fail.
			SplashHandler.setMessage("before");
			Shell shell = new Shell();
			shell.setSize(500, 300);
			SplashHandler handler = new SplashHandler("2018.1|1234", 9) {};
			// Building a handler makes it the static SPLASH instance.
			assertSame(handler, SplashHandler.SPLASH);
			handler.init(shell);
			handler.getBundleProgressMonitor().beginTask("load", 2);
			SplashHandler.setMessage("after");
			// The progress bar's bounds are mapped from its parent's coordinates into the shell's,
			// so they can be compared with the 500 by 300 shell; both find calls take the first
			// ProgressBar found.
			Rectangle bar = shell.getDisplay().map(PreferencePagesTest.find(shell, org.eclipse.swt.widgets.ProgressBar.class, new java.util.ArrayList<>()).get(0).getParent(), shell,
					PreferencePagesTest.find(shell, org.eclipse.swt.widgets.ProgressBar.class, new java.util.ArrayList<>()).get(0).getBounds());
			assertNotNull(bar);
			// The bar must fit inside the shell and not start above it; its bounds are printed if
			// it does not.
			assertTrue(bar.toString(), bar.x + bar.width <= 500 && bar.y + bar.height <= 300 && bar.y >= 0);
			// The build ids and the message are drawn on the content from (5, 190).
			Image drawn = new Image(shell.getDisplay(), 500, 300);
			Event paint = new Event();
			paint.gc = new GC(drawn);
			// Fills the off-screen image and takes pixel (0, 0) as the blank colour, so whatever
			// the paint listener draws shows up as a different colour.
			paint.gc.fillRectangle(0, 0, 500, 300);
			RGB blank = drawn.getImageData().palette.getRGB(drawn.getImageData().getPixel(0, 0));
			// Sends a synthetic paint to the ProgressMonitorPart with a GC on the image, so its
			// listeners draw into the image instead of onto the screen.
			PreferencePagesTest.find(shell, org.eclipse.jface.wizard.ProgressMonitorPart.class, new java.util.ArrayList<>()).get(0).notifyListeners(SWT.Paint, paint);
			paint.gc.dispose();
			ImageData data = drawn.getImageData();
			int inked = 0;
			// Scans x 5 to 199 and y 190 to 239, which is 195 by 50, or 9750 pixels, and counts
			// each one that differs from blank.
			for (int x = 5; x < 200; x++)
				for (int y = 190; y < 240; y++)
					if (!blank.equals(data.palette.getRGB(data.getPixel(x, y))))
						inked++;
			assertTrue(inked > 0);
			shell.dispose();
			return null;
		});
	}
}
