/*
 * Wraps a ScannerOptionPane, filled from the device, in an application-modal Swing dialog; display
 * blocks until the dialog closes, then reports whether the pane saved its values.
 */
package eu.almevik.morena.ui;

import eu.almevik.morena.Device;
import eu.almevik.morena.DeviceUIDialog;

import java.awt.Dialog.ModalityType;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * The default scanner setup dialog: a modal dialog holding a {@link ScannerOptionPane}
 * 
 */
public class ScannerUIDialog extends DeviceUIDialog {

	private JDialog dialog;
	private ScannerOptionPane pane;

	private ScannerUIDialog(Object parent, Device device) {
		// A parent that is not a Window leaves the dialog without an owner.
		dialog = new JDialog(parent instanceof Window ? (Window) parent : null, device.toString(),
				ModalityType.APPLICATION_MODAL);
		pane = new ScannerOptionPane(dialog);
		pane.load(device);
		dialog.setContentPane(pane);
		dialog.pack();
		// With no owner, the dialog is centered on the screen.
		dialog.setLocationRelativeTo(dialog.getOwner());
	}

	/**
	 * Called by DeviceBase.setupDevice, see {@link eu.almevik.morena.Configuration}.
	 */
	public static DeviceUIDialog createDeviceUI(Object parent, Device device) {
		return new ScannerUIDialog(parent, device);
	}

	@Override
	public boolean display() {
		dialog.setVisible(true);
		// This is read only after setVisible returns, since the modal dialog blocks until it is
		// closed.
		return pane.saved;
	}

	@Override
	public void dispose() {
		dialog.dispose();
	}

}
