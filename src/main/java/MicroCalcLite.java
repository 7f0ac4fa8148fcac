/*
 * MIDlet entry point. The constructor creates a CanvasView and an AppController and links them in
 * both directions. startApp starts the controller, destroyApp stops it through AppController.stop,
 * and pauseApp does nothing.
 */
import javax.microedition.midlet.MIDlet;

public final class MicroCalcLite extends MIDlet {

	public AppController engine;

	public final void destroyApp(boolean unconditional) {
	    AppController.stop();
	}

	public final void pauseApp() {
	}

	public final void startApp() {
	    engine.start();
	}

	public MicroCalcLite() {
	    CanvasView root = new CanvasView();
	    engine = new AppController(this, root);
	    root.setController(engine);
	}
}
