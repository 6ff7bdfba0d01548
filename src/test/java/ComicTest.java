/*
 * Drives the Comic MIDlet through MicroEmulator's headless runner and checks it by the colour of
 * one screen pixel. start launches it and stores the running instance in comic, which running,
 * display and colour all rely on, so start must come first. Each check polls a condition through
 * waitFor instead of sleeping a fixed time.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the comic in src/main/resources as MicroEmulator runs it: frame 0 (red) in dat0.met,
 * frames 1 (green) and 2 (blue) in dat1.met.
 */
public class ComicTest {

	private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

	private MIDlet comic;

	private void start() throws Exception {
		Headless.main(new String[] { "Comic" });
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Reassigned on every poll, so after a second start in the same test comic is the
				// new instance that satisfied running.
				comic = MIDletBridge.getCurrentMIDlet();
				return running();
			}
		});
		waitForColour(RED);
	}

	private boolean running() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m != null && m == comic && m.getClass().getName().equals("Comic");
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(comic).getDisplayAccess();
	}

	/** The colour in the middle of the frame, above the caption strip. */
	private int colour() {
		Image screen = Image.createImage(101, 80);
		display().paint(screen.getGraphics());
		int[] rgb = new int[1];
		// Samples the single pixel at (50, 30); the mask drops the alpha byte so the result
		// compares with the plain RGB constants.
		screen.getRGB(rgb, 0, 1, 50, 30, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private void waitForColour(final int rgb) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return colour() == rgb;
			}
		});
	}

	private void waitForEnd() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !running();
			}
		});
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Checked only after a false condition, so a condition already true on the first call
			// never times out.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void playsEachFrameOnAKeyAndEndsAfterTheLast() throws Exception {
		start();
		display().keyReleased('5');
		waitForColour(GREEN);
		display().keyReleased('5');
		waitForColour(BLUE);
		assertTrue(running());
		display().keyReleased('5');
		waitForEnd();
	}

	@Test
	public void endKeyAndPauseEndTheComic() throws Exception {
		start();
		display().keyReleased('5');
		waitForColour(GREEN);
		// The test expects key code -12 to end the comic from a middle frame.
		display().keyReleased(-12);
		waitForEnd();

		start();
		MIDletBridge.getMIDletAccess(comic).pauseApp();
		waitForEnd();
	}
}
