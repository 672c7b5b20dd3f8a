/*
 * Swing form that shows a scanner's source, mode, resolution and page size, and writes the user's
 * choices back to the device. When the device is a WIAScanner, it also shows brightness and
 * contrast sliders. load builds every component from the device's reported capabilities and lays
 * them out row by row with the inherited add method; save reads them back in the same order. The
 * Scan action saves only when both slider fields last passed their range check, then hides the
 * parent window; Cancel hides it without saving. One SliderListenerAndVerifier keeps each slider
 * and its text field in step.
 */
package eu.almevik.morena.ui;

import eu.almevik.morena.Device;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.wia.SupportedPropertyValues;
import eu.almevik.morena.wia.WIAConstants;
import eu.almevik.morena.wia.WIAScanner;

import static java.awt.GridBagConstraints.BOTH;
import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.NONE;
import static java.awt.GridBagConstraints.NORTH;
import static java.awt.GridBagConstraints.WEST;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

public class ScannerOptionPane extends SwingFormPane {
	private static final long serialVersionUID = -4839795326051637411L;
	
	/**
	 * Candidate resolutions offered in place of the full list when a device reports more than 20
	 * supported values.
	 */
	private static final int[] RESOL_SHORT_LIST = new int[] {50, 75, 100, 150, 200, 350, 600, 1200};
	
	private Scanner scanner;
	private WIAScanner wiaScanner;
	/**
	 * Keyed by the scanner's mode value. It holds only modes this pane can label, and load drops
	 * supported modes that are absent from it.
	 */
	private Map<Integer, Mode> modesMap;
	
	private enum FUNIT { FLATBED, FEEDER, DEFAULT }
	
	private JComboBox<FUNIT> funitComp;
	private JCheckBox duplexComp;
	private JComboBox<Mode> modesComp;
	private JComboBox<Integer> resolComp;
	private JComboBox<PAPER_SOURCE> paperSourceComp;
	
	private JSlider brightnessComp;
	private JTextField brightnessField;
	private SliderListenerAndVerifier brightnessVerifier;
	private JSlider contrastComp;
	private JTextField contrastField;
	private SliderListenerAndVerifier contrastVerifier;
	
	private JButton okButton, cancelButton;
	
	public ScannerOptionPane(Window parentWindow) {
		super(parentWindow);
		modesMap = new HashMap<Integer, Mode>();
		// Both -1 and 1 are shown as 1-bit black and white; the other keys carry the bit depth,
		// negative for grayscale and positive for color.
		Mode m = new Mode(-1, "Black & White (1 bit)");
		modesMap.put(m.value, m);
		m = new Mode(1, "Black & White (1 bit)");
		modesMap.put(m.value, m);
		m = new Mode(-8, "Grayscale (8 bit)");
		modesMap.put(m.value, m);
		m = new Mode(-16, "Grayscale (16 bit)");
		modesMap.put(m.value, m);
		m = new Mode(8, "Color (8 bit)");
		modesMap.put(m.value, m);
		m = new Mode(16, "Color (16 bit)");
		modesMap.put(m.value, m);
	}
	
	@Override
	public void load(Device genericDevice) {
		super.load(genericDevice);
		scanner = (Scanner) genericDevice;
		wiaScanner = scanner instanceof WIAScanner ? (WIAScanner) scanner : null;
		
		Vector<FUNIT> vf = new Vector<FUNIT>();
		// A negative unit index means the source is absent. When neither flatbed nor feeder
		// exists, the single DEFAULT entry is offered, which save maps to unit 0.
		if (scanner.getFlatbedFunctionalUnit() >= 0) {
			vf.add(FUNIT.FLATBED);
		}
		if (scanner.getFeederFunctionalUnit() >= 0) {
			vf.add(FUNIT.FEEDER);
		}
		if (vf.isEmpty()) {
			vf.add(FUNIT.DEFAULT);
		}
		funitComp = new JComboBox<FUNIT>(vf);
		duplexComp = new JCheckBox("Duplex");
		duplexComp.setSelected(scanner.isDuplexEnabled());
		
		List<Integer> supportedModes = scanner.getSupportedModes();
		int currentMode = scanner.getMode();
		Mode currentModeObj = modesMap.get(currentMode);
		Vector<Mode> vm = new Vector<Mode>();
		for (Integer i : supportedModes) {
			Mode m = modesMap.get(i);
			if (m != null) {
				vm.add(m);
			}
		}
		modesComp = new JComboBox<Mode>(vm);
		// Mode equality compares the value and not the label, so the separately looked-up current
		// mode is still found. If that mode is unmapped or unsupported, the combo keeps its first
		// entry.
		if (vm.contains(currentModeObj)) {
			modesComp.setSelectedItem(currentModeObj);
		}
		
		List<Integer> supportedResol = scanner.getSupportedResolutions();
		int currentResol = scanner.getResolution();
		boolean addedCurrentResol = false;
		// The long list is replaced by the supported shortlist values, with the current resolution
		// inserted in order exactly once. For example, with a current value of 300 and every value
		// from 50 to 1200 supported, the result is 50, 75, 100, 150, 200, 300, 350, 600, 1200. A
		// current value above 1200 is never inserted.
		if (supportedResol.size() > 20) {
			List<Integer> l = new ArrayList<Integer>();
			for (int i=0; i<RESOL_SHORT_LIST.length; ++i) {
				if (!addedCurrentResol && RESOL_SHORT_LIST[i] >= currentResol) {
					l.add(currentResol);
					addedCurrentResol = true;
				}
				if (supportedResol.contains(RESOL_SHORT_LIST[i]) && RESOL_SHORT_LIST[i] != currentResol) {
					l.add(RESOL_SHORT_LIST[i]);
				}
			}
			supportedResol = l;
		}
		resolComp = new JComboBox<Integer>(supportedResol.toArray(new Integer[supportedResol.size()]));
		// Being editable lets the user type an unlisted resolution, and lets setSelectedItem show
		// a current value that is not in the list.
		resolComp.setEditable(true);
		resolComp.setSelectedItem(currentResol);

		paperSourceComp = new JComboBox<PAPER_SOURCE>(PAPER_SOURCE.values());

		okButton = new JButton(okAction);
		cancelButton = new JButton(cancelAction);
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(20, 1, 10, 1));
		GridLayout g = new GridLayout(1, 2);
		g.setHgap(3);
		buttonsPanel.setLayout(g);
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		
		int i = 0;
		
		add(null, new JLabel("Source"), 0, i, 1, 1, NONE, WEST, 1, 1, true);
		add("fu", funitComp, 1, i, 1, 1, NONE, WEST, 100, 1, true);
		add("duplex", duplexComp, 2, i++, 1, 1, NONE, WEST, 100, 1, scanner.isDuplexSupported());
		
		add(null, new JLabel(" "), 0, i++, 3, 1, BOTH, CENTER, 1, 1, true);
		add(null, new JLabel("Mode"), 0, i, 1, 1, NONE, WEST, 1, 1, true);
		add("mode", modesComp, 1, i++, 2, 1, NONE, WEST, 100, 1, true);
		add(null, new JLabel("Resolution"), 0, i, 1, 1, NONE, WEST, 1, 1, true);
		add("resolution", resolComp, 1, i++, 2, 1, NONE, WEST, 100, 1, true);
		add(null, new JLabel("Page size"), 0, i, 1, 1, NONE, WEST, 1, 1, true);
		add("pageSize", paperSourceComp, 1, i++, 2, 1, NONE, WEST, 100, 1, true);
		
		if (wiaScanner != null) {
			
			add(null, new JLabel(" "), 0, i++, 3, 1, BOTH, CENTER, 1, 1, true);
			
			// WIA brightness property
			SupportedPropertyValues brightnessValues = wiaScanner.getPropertyValues(WIAConstants.WIA_IPS_BRIGHTNESS);
			if (brightnessValues != null && brightnessValues.isRange()) {
				int min = brightnessValues.getMinValue();
				int max = brightnessValues.getMaxValue();
				// step holds the full span of the range, so half of it as tick spacing gives ticks
				// at the minimum, the midpoint and the maximum, e.g. 0, 50, 100 for a 0 to 100
				// range.
				int step = max - min;
				int currentBright = wiaScanner.getBrightness();
				brightnessComp = new JSlider(JSlider.HORIZONTAL, min, max, currentBright);
				brightnessField = new JTextField(4);
				brightnessField.setText(String.valueOf(brightnessComp.getValue()));
				// One object both mirrors slider moves into the field and checks typed values
				// against the slider's bounds.
				brightnessVerifier = new SliderListenerAndVerifier(brightnessComp, brightnessField);
				brightnessField.setInputVerifier(brightnessVerifier);
				brightnessComp.addChangeListener(brightnessVerifier);
				brightnessComp.setMajorTickSpacing(step / 2);
				brightnessComp.setPaintTicks(true);
				brightnessComp.setPaintLabels(true);

				add(null, new JLabel("Brightness", JLabel.RIGHT), 0, i++, 3, 1, NONE, WEST, 1, 1, true);
				add(null, brightnessComp, 0, i, 3, 1, BOTH, WEST, 100, 1, true);
				add("brightness", brightnessField, 3, i++, 1, 1, NONE, NORTH, 1, 1, true);
			}
			
			// WIA contrast property
			SupportedPropertyValues contrastValues = wiaScanner.getPropertyValues(WIAConstants.WIA_IPS_CONTRAST);
			// Built the same way as brightness. Either block is skipped when its property is
			// missing or not a range; its fields then stay null, so save and the Scan action
			// ignore it.
			if (contrastValues != null && contrastValues.isRange()) {
				int min = contrastValues.getMinValue();
				int max = contrastValues.getMaxValue();
				int step = max - min;
				int currentContr = wiaScanner.getContrast();
				contrastComp = new JSlider(JSlider.HORIZONTAL, min, max, currentContr);
				contrastField = new JTextField(4);
				contrastField.setText(String.valueOf(contrastComp.getValue()));
				contrastVerifier = new SliderListenerAndVerifier(contrastComp, contrastField);
				contrastField.setInputVerifier(contrastVerifier);
				contrastComp.addChangeListener(contrastVerifier);
				contrastComp.setMajorTickSpacing(step / 2);
				contrastComp.setPaintTicks(true);
				contrastComp.setPaintLabels(true);

				add(null, new JLabel("Contrast", JLabel.RIGHT), 0, i++, 3, 1, NONE, WEST, 1, 1, true);
				add(null, contrastComp, 0, i, 3, 1, BOTH, WEST, 100, 1, true);
				add("contrast", contrastField, 3, i++, 1, 1, NONE, CENTER, 1, 1, true);
			}
		}
		
		add(null, new JPanel(), 0, i++, 4, 1, NONE, CENTER, 100, 100, true);
		add(null, buttonsPanel, 0, i++, 4, 1, NONE, CENTER, 1, 1, true);
		
	}
	
	@Override
	public void save() {
		super.save();
		
		FUNIT fu = (FUNIT) funitComp.getSelectedItem();
		// Duplex is written only when the feeder is chosen; the other sources leave the device's
		// duplex setting as it was.
		if (fu.equals(FUNIT.FLATBED)) {
			scanner.setFunctionalUnit(scanner.getFlatbedFunctionalUnit());
		} else if (fu.equals(FUNIT.FEEDER)) {
			scanner.setFunctionalUnit(scanner.getFeederFunctionalUnit());
			scanner.setDuplexEnabled(duplexComp.isSelected());
		} else {
			scanner.setFunctionalUnit(0);
		}
		
		// An empty list means none of the scanner's modes is mapped, so the device mode is left
		// unchanged.
		if (modesComp.getItemCount() > 0) {
			Mode m = (Mode) modesComp.getSelectedItem();
			scanner.setMode(m.value);
		}
		
		// Read before the item count check; an edited non-numeric entry keeps the current resolution.
		Object selectedResol = resolComp.getSelectedItem();
		int r = (selectedResol instanceof Integer) ? (Integer) selectedResol : scanner.getResolution();
		if (resolComp.getItemCount() > 0) {
			scanner.setResolution(r);
		}
		
		PAPER_SOURCE ps = (PAPER_SOURCE) paperSourceComp.getSelectedItem();
		// Page size in inches times resolution in dots per inch gives the frame in pixels from the
		// top-left corner. For A4 at 300 dpi that is round(8.27 times 300) = 2481 by round(11.69
		// times 300) = 3507. Default keeps the device's frame.
		if (ps != PAPER_SOURCE.Default) {
			scanner.setFrame(0, 0, Math.round(ps.w * r), Math.round(ps.h * r));
		}
		
		if (wiaScanner != null) {
			if (brightnessField != null) {
				wiaScanner.setBrightness(Integer.parseInt(brightnessField.getText()));
			}
			if (contrastField != null) {
				wiaScanner.setContrast(Integer.parseInt(contrastField.getText()));
			}
		}
		
		// Set last, so the flag is raised only after every setting above has been written.
		saved = true;
	}
	
	private Action okAction = new AbstractAction("Scan") {
		public void actionPerformed(ActionEvent e) {
			// If either verifier last rejected its value, nothing is saved and the dialog stays
			// open. The brightness field is highlighted when it is wrong, otherwise the contrast
			// field.
			if (wiaScanner != null && ((brightnessVerifier != null && !brightnessVerifier.isCorrect)
					|| (contrastVerifier != null && !contrastVerifier.isCorrect))) {
				if (brightnessVerifier == null || brightnessVerifier.isCorrect) {
					contrastField.setBackground(Color.PINK);
				} else {
					brightnessField.setBackground(Color.PINK);
				}
			} else {
				save();
				parent.setVisible(false);
			}
		}
	};
	
	private Action cancelAction = new AbstractAction("Cancel") {
		public void actionPerformed(ActionEvent e) {
			// Closes without calling save, so no setting reaches the device.
			parent.setVisible(false);
		}
	};
	
	/**
	 * Listener for a slider and verifier for the corresponding field
	 */
	class SliderListenerAndVerifier extends InputVerifier implements ChangeListener {
		private JSlider sliderComp;
		private JTextComponent showComp;
		/**
		 * Outcome of the last range check, read by the Scan action; it starts true, so untouched
		 * fields pass.
		 */
		private boolean isCorrect;
		
		public SliderListenerAndVerifier(JSlider sliderComp, JTextComponent showComp) {
			this.sliderComp = sliderComp;
			this.showComp = showComp;
			isCorrect = true;
		}
		
		/**
		 * A slider move always yields an in-range value, so the field text is replaced and any
		 * error highlight is cleared.
		 */
		public void stateChanged(ChangeEvent e) {
			JSlider source = (JSlider) e.getSource();
			int val = source.getValue();
			showComp.setText(String.valueOf(val));
			showComp.setBackground(Color.WHITE);
		}

		/**
		 * Swing calls this before focus leaves the field. Text that is not an integer is rejected
		 * without changing the colour or isCorrect. An integer is checked against the slider's
		 * inclusive bounds; for example, 101 fails for a 0 to 100 slider.
		 */
		public boolean verify(JComponent comp) {
			JTextComponent tf = (JTextComponent) comp;
			int val = 0;
			try {
				val = Integer.parseInt(tf.getText());
			} catch (NumberFormatException ex) {
				return false;
			}
			// The typed value is not pushed into the slider; save reads the field text instead.
			isCorrect = sliderComp.getMinimum() <= val && val <= sliderComp.getMaximum();
			if (isCorrect) {
				showComp.setBackground(Color.WHITE);
			} else {
				showComp.setBackground(Color.PINK);				
			}
			return isCorrect;
		}

	}
	
	class Mode {
		private String desc;
		private int value;
		public Mode(int value, String desc) {
			this.value = value;
			this.desc = desc;
		}
		/**
		 * Hash and equality use the enclosing pane and the value but not the label. The two
		 * black-and-white entries therefore stay distinct, while any two Modes of one pane with
		 * the same value are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + value;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Mode other = (Mode) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (value != other.value)
				return false;
			return true;
		}
		@Override
		public String toString() {
			return desc;
		}
		private ScannerOptionPane getOuterType() {
			return ScannerOptionPane.this;
		}
		
	}
	
	/**
	 * Each entry holds width and height in inches; Default's zero size tells save to leave the
	 * frame alone.
	 */
	enum PAPER_SOURCE { // Page size in inches

		Default(0, 0),
		A4(8.27f, 11.69f),
		A5(5.83f, 8.27f),
		Letter(8.5f, 11),
		Legal(8.5f, 14);
		
		float w, h;
		
		PAPER_SOURCE(float w, float h) {
			this.w = w; this.h = h;
		}
		
	}
	
}
