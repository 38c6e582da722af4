/*
 * Runs the MIDlet lifecycle around one GameCanvas: the constructor starts it, startApp shows it
 * and pauseApp forwards a hide notice to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
	Display display = Display.getDisplay(this);
	GameCanvas gameView = new GameCanvas(this);

	public Game() {
		gameView.start();
	}

	public void startApp() {
		this.display.setCurrent(this.gameView);
	}

	public void pauseApp() {
		this.gameView.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		if(unconditional) {
			// Clearing the shared static flag stops the canvas loop before the reference is
			// dropped.
			GameCanvas.running = false;
			gameView = null;
		}
	}

	public void quit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
