/*
 * A canvas that passes presses, repeats and paint calls to its AppController, which setController
 * also registers as the command listener. A held key therefore calls onKey repeatedly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CanvasView extends Canvas {
	
	public final void setController(AppController c) {
		controller = c;
		setCommandListener(c);
	}

	public final void keyPressed(int keyCode) {
		controller.onKey(keyCode);
	}
	public final void keyRepeated(int keyCode) {
		controller.onKey(keyCode);
	}
	
	public final void paint(Graphics g) {
		controller.render(g);
	}

	public AppController controller;
}
