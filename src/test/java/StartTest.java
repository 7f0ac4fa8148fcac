/*
 * Calls Phone.start directly, without fresh, and checks the first screen: the canvas is current,
 * the cursor is on A1, column letters and row numbers are drawn, and key bindings from startup are
 * present. Since start runs once per JVM, it may find the app already running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheSheetWithItsHeadersAndTheCursorOnA1() throws Exception {
		AppController app = Phone.start();
		assertSame(app.canvas, Phone.screen());
		assertEquals(0, app.cursorRow);
		assertEquals(0, app.cursorCol);
		List<String> drawn = Phone.paint();
		assertTrue(drawn.toString(), drawn.stream().anyMatch(s -> s.startsWith("A@")));
		assertTrue(drawn.toString(), drawn.stream().anyMatch(s -> s.startsWith("B@")));
		assertTrue(drawn.toString(), drawn.stream().anyMatch(s -> s.startsWith("1@")));
		assertTrue(drawn.toString(), drawn.stream().anyMatch(s -> s.startsWith("2@")));
		// startup.lsp ran: its commands are on the screen
		assertTrue(KeyBindings.entries.size() > 30);
	}
}
