/*
 * Starts the emulated phone with a descriptor whose startup does not parse, and checks that the
 * app still reaches its canvas. The log must hold the failure header followed by the parser's
 * message. Only three bindings may exist, the OK, Cancel and Back ones that CellBuiltins.init
 * adds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BrokenStartupTest {
	@Test
	public void aStartupThatDoesNotParseIsLoggedAndSkipped() throws Exception {
		AppController app = Phone.start("src/test/resources/broken.jad");
		assertSame(app.canvas, Phone.screen());
		int failed = AppController.logLines.indexOf("exception when processing startapp:");
		assertTrue(AppController.logLines.toString(), failed >= 0);
		assertEquals("missing closing ')' for 'load, line: 1", AppController.logLines.elementAt(failed + 1));
		assertEquals(3, KeyBindings.entries.size());
	}
}
