package eu.almevik.morena.ui;

import eu.almevik.morena.Device;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A form on a GridBagLayout, loaded from a device and saved back to it.
 * 
 */
public class SwingFormPane extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The window holding the form, hidden when the form is closed */
	protected Window parent;

	/** Whether the form has been saved to the device */
	protected boolean saved;

	public SwingFormPane(Window parent) {
		super(new GridBagLayout());
		this.parent = parent;
	}

	/**
	 * Fills the form from the device.
	 * 
	 * @param device the device to set up
	 */
	public void load(Device device) {
		saved = false;
	}

	/**
	 * Writes the form's values to the device.
	 */
	public void save() {
	}

	/**
	 * Adds a component; fill and anchor are GridBagConstraints values.
	 */
	public void add(String name, JComponent c, int gridx, int gridy, int gridwidth, int gridheight,
			int fill, int anchor, int weightx, int weighty, boolean visible) {
		c.setName(name);
		c.setVisible(visible);
		add(c, new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty,
				anchor, fill, new Insets(2, 2, 2, 2), 0, 0));
	}

}
