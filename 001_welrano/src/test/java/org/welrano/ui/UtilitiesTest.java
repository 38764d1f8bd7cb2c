/*
 * Checks selection helpers, background work completed on the UI thread, coalesced and guarded
 * runnables, tab busy animation and frame playback, HTML rendered to an image, paths turned into
 * containers, color parsing, event filters, drop data and Managed widget wrappers. pumpUntil and
 * the timed loops dispatch display events while waiting, since completions and animation frames
 * arrive through the event queue. The filter and drop tests use reflection to reach Display and
 * DNDEvent internals.
 */
package org.welrano.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;
import org.welrano.SWTTestCase;

/**
 * Selections, async execution, busy animation, HTML rendering, PathToTree,
 * SWTUtilities, CBDropTarget, Managed.
 */
public class UtilitiesTest extends SWTTestCase {

	@Test
	public void selectionAlgebra() {
		StructuredSelection a = new StructuredSelection(new Object[] { "x", "y" });
		StructuredSelection b = new StructuredSelection(new Object[] { "y", "z" });
		// Symmetric difference of {x,y} and {y,z} is {x,z}, compared as sets so order is not
		// asserted.
		assertEquals(new java.util.HashSet<>(Arrays.asList("x", "z")), new java.util.HashSet<>(SelectionUtilities.getSymmetricDiff(a, b).toList()));
		assertFalse(SelectionUtilities.isSameSelection(a, new TextSelection(0, 1), true));
		// Same elements in another order count as the same selection when the flag is true.
		assertTrue(SelectionUtilities.isSameSelection(a, new StructuredSelection(new Object[] { "y", "x" }), true));
		// Removing nothing returns the very same selection instance.
		assertSame(a, SelectionUtilities.removeIf(a, o -> false));
		List<String> many = new ArrayList<>();
		for (int i = 0; i < 20; i++)
			many.add("e" + i);
		StructuredSelection ordered = new StructuredSelection(many);
		assertEquals("e0", SelectionUtilities.firstElement(ordered, String.class));
		// Removing "e0" from twenty elements keeps the other nineteen in order.
		assertEquals(many.subList(1, 20), ((IStructuredSelection) SelectionUtilities.removeIf(ordered, "e0"::equals)).toList());
		TreeSelection tree = new TreeSelection(new TreePath[] { new TreePath(new Object[] { "x" }), new TreePath(new Object[] { "y" }) });
		// Tree selections lose the whole path whose element matches.
		assertEquals(Arrays.asList("y"), ((IStructuredSelection) SelectionUtilities.removeIf(tree, "x"::equals)).toList());
		assertEquals("y", new LeadStructuredSelection(Arrays.asList("x", "y"), "y").getLeadElement());
	}

	static void pumpUntil(java.util.function.BooleanSupplier done) {
		// Dispatches events until done or five seconds pass; a timeout returns quietly and the
		// following assertions report the failure.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.onSpinWait();
	}

	@Test
	public void asyncExecutionCompletesOnTheUIThread() throws Exception {
		Thread[] completedOn = { null };
		Future<Integer> ok = SWTAsyncExecution.execute(new SWTAsyncExecution<Integer>() {
			@Override
			public Integer asyncExecution() {
				return 42;
			}

			@Override
			public void swtCompletion(Integer result) {
				completedOn[0] = Thread.currentThread();
			}
		});
		pumpUntil(ok::isDone);
		assertEquals(Integer.valueOf(42), ok.get());
		// The completion ran on the display thread.
		assertSame(display.getThread(), completedOn[0]);

		Object[] got = { "none" };
		Future<Integer> failing = SWTAsyncExecution.execute(new SWTAsyncExecution<Integer>() {
			@Override
			public Integer asyncExecution() throws Exception {
				throw new Exception("no");
			}

			@Override
			public void swtCompletion(Integer result) {
				got[0] = result;
			}
		});
		pumpUntil(failing::isDone);
		// got started as "none", so null here shows the completion still ran, with a null result,
		// after the work threw.
		assertNull(got[0]);
		try {
			failing.get();
			// The failure surfaces as an ExecutionException from get().
			fail();
		} catch (ExecutionException expected) {
		}

		Future<Object> voidWork = SWTAsyncExecution.execute(new SWTAsyncExecution.VoidResult() {
			@Override
			public void asyncExecutionVoid() {
				completedOn[0] = Thread.currentThread();
			}
		});
		pumpUntil(voidWork::isDone);
		// Void work runs off the display thread.
		assertNotSame(display.getThread(), completedOn[0]);
	}

	@Test
	public void asyncOnceCoalescesAndGuardsSkipDisposed() {
		int[] runs = { 0 };
		SWTAsyncExecOnce once = new SWTAsyncExecOnce() {
			@Override
			public void runOnSWTThread() {
				runs[0]++;
			}
		};
		once.asyncExec();
		once.asyncExec();
		once.asyncExec();
		flush();
		// Three requests before the queue ran coalesce into one run.
		assertEquals(1, runs[0]);
		once.force();
		// force with nothing pending does not run again.
		assertEquals(1, runs[0]);

		Button button = new Button(shell, SWT.PUSH);
		GuardedRunnable guarded = new GuardedRunnable(button) {
			@Override
			protected void runGuarded() {
				runs[0]++;
			}
		};
		button.dispose();
		guarded.run();
		// The guard widget is disposed, so runGuarded is skipped and the count stays 1.
		assertEquals(1, runs[0]);
	}

	@Test
	public void busyAnimationCyclesAndRestores() {
		CTabFolder folder = new CTabFolder(shell, SWT.NONE);
		CTabItem item = new CTabItem(folder, SWT.NONE);
		Image normal = new Image(display, 16, 16);
		item.setImage(normal);
		BusyAnimation busy = new BusyAnimation(new BusyAnimationCallback(item));
		busy.beginTask();
		// A second beginTask while running must not break the animation.
		busy.beginTask();
		assertTrue(busy.isRunning());
		List<Image> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			if (!seen.contains(item.getImage()))
				seen.add(item.getImage());
			if (!display.readAndDispatch())
				display.sleep();
		}
		// More than three distinct images within a second shows the frames cycle.
		assertTrue(seen.size() > 3);
		busy.done();
		// done puts back the original image.
		assertSame(normal, item.getImage());

		Image[] clip = { new Image(display, 1, 1), new Image(display, 2, 2), new Image(display, 3, 3) };
		List<Image> shown = new ArrayList<>();
		Image[] last = new Image[1];
		ImagePlayer player = new ImagePlayer(clip, 20) {
			@Override
			protected void showFrame(Image image) {
				if (!shown.contains(image))
					shown.add(image);
				last[0] = image;
			}
		};
		player.play();
		end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				display.sleep();
		player.stop();
		// All three frames were shown, in order, within 500 ms.
		assertEquals(Arrays.asList(clip), shown);
		player.setImage0AndLoop(normal);
		while (display.readAndDispatch()) {}
		// After the call and draining the pending events, the last frame shown is clip[1].
		assertSame(clip[1], last[0]);
	}

	@Test
	public void htmlIsRenderedToAnImage() throws Exception {
		File page = File.createTempFile("page", ".html");
		Files.writeString(page.toPath(), "<html><body><b>Hi</b></body></html>");
		java.awt.image.BufferedImage image = HTMLRender.render(page.toURI().toURL(), 400, 300, 2);
		// The image keeps the requested width of 400 at scale 2.
		assertEquals(400, image.getWidth());
		int opaque = 0;
		for (int x = 0; x < 80; x++)
			for (int y = 0; y < 60; y++)
				if (image.getRGB(x, y) >>> 24 != 0)
					opaque++;
		assertTrue(opaque > 10);
	}

	@Test
	public void pathsBecomeContainersOnce() {
		List<String> containers = new ArrayList<>();
		List<String> items = new ArrayList<>();
		PathToTree<Object, Object, String, String> tree = new PathToTree<Object, Object, String, String>('/') {
			@Override
			protected void addItem(Object context, String item, String container, String name) {
				items.add(container + "|" + name);
			}

			@Override
			protected String newContainer(Object root, String parent, String name) {
				containers.add(parent + "/" + name);
				return parent + "/" + name;
			}
		};
		// Empty root name, so the first container path becomes "/a".
		tree.reset("", "");
		tree.createItem("1", "a/b/x");
		tree.createItem("2", "a/b/y");
		tree.createItem("3", "a/z");
		tree.createItem("4", new String[] { "docs", "guide.pdf" });
		// Each container is made once: "a/b" is reused for y and "a" for z.
		assertEquals(Arrays.asList("/a", "/a/b", "/docs"), containers);
		assertEquals(Arrays.asList("/a/b|x", "/a/b|y", "/a|z", "/docs|guide.pdf"), items);
		// size counts the four items, not the containers.
		assertEquals(4, tree.size());
	}

	@Test
	public void colorsAndSashWeights() {
		assertEquals(new RGB(255, 128, 0), SWTUtilities.fromRGBString("#FF8000"));
		assertEquals(new RGB(0x77, 0x77, 0x77), SWTUtilities.fromRGBString("#12"));
		try {
			// Three weights for a SashForm with no child controls must throw.
			SWTUtilities.configure(new org.eclipse.swt.custom.SashForm(shell, SWT.NONE), 1, 2, 3);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void prependedFilterRunsOnADisplayWithoutFilters() throws Exception {
		java.lang.reflect.Field filterTable = org.eclipse.swt.widgets.Display.class.getDeclaredField("filterTable");
		filterTable.setAccessible(true);
		Object filters = filterTable.get(display);
		// Nulls Display's private filter table to simulate a display with no filters; the finally
		// block restores it for later tests.
		filterTable.set(display, null);
		try {
			int[] filtered = { 0 };
			SWTUtilities.prependFilter(display, SWT.Selection, e -> filtered[0]++);
			select(new Button(shell, SWT.PUSH));
			// The prepended filter saw the button's single Selection event.
			assertEquals(1, filtered[0]);
		} finally {
			filterTable.set(display, filters);
		}
	}

	@Test
	public void dropDataBecomesStrings() throws Exception {
		// DNDEvent is not public, so it is built by reflection; its widget is set before it is
		// wrapped in a DropTargetEvent.
		java.lang.reflect.Constructor<?> dnd = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		dnd.setAccessible(true);
		Object event = dnd.newInstance();
		java.lang.reflect.Field widget = Event.class.getField("widget");
		widget.set(event, shell);
		DropTargetEvent e = DropTargetEvent.class.getConstructor(event.getClass()).newInstance(event);
		e.data = "a";
		assertArrayEquals(new String[] { "a" }, CBDropTarget.getStrings(e));
		e.data = new String[] { "b", "c" };
		assertArrayEquals(new String[] { "b", "c" }, CBDropTarget.getStrings(e));
		e.data = null;
		// A single String and a String[] are returned as arrays, and null gives an empty array.
		assertEquals(0, CBDropTarget.getStrings(e).length);
	}

	@Test
	public void managedDropsItsWidgetOnDispose() {
		Managed<Button> managed = new Managed<>();
		try {
			managed.addMouseListener(null);
			// With no widget set, adding a null listener throws NullPointerException.
			fail();
		} catch (NullPointerException expected) {
		}
		Button button = new Button(shell, SWT.PUSH);
		managed.set(button);
		int[] n = { 0 };
		managed.addSelectionListener(new DefaultSelectionListener() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				n[0]++;
			}
		});
		button.notifyListeners(SWT.Selection, new Event());
		// A listener added after set reaches the button.
		assertEquals(1, n[0]);
		button.dispose();
		// Disposing the button clears the wrapper.
		assertNull(managed.get());
	}
}
