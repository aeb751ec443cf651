/*
 * Builds a resizable dialog that shows the stack trace of a throwable and of each cause in its
 * chain, in a read-only scrolling text area, with buttons to close it or to copy the same text to
 * the system clipboard. The constructor stores the throwable before building the components,
 * because getStackTrace reads that field both to fill the text area and again on each copy.
 * Pressing OK, pressing Enter or closing the window all end in closeDialog, which hides and
 * disposes the window.
 */
package com.tordafen.error;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * This class build the dialog detail of the error in function of the throwable.
 */
public class LPDialogDetail extends JDialog {

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.tordafen.error.Internationalization");
	private JTextArea throwableTextArea;
	private JScrollPane throwableScrollPane;
	private JPanel throwablePanel;
	private JButton btnCopy;
	private JButton btnOk;
	private JPanel buttonPanel;
	private Throwable throwable;

	/**
	 * Creates the detail dialog
	 */
	public LPDialogDetail(JDialog parent, boolean modal, Throwable throwable) {
		super(parent, modal);
		// Must be set before initComponents, which formats the trace at once; with a null
		// throwable the text area is left empty.
		this.throwable = throwable;
		initComponents();
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

		btnOk = new JButton(bundle.getString("ok.button.text"));
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okPressed();
			}
		});
		buttonPanel.add(btnOk);

		btnCopy = new JButton(bundle.getString("copy.button.text"));
		// Only the first character of the bundled mnemonic text is used.
		btnCopy.setMnemonic(bundle.getString("copy.button.mnemonic").charAt(0));
		btnCopy.setToolTipText(bundle.getString("copy.button.tooltip"));
		btnCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				copyPressed();
			}
		});
		buttonPanel.add(btnCopy);

		throwablePanel = new JPanel(new BorderLayout());
		throwablePanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		throwableTextArea = new JTextArea();
		throwableTextArea.setEditable(false);
		throwableTextArea.setText(getStackTrace());
		throwableTextArea.setMargin(new Insets(2, 2, 2, 2));

		throwableScrollPane = new JScrollPane(throwableTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Fixes the initial viewport at 500 by 250 pixels so pack sizes the dialog around it
		// rather than around the full trace; longer traces scroll.
		throwableScrollPane.setPreferredSize(new Dimension(500, 250));

		throwablePanel.add(throwableScrollPane, BorderLayout.CENTER);

		getContentPane().add(throwablePanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		setTitle(bundle.getString("dialog.detail.title"));
		setResizable(true);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog();
			}
		});

		// Lets the Enter key trigger OK and close the dialog.
		getRootPane().setDefaultButton(btnOk);

		pack();

		// The focus request is queued on the event thread rather than made now, while the dialog
		// is not yet displayed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				btnOk.requestFocus();
			}
		});
	}

	private void copyPressed() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection copy = new StringSelection(getStackTrace());
		// The selection serves as both the contents and their clipboard owner.
		clipboard.setContents(copy, copy);
	}

	private void okPressed() {
		closeDialog();
	}

	/** Closes the dialog */
	private void closeDialog() {
		setVisible(false);
		dispose();
	}

	/**
	 * Get a string of the stack trace of the Throwable
	 * @return String stack trace.
	 */
	private String getStackTrace() {
		StringBuffer strBuff = new StringBuffer();	
		Throwable throwable = this.throwable;
		// For a throwable with two frames caused by one with one frame, this gives its toString
		// line, two tab-indented frames, a blank line, then the cause's line and its single frame.
		while (throwable != null) {
			strBuff.append(throwable);
			strBuff.append('\n');
			StackTraceElement[] stackTrace = throwable.getStackTrace();
			for (int index = 0; index < stackTrace.length; index++) {
				strBuff.append('\t');
				strBuff.append(stackTrace[index]);
				strBuff.append('\n');
			}
			throwable = throwable.getCause();
			// A blank line separates each throwable from its cause, so none follows the last one.
			if (throwable != null) {
				strBuff.append('\n');
			}
		}
		return strBuff.toString();
	}
}
