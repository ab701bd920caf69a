/*
 * Creates the slideshow canvas on the first startApp call, shows it and starts its thread. Pausing
 * forwards to the canvas's hide handling, and exit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public MyCanvas canvas;
	public void startApp() {
		if (canvas == null) {
			canvas = new MyCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
	}

	public void pauseApp() {

		canvas.hideNotify();

	}
	public void destroyApp(boolean unconditional) {
		 notifyDestroyed();
	}
	public void exit() {
		destroyApp(false);	
	}
}
