/*
 * Drives the slideshow MIDlet Main inside a headless MicroEmulator and checks its behaviour
 * through the MyCanvas fields and screen pixels. Before each test, start launches the emulator,
 * waits for a fresh Main with a canvas, and waits until picture 1 is on screen. Each test then
 * sends keys with press and polls state with waitFor. A picture counts as shown when the colour at
 * a fixed screen point matches the top-left pixel of that picture's image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class SlideshowTest {
	protected Main main;
	protected MyCanvas canvas;

	@Before
	public void start() {
		// Remembers the MIDlet current before launch, so the wait below accepts only a newly
		// started Main.
		Object before = MIDletBridge.getCurrentMIDlet();
		// Headless.main runs on its own thread, leaving this thread free to poll.
		new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "Main"})).start();
		waitFor(10000, () -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof Main
				&& ((Main) MIDletBridge.getCurrentMIDlet()).canvas != null);
		main = (Main) MIDletBridge.getCurrentMIDlet();
		canvas = main.canvas;
		waitFor(2000, () -> shows(1));
	}

	/**
	 * Polls every 5 ms and fails the assertion once bound ms pass without the state holding; for
	 * example, a bound of 2000 allows about 400 polls. Interrupts are ignored and polling goes on.
	 */
	protected static void waitFor(long bound, BooleanSupplier state) {
		long end = System.currentTimeMillis() + bound;
		while (!state.getAsBoolean()) {
			assertTrue("state not reached in " + bound + " ms", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException ie) {}
		}
	}

	protected void press(int key) {
		canvas.keyPressed(key);
		// Settled means the move and fire flags are clear and the canvas thread is blocked,
		// waiting or finished. A terminated thread also counts, which the exit test relies on.
		waitFor(1000, () -> !canvas.isMoveLeft && !canvas.isMoveRight && !canvas.isFire
				&& canvas.thread.getState() != Thread.State.RUNNABLE);
	}

	protected static int pixel(Image img, int x, int y) {
		int[] px = new int[1];
		// Copies the single pixel at (x, y) into px[0], with a scan length of 1.
		img.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0];
	}

	protected int screen(int x, int y) {
		// The canvas monitor is reentrant, so the sampling loop that already holds it can call
		// this too.
		synchronized (canvas) {
			return pixel(canvas.buf, x, y);
		}
	}

	protected int art(String name, int y) {
		return pixel(canvas.loadImage(name), 0, y);
	}

	protected boolean shows(int num) {
		// Compares the point (88, 150) with the top-left pixel of the image whose name is the
		// picture number.
		return canvas.progress == 100 && screen(88, 150) == art(String.valueOf(num), 0);
	}

	@Test
	public void startShowsFirstPictureWithBar() {
		assertEquals(1, canvas.framePos);
		assertEquals(1, canvas.curPos);
		assertTrue(canvas.isCtrlShow);
		assertEquals(art("ctrl", 0), screen(2, 8));
		assertEquals(art("ctrl", MyCanvas.ctrlH), screen(20, 8));
	}

	@Test
	public void stepWrapsBothWaysThroughTransition() {
		press(Canvas.KEY_NUM4);
		press(Canvas.KEY_NUM5);
		waitFor(2000, () -> canvas.framePos == 5 && canvas.isStop && shows(5));
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		waitFor(2000, () -> canvas.framePos == 1 && canvas.isStop && shows(1));
		press(Canvas.KEY_NUM5);
		Set<Integer> seen = new HashSet<Integer>();
		// Catches the step to picture 2 midway, while progress is between 52 and 99.
		waitFor(2000, () -> canvas.framePos == 2 && canvas.progress >= 52 && canvas.progress < 100);
		synchronized (canvas) {
			for (int x = 4; x < MyCanvas.imgW; x += 8) {
				for (int y = 20; y < MyCanvas.imgH; y += 8) {
					seen.add(screen(x, y));
				}
			}
		}
		// Seeing the top-left colours of both pictures 1 and 2 in the sampled grid shows that the
		// transition mixes the old and new picture.
		assertTrue(seen.contains(art("1", 0)) && seen.contains(art("2", 0)));
		waitFor(2000, () -> canvas.framePos == 2 && canvas.isStop && shows(2));
		press(Canvas.KEY_NUM5);
		waitFor(2000, () -> canvas.framePos == 3 && canvas.isStop && shows(3));
	}

	@Test
	public void playShowsNextPictureUntilPlayOrStop() throws Exception {
		press(Canvas.KEY_NUM5);
		waitFor(2000, () -> canvas.framePos == 2 && shows(2));
		waitFor(MyCanvas.playShowTimeout + 2000, () -> canvas.framePos == 3 && shows(3) && !canvas.isCtrlShow);
		press(Canvas.KEY_NUM5); // the bar has hidden: this key only shows it
		press(Canvas.KEY_NUM5);
		waitFor(1000, () -> !canvas.isPlay && canvas.isStop);
		// Waiting past another play interval checks that a stopped slideshow does not advance.
		Thread.sleep(MyCanvas.playShowTimeout + 1000);
		assertEquals(3, canvas.framePos);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM5);
		assertTrue(canvas.isPlay && !canvas.isStop);
		press(Canvas.KEY_NUM5);
		assertTrue(!canvas.isPlay && canvas.isStop);
	}

	@Test
	public void barCursorWrapsAndHides() {
		press(Canvas.KEY_NUM4);
		press(Canvas.KEY_NUM4);
		// Starting from 1, two steps left wrap through 0 to 4.
		assertEquals(4, canvas.curPos);
		press(Canvas.KEY_NUM6);
		assertEquals(0, canvas.curPos);
		// Key 1 moves neither the cursor nor the picture.
		press(Canvas.KEY_NUM1);
		assertEquals(0, canvas.curPos);
		assertTrue(canvas.isStop && canvas.framePos == 1);
		waitFor(MyCanvas.ctrlShowTimeout + 1000, () -> !canvas.isCtrlShow);
		// With the bar hidden, this key only shows it, and the cursor stays at 0.
		press(Canvas.KEY_NUM6);
		assertTrue(canvas.isCtrlShow);
		assertEquals(0, canvas.curPos);
	}

	@Test
	public void exitShowsBoxThenEnds() throws Exception {
		press(Canvas.KEY_NUM4);
		press(Canvas.KEY_NUM4);
		press(Canvas.KEY_NUM5);
		// Exit ends the canvas thread within a second and leaves the exit box drawn at (88, 100).
		canvas.thread.join(1000);
		assertFalse(canvas.thread.isAlive());
		assertEquals(art("exit", 0), screen(88, 100));
		press(Canvas.KEY_NUM1);
		waitFor(2000, () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != main);
	}

	@Test
	public void pauseOrHideStopsSlideshowAndShowBringsBar() {
		press(Canvas.KEY_NUM5);
		waitFor(2000, () -> canvas.framePos == 2);
		main.pauseApp();
		assertTrue(!canvas.isPlay && canvas.isStop);
		press(Canvas.KEY_NUM5);
		assertTrue(canvas.isPlay);
		// Switching to another screen stops playback, as pauseApp does. Coming back shows the bar
		// again and redraws its image.
		Display.getDisplay(main).setCurrent(new Form("other"));
		waitFor(2000, () -> !canvas.isPlay && canvas.isStop);
		waitFor(MyCanvas.ctrlShowTimeout + 1000, () -> !canvas.isCtrlShow);
		Display.getDisplay(main).setCurrent(canvas);
		waitFor(2000, () -> canvas.isCtrlShow);
		waitFor(2000, () -> screen(2, 8) == art("ctrl", 0));
	}
}
