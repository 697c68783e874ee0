/*
 * An ImageJ plugin that rotates an 8- or 16-bit grayscale image by an angle in degrees, either the
 * shown slice or every slice, on the open image or on a duplicate. run() loads the last settings
 * from Prefs, asks for the angle and the 3D, duplicate and macro choices, and saves them back. In
 * the NotInMacro mode it opens a slider window whose moves preview the rotation on the shown
 * slice, and its Apply button does the final rotation. In macro mode it rotates at once.
 * rotatefunction does the rotation, picking the copy's stack or the original's.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Rotation_Hideo extends JFrame implements PlugIn {
	private JTextField textFieldR;
	private JTextField textFieldL;
	private JFrame sliderFrame;
	ImagePlus imp;
	ImagePlus newimp;
	ImageProcessor ip;
	ImageProcessor ip2;
	int bittype = 0;
	double sourceRR = 0;
	int countsource, count;

	String macro;
	int sliceposition = 0;
	boolean ThreeD = false;
	boolean Duplicate = false;
	double rotate = 0.0;

	int majorT = 0;
	int minorT = 0;
	double maxvalue = 0;
	/**
	 * Only RR[0] is used: NaN until the slider moves, then the slider's latest angle, which Apply
	 * reads.
	 */
	double RR[] = new double[2];

	public void run(String arg) {
		imp = WindowManager.getCurrentImage();
		IJ.register(Rotation_Hideo.class);
		if (IJ.versionLessThan("1.32c")) {
			IJ.showMessage("Error", "Please Update ImageJ.");
			return;
		}
		if (WindowManager.getIDList() == null) {
			IJ.error("No images are open.");
			return;
		}
		if (imp.getType() != imp.GRAY8 && imp.getType() != imp.GRAY16) {
			IJ.showMessage("Error", "Plugin requires 8- or 16-bit image");
			return;
		}

		// Both bit depths get the same tick spacing of 3 degrees, so the 0 to 360 slider shows 120
		// major ticks.
		if (imp.getType() == imp.GRAY8) {
			bittype = 0; // 8bit
			majorT = 3;
			minorT = 3;
		} else if (imp.getType() == imp.GRAY16) {
			bittype = 1; // 16bit
			majorT = 3;
			minorT = 3;
		}

		int slice = imp.getCurrentSlice();

		String[] Assessment = new String[] { "InMacro", "NotInMacro" };
		// Prefs keeps the last choices between runs; with nothing stored the angle starts at 1.3.
		rotate = Prefs.get("rotate.double", 1.3);
		ThreeD = Prefs.get("ThreeD.boolean", false);
		Duplicate = Prefs.get("Duplicate.boolean", false);
		macro = Prefs.get("macro.String", "InMacro");

		GenericDialog gd = new GenericDialog("Background thresholding");
		// The field shows no decimals, so a stored 1.3 is shown as 1.
		gd.addNumericField("rotate value 0~360", rotate, 0);
		gd.addCheckbox("3D stack", ThreeD);
		gd.addCheckbox("Duplicate stack", Duplicate);
		gd.addRadioButtonGroup("in macro or not", Assessment, 2, 2, macro);
		gd.showDialog();
		if (gd.wasCanceled())
			return;

		rotate = gd.getNextNumber();
		ThreeD = gd.getNextBoolean();
		Duplicate = gd.getNextBoolean();
		macro = gd.getNextRadioButton();

		Prefs.set("rotate.double", rotate);
		Prefs.set("ThreeD.boolean", ThreeD);
		Prefs.set("Duplicate.boolean", Duplicate);
		Prefs.set("macro.String", macro);

		// Without Duplicate, newimp is the same object as imp, so every rotation changes the open
		// image.
		if (Duplicate == false) {
			newimp = imp;
		} else {
			newimp = imp.duplicate();
		}

		// The slider frame is not modal, so run() goes on to the refresh below before Apply is
		// pressed; Apply redraws the image itself.
		if ("NotInMacro".equals(macro)) {
			newimp.setSlice(slice);
			newimp.show();
			sliceposition = newimp.getCurrentSlice();

			// confirmation
			sliderFrame = new JFrame("Slider");
			sliderFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			Container c = sliderFrame.getContentPane();
			c.setLayout(new FlowLayout());

			// Preview always rotates only the shown slice, kept in ip as it was before the preview;
			// the 3D choice is honoured only on Apply.
			ip = newimp.getStack().getProcessor(sliceposition);
			// The snapshot lets reset() undo the preview rotation later.
			ip.snapshot();
			rotatefunction(ip, ip2, newimp, rotate, sliceposition, false, imp, Duplicate);

			// Slider
			RR[0] = Double.NaN; // holds the slider's value once it is moved
			// The cast truncates the starting value, e.g. an angle of 1.3 gives a slider start of
			// 1.
			final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 360, (int) rotate);
			slider.setPaintTicks(true);
			slider.setPaintLabels(true);
			slider.setMajorTickSpacing(majorT);
			slider.setMinorTickSpacing(minorT);

			// text
			textFieldR = new JTextField("" + (int) rotate + "", 0);

			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					final JSlider sourceSlider = (JSlider) e.getSource();

					textFieldR.setText("" + sourceSlider.getValue() + "");
					sliceposition = newimp.getCurrentSlice();

					sourceRR = sourceSlider.getValue();
					RR[0] = sourceRR;
					// Resetting the last previewed processor before taking the current one keeps
					// preview rotations from piling up, e.g. moving 10 then 20 leaves 20, not 30.
					ip.reset();
					ip = newimp.getStack().getProcessor(sliceposition);
					ip.snapshot();
					rotatefunction(ip, ip2, newimp, RR[0], sliceposition, false, imp, Duplicate);
					newimp.show();
					newimp.updateAndRepaintWindow();
				}
			});
			c.add(slider);

			c.add(textFieldR);

			// Create a button
			final JButton button1;
			button1 = new JButton("Apply");
			button1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					sliceposition = newimp.getCurrentSlice();

					// slider never moved: fall back to the dialog value
					if (Double.isNaN(RR[0])) {
						RR[0] = rotate;
					}
					// Saving the applied angle makes the next run's dialog open with it.
					Prefs.set("rotate.double", RR[0]);

					// The preview is undone first so the final rotation starts from unrotated
					// pixels; only here does the 3D choice take effect.
					ip.reset();
					rotatefunction(ip, ip2, newimp, RR[0], sliceposition, ThreeD, imp, Duplicate);
					newimp.updateAndRepaintWindow();
					sliderFrame.setVisible(false);
					sliderFrame.dispose();
				}
			});
			c.add(button1);

			sliderFrame.setBounds(250, 250, 300, 200);
			sliderFrame.setVisible(true);

		} else { // in macro
			// Macro mode skips the preview and rotates with the dialog angle straight away.
			rotatefunction(ip, ip2, newimp, rotate, slice, ThreeD, imp, Duplicate);
		}

		// The image that was rotated is shown and redrawn at the slice that was current at start.
		if (Duplicate) {
			newimp.unlock();
			newimp.show();
			newimp.setSlice(slice);
			newimp.updateAndRepaintWindow();
			newimp.updateImage();
		} else {
			imp.unlock();
			imp.show();
			imp.setSlice(slice);
			imp.updateAndRepaintWindow();
			imp.updateImage();
		}
	}

	/**
	 * Rotates slices in place by rotate1 degrees; the ip and ip2 values passed in are not read, as
	 * both are reassigned before use. Slice count comes from imp2, which matches imp when imp is a
	 * duplicate of it.
	 */
	public void rotatefunction(ImageProcessor ip, ImageProcessor ip2, ImagePlus imp, double rotate1, int sliceposition,
			boolean threeD, ImagePlus imp2, boolean duplicate) {
		ImageStack stack = imp.getStack();
		ImageStack stack_org = imp2.getStack();
		int stackSize = imp2.getStackSize();
		if (duplicate) {
			if (threeD) {
				// rotate every slice
				for (int i = 1; i <= stackSize; i++) {
					ip = stack.getProcessor(i);
					ip.rotate(rotate1);
				}
			} // 3D

			else {
				// 2D version
				ip = stack.getProcessor(sliceposition);
				ip.rotate(rotate1);
			}
		} else {

			// Without duplication the rotation works on imp2's stack, which is the same image
			// run() passes as imp.
			if (threeD) {
				// rotate every slice
				for (int i = 1; i <= stackSize; i++) {
					ip2 = stack_org.getProcessor(i);
					ip2.rotate(rotate1);
				}
			} // 3D

			else {
				// 2D version
				ip2 = stack_org.getProcessor(sliceposition);
				ip2.rotate(rotate1);
			}
		}
	}

}
