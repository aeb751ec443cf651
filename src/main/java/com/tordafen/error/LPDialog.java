package com.tordafen.error;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * This class serves for create a dialog box with a button for see the error details.
 * Example Dialog :
 * 
 * 		DIALOG : 				when click of the button 'Details' open the window :
 ************************************	*******************************************
 * 			Error message	X		* Details                               X *
 ************************************ *******************************           *
 * 		Message of the error          * *					    *           *
 * 		                              * * Error Details :                   *
 * 		                              * * {throwable stack trace}            *
 *    				                  * *                                     *
 *    	[OK]         [Details]        * *                                     *
 ************************************  *******************************************
 */
public class LPDialog extends JDialog implements ActionListener, PropertyChangeListener {
	
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.tordafen.error.Internationalization");
	private JOptionPane optionPane;
	private String btnOk;
	private String btnDetail;
	
	/**
	 * Throwable whose details are shown by the 'Details' button.
	 */
	private Throwable throwable;

	/**
	 * Creates a dialog with default title (Error)
	 * @param parent Dialog parent
	 * @param message Dialog message
	 * @param typeMessage Dialog Icon
	 * 					  ERROR_MESSAGE:		Used to indicate an error
	 * 					  INFORMATION_MESSAGE:	Used for informational messages
	 * 					  QUESTION_MESSAGE:	Used for questions
	 * 					  WARNING_MESSAGE:		Used for warning messages
	 * @param throwable Throwable whose details are shown, may be null.
	 * USAGE:
	 * 		<code>
	 * 			new LPDialog(this,"Detail of error",JOptionPane.ERROR_MESSAGE, getThrowable());<br>
	 *  	</code>
	 */
	public LPDialog(Frame parent, String message, int typeMessage, Throwable throwable) {
		this(parent, message,bundle.getString("dialog.default.title"), typeMessage, throwable);
	}
	
	/**
	 * Shows a dialog with default title (Error)
	 * @param parent Dialog parent
	 * @param message Dialog message
	 * @param typeMessage Dialog Icon
	 * 					  ERROR_MESSAGE:		Used to indicate an error
	 * 					  INFORMATION_MESSAGE:	Used for informational messages
	 * 					  QUESTION_MESSAGE:	Used for questions
	 * 					  WARNING_MESSAGE:		Used for warning messages
	 * @param throwable Throwable whose details are shown, may be null.
	 * USAGE:
	 * 		<code>
	 * 			LPDialog.showMessageDialog(this,"Detail of error",JOptionPane.ERROR_MESSAGE,  getThrowable());<br>
	 *  	</code>
	 */
	public static void showMessageDialog(Frame parent, String message, int typeMessage, Throwable throwable) {
		new LPDialog(parent, message,typeMessage,throwable);
	}
	
	/**
	 * Shows a dialog
	 * @param parent Dialog parent
	 * @param message Dialog message
	 * @param title Dialog title
	 * @param typeMessage Dialog Icon
	 * 					  ERROR_MESSAGE:		Used to indicate an error
	 * 					  INFORMATION_MESSAGE:	Used for informational messages
	 * 					  QUESTION_MESSAGE:	Used for questions
	 * 					  WARNING_MESSAGE:		Used for warning messages
	 * @param throwable Throwable whose details are shown, may be null.
	 * USAGE:
	 * 		<code>
	 * 			LPDialog.showMessageDialog(this,"Detail of error","Error",JOptionPane.ERROR_MESSAGE,  getThrowable());<br>
	 *  	</code>
	 */
	public static void showMessageDialog(Frame parent, String message,String title, int typeMessage, Throwable throwable) {
		new LPDialog(parent, message,title,typeMessage,throwable);
	}	
	
	/**
	 * Creates a dialog
	 * @param parent Dialog parent
	 * @param message Dialog message
	 * @param title Dialog title
	 * @param typeMessage Dialog Icon
	 * 					  ERROR_MESSAGE:		Used to indicate an error
	 * 					  INFORMATION_MESSAGE:	Used for informational messages
	 * 					  QUESTION_MESSAGE:	Used for questions
	 * 					  WARNING_MESSAGE:		Used for warning messages
	 * @param throwable Throwable whose details are shown, may be null.
	 * USAGE:
	 * 		<code>
	 * 			new LPDialog(this,"Detail of error","Error",JOptionPane.ERROR_MESSAGE,  getThrowable());<br>
	 *  	</code>
	 */
	public LPDialog(Frame parent, String message, String title, int typeMessage, Throwable throwable) {
		// Modal, so setVisible(true) at the end of this constructor blocks until the dialog is
		// hidden. Both showMessageDialog methods therefore return only after the user closes it.
		super(parent, title, true);
		
		btnOk = bundle.getString("ok.button.text");
		btnDetail = bundle.getString("details.button.text");
		this.throwable = throwable;

		Object obj[] = {message};
		Object options[] = {btnOk, btnDetail};

		// Because the options array is given, only the OK and Details buttons appear. options[0]
		// makes OK the initial choice.
		optionPane = new JOptionPane(obj, typeMessage, JOptionPane.YES_NO_OPTION, null, options, options[0]);

		setContentPane(optionPane);		

		// Closing the window is routed through the listener below rather than hiding it directly.
		// That way every way of leaving ends in clearAndHide.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				// CLOSED_OPTION is not the Details text, so propertyChange treats it like OK and
				// closes the dialog.
				optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});

		// This must be registered before setVisible, which blocks on a modal dialog.
		optionPane.addPropertyChangeListener(this);		

		pack();
		setLocationRelativeTo(parent);
		setResizable(false);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		optionPane.setValue(btnOk);
	}

	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();		

		// Once hidden, later value changes are ignored.
		if (isVisible() && (e.getSource() == optionPane) && ("value".equals(prop) || "inputValue".equals(prop))) {

			Object value = optionPane.getValue();

			// The reset below changes the value again and re-enters this method. That second event
			// must be skipped.
			if (value == JOptionPane.UNINITIALIZED_VALUE) {
				//ignore reset
				return;
			}		

			// JOptionPane only notifies when the value changes. Without this reset, pressing
			// Details a second time would do nothing.
			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

			// Details leaves this dialog open. Any other value (OK or CLOSED_OPTION) closes it.
			if (btnDetail.equals(value)) {
				//Open dialog detail.
				showThrowableDetail();
			} else {
				//Close dialog standard.
				clearAndHide();
			}
		}
	}
	
	/**
	 * Show the stack trace of the throwable.
	 */
	private void showThrowableDetail() {
		// Modal over this dialog, so this call returns once the detail window is closed. A null
		// throwable gives an empty text area.
		LPDialogDetail dialogDetail = new LPDialogDetail(this, true, throwable);
		dialogDetail.setLocationRelativeTo(this);
		dialogDetail.setVisible(true);
	}
	
	
	private void clearAndHide() {
		setVisible(false);
		dispose();
	}

	public static void main(String[] args) {
		new LPDialog(null,"test","Titre", JOptionPane.QUESTION_MESSAGE,  null);
	}
}
