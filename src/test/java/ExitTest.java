/*
 * Starts the app, finds the binding labelled Exit and sends its command to the controller as the
 * user would. The task thread must end within 20 seconds, and the emulator's current MIDlet must
 * no longer be the app's.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitStopsTheTaskThreadAndEndsTheMidlet() throws Exception {
		AppController app = Phone.start();
		LispTaskThread thread = LispTaskThread.current;
		assertSame(app.midlet, MIDletBridge.getCurrentMIDlet());
		for (int i = 0; i < KeyBindings.entries.size(); i++) {
			CommandEntry e = (CommandEntry) KeyBindings.entries.elementAt(i);
			if ("Exit".equals(e.label)) app.commandAction(e.command, app.canvas);
		}
		thread.join(20000);
		assertFalse(thread.isAlive());
		assertNotSame(app.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
