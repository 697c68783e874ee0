import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.macro.Interpreter;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the plugin as ImageJ's menu does, on ImageJ's current image (batch mode), with the
 * dialog's values as macro options. Needs a display: run under xvfb-run.
 */
public class Rotation_HideoTest {

	@Before
	public void setUp() {
		// ImageJ hands macro options to the dialog only on a thread named like this.
		Thread.currentThread().setName("Run$_test");
		Interpreter.batchMode = true;
	}

	@After
	public void tearDown() {
		int[] ids = WindowManager.getIDList();
		if (ids != null)
			for (int id : ids)
				WindowManager.getImage(id).close();
		Macro.setOptions(null);
	}

	/** Shows a 5x5 stack of 3 slices, slice 2 current, slice z marked with 100+z at (2,0). */
	private static ImagePlus showStack(int bitDepth) {
		ImagePlus imp = IJ.createImage("test", 5, 5, 3, bitDepth);
		for (int z = 1; z <= 3; z++)
			imp.getStack().getProcessor(z).set(2, 0, 100 + z);
		imp.setPosition(1, 2, 1);
		imp.show();
		return imp;
	}

	private static void runPlugin(String options) {
		Macro.setOptions(options);
		IJ.runPlugIn("Rotation_Hideo", "");
	}

	@Test
	public void rotatesTheCurrentSliceInPlace() {
		ImagePlus imp = showStack(8);
		imp.setDimensions(1, 1, 3); // a time series, its second frame shown
		imp.setPosition(1, 1, 2);
		runPlugin("rotate=90 in=InMacro");
		ImageStack stack = imp.getStack();
		assertSame(imp, WindowManager.getCurrentImage());
		// 90 degrees clockwise: the top middle pixel goes to the right middle.
		assertEquals(102, stack.getProcessor(2).get(4, 2));
		assertEquals(0, stack.getProcessor(2).get(2, 0));
		assertEquals(101, stack.getProcessor(1).get(2, 0));
		assertEquals(103, stack.getProcessor(3).get(2, 0));
	}

	@Test
	public void rotatesEverySliceOfACopy() {
		ImagePlus imp = showStack(16);
		imp.setDimensions(1, 1, 3); // a time series
		runPlugin("rotate=90 3d duplicate in=InMacro");
		ImagePlus copy = WindowManager.getCurrentImage();
		assertNotSame(imp, copy);
		for (int z = 1; z <= 3; z++) {
			assertEquals(100 + z, copy.getStack().getProcessor(z).get(4, 2));
			assertEquals(100 + z, imp.getStack().getProcessor(z).get(2, 0));
		}
	}

	@Test
	public void dialogTakesAndKeepsItsValuesInPrefs() {
		Prefs.set("rotate.double", 90.0);
		Prefs.set("ThreeD.boolean", false);
		ImagePlus imp = showStack(8);
		runPlugin("3d in=InMacro");
		for (int z = 1; z <= 3; z++)
			assertEquals(100 + z, imp.getStack().getProcessor(z).get(4, 2));
		assertTrue(Prefs.get("ThreeD.boolean", false));
	}

	@Test
	public void refusesNoImageAndOther32BitImages() {
		runPlugin("rotate=90 in=InMacro");
		assertEquals("No images are open.", IJ.getErrorMessage());

		ImagePlus imp = IJ.createImage("float", 5, 5, 1, 32);
		imp.getProcessor().putPixelValue(2, 0, 7);
		imp.show();
		runPlugin("rotate=90 in=InMacro");
		assertEquals(7, imp.getProcessor().getPixelValue(2, 0), 0);
	}

	/** Moves the open Slider window's slider to each value in turn, then presses Apply if asked. */
	private static void slide(final boolean apply, final int... values) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isVisible() && "Slider".equals(frame.getTitle())) {
					Container c = ((JFrame) frame).getContentPane();
					for (int value : values)
						((JSlider) c.getComponent(0)).setValue(value);
					if (apply)
						((JButton) c.getComponent(2)).doClick();
				}
			}
		});
	}

	@Test
	public void sliderApplyTurnsEverySliceOnceByTheLastValue() throws Exception {
		ImagePlus imp = showStack(8);
		ImageStack expected = imp.getStack().duplicate();
		for (int z = 1; z <= 3; z++)
			expected.getProcessor(z).rotate(45);
		runPlugin("rotate=80 3d in=NotInMacro");
		slide(false, 30, 45);
		// the preview shows the shown slice turned by the slider's value only
		assertArrayEquals((byte[]) expected.getPixels(2), (byte[]) imp.getStack().getPixels(2));
		slide(true);
		for (int z = 1; z <= 3; z++)
			assertArrayEquals((byte[]) expected.getPixels(z), (byte[]) imp.getStack().getPixels(z));
		assertEquals(45, Prefs.get("rotate.double", 0), 0);
	}

	@Test
	public void sliderAppliesTheDialogValueToTheShownSliceOnlyWhenNeverMoved() throws Exception {
		ImagePlus imp = showStack(8);
		ImageStack expected = imp.getStack().duplicate();
		runPlugin("rotate=30.5 in=NotInMacro");
		slide(true);
		expected.getProcessor(2).rotate(30.5);
		for (int z = 1; z <= 3; z++)
			assertArrayEquals((byte[]) expected.getPixels(z), (byte[]) imp.getStack().getPixels(z));
		assertEquals(30.5, Prefs.get("rotate.double", 0), 0);

		// moved to 0, the slider turns nothing
		runPlugin("rotate=30.5 in=NotInMacro");
		slide(true, 0);
		assertArrayEquals((byte[]) expected.getPixels(2), (byte[]) imp.getStack().getPixels(2));
		assertEquals(0, Prefs.get("rotate.double", -1), 0);
	}
}
