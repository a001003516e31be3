/*
 * MIDlet entry point that creates the single GameCanvas and switches its running flag as the
 * platform starts and pauses the application.
 */
package WelbeTec;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDP_Main extends MIDlet {	
	static GameCanvas gameScreen;
	static MIDP_Main instance;
	
	public MIDP_Main() {
		gameScreen = new GameCanvas(this);
		instance = this;
	}
	
	protected void startApp() {
		gameScreen.running = true;
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	protected void destroyApp(boolean unconditional) {}
	
	protected void pauseApp() {
		gameScreen.running = false;
	}
}
