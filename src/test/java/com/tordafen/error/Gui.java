package com.tordafen.error;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs blocking calls on a worker thread, finds the showing dialogs and presses
 * their buttons on the event thread.
 */
public class Gui {

	private static Thread worker;

	public static Thread start(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
		worker = thread;
		return thread;
	}

	/**
	 * Waits for a showing window of exactly this class, and for the worker to wait in its modal
	 * loop: a modal dialog hidden before that never lets the worker return.
	 */
	public static JDialog showing(Class type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			JDialog dialog = find(type);
			if (dialog != null && inModalLoop(worker)) {
				return dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no showing " + type.getName());
	}

	private static boolean inModalLoop(Thread thread) {
		StackTraceElement[] stack = thread.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].getClassName().equals("java.awt.WaitDispatchSupport") && stack[i].getMethodName().equals("enter")) {
				return true;
			}
		}
		return false;
	}

	public static JDialog find(Class type) {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (windows[i].getClass() == type && windows[i].isShowing()) {
				return (JDialog) windows[i];
			}
		}
		return null;
	}

	/** First component of this class, or the button with this text when text is not null. */
	public static Component component(Container container, Class type, String text) {
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component child = children[i];
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return child;
			}
			if (child instanceof Container) {
				Component found = component((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The message of the option pane in the dialog: an LPDialog's is the first of an array. */
	public static String message(JDialog dialog) {
		Object message = ((JOptionPane) component(dialog, JOptionPane.class, null)).getMessage();
		return (String) (message instanceof Object[] ? ((Object[]) message)[0] : message);
	}

	/** Presses Details in the LPDialog and returns the text of the detail window it opens. */
	public static String detailText(JDialog dialog) throws Exception {
		click(dialog, "Details");
		return ((JTextArea) component(showing(LPDialogDetail.class), JTextArea.class, null)).getText();
	}

	/** Presses the button later, as a button that opens a modal dialog blocks, then waits for the event queue. */
	public static void click(Container container, String text) throws Exception {
		final AbstractButton button = (AbstractButton) component(container, AbstractButton.class, text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Waits for the worker to return, and tells whether it did. */
	public static boolean ended(Thread thread) throws InterruptedException {
		thread.join(5000);
		return !thread.isAlive();
	}
}
