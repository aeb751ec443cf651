/*
 * Tests LPDialog, an error message box whose Details button opens an LPDialogDetail window with
 * the throwable's stack trace. Each test shows the dialog on a Gui worker thread, because
 * showMessageDialog blocks until it is closed. The test then checks the title, message, detail
 * text or clipboard, presses OK through Gui, and asserts that the worker returned.
 */
package com.tordafen.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LPDialogTest {

	// A with frames f1, f2 caused by B with frame g1, as the comment in getStackTrace describes it.
	private static final String TRACE = "java.lang.Exception: A\n\tC.f1(C.java:1)\n\tC.f2(C.java:2)\n\njava.lang.Error: B\n\tC.g1(C.java:3)\n";

	/**
	 * Fixed stack frames make the trace text independent of where the test runs, so it can match
	 * TRACE exactly.
	 */
	private static Throwable throwable() {
		Error b = new Error("B");
		b.setStackTrace(new StackTraceElement[] {new StackTraceElement("C", "g1", "C.java", 3)});
		Exception a = new Exception("A", b);
		a.setStackTrace(new StackTraceElement[] {new StackTraceElement("C", "f1", "C.java", 1), new StackTraceElement("C", "f2", "C.java", 2)});
		return a;
	}

	private static Thread show(final String title, final Throwable throwable) {
		return Gui.start(new Runnable() {
			public void run() {
				// A null title selects the overload without a title, whose default the first test
				// expects to be "Error".
				if (title == null) {
					LPDialog.showMessageDialog(null, "message", JOptionPane.ERROR_MESSAGE, throwable);
				} else {
					LPDialog.showMessageDialog(null, "message", title, JOptionPane.ERROR_MESSAGE, throwable);
				}
			}
		});
	}

	@Test
	public void okClosesDialogWithDefaultTitle() throws Exception {
		Thread thread = show(null, null);
		JDialog dialog = Gui.showing(LPDialog.class);
		assertEquals("Error", dialog.getTitle());
		assertEquals("message", Gui.message(dialog));
		Gui.click(dialog, "OK");
		assertTrue(Gui.ended(thread));
	}

	@Test
	public void windowClosingClosesDialogWithGivenTitle() throws Exception {
		Thread thread = show("Title", null);
		final JDialog dialog = Gui.showing(LPDialog.class);
		assertEquals("Title", dialog.getTitle());
		// The close event is dispatched on the event thread, and invokeAndWait returns only after
		// it has been handled.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertTrue(Gui.ended(thread));
	}

	@Test
	public void detailsShowsTraceAndOpensAgain() throws Exception {
		Thread thread = show(null, throwable());
		JDialog dialog = Gui.showing(LPDialog.class);
		assertEquals(TRACE, Gui.detailText(dialog));
		Gui.click(Gui.find(LPDialogDetail.class), "OK");
		assertNull(Gui.find(LPDialogDetail.class));
		assertTrue(dialog.isShowing());
		assertEquals(TRACE, Gui.detailText(dialog));
		Gui.click(Gui.find(LPDialogDetail.class), "OK");
		Gui.click(dialog, "OK");
		assertTrue(Gui.ended(thread));
	}

	@Test
	public void detailsOfNoThrowableIsEmpty() throws Exception {
		Thread thread = show(null, null);
		JDialog dialog = Gui.showing(LPDialog.class);
		assertEquals("", Gui.detailText(dialog));
		Gui.click(Gui.find(LPDialogDetail.class), "OK");
		Gui.click(dialog, "OK");
		assertTrue(Gui.ended(thread));
	}

	@Test
	public void copyPutsTraceOnClipboard() throws Exception {
		Thread thread = show(null, throwable());
		JDialog dialog = Gui.showing(LPDialog.class);
		Gui.detailText(dialog);
		Gui.click(Gui.find(LPDialogDetail.class), "Copy");
		assertEquals(TRACE, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		Gui.click(Gui.find(LPDialogDetail.class), "OK");
		Gui.click(dialog, "OK");
		assertTrue(Gui.ended(thread));
	}

	@Test
	public void demoEndsAfterOneOk() throws Exception {
		Thread thread = Gui.start(new Runnable() {
			public void run() {
				LPDialog.main(new String[0]);
			}
		});
		Gui.click(Gui.showing(LPDialog.class), "OK");
		assertTrue(Gui.ended(thread));
		assertNull(Gui.find(LPDialog.class));
	}
}
