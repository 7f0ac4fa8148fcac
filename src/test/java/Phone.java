/*
 * Keeps one AppController for the whole test JVM. start launches the MIDlet once and later calls
 * reuse it. fresh swaps in an empty grid and resets mode, the gold flag and the current screen
 * before each test. Every driving helper ends in idle, so a caller that reads screen(), a cell or
 * paint() afterwards sees the finished effect. Addresses go through CellRange.parse into row,
 * column order for moveRow, moveColumn and cellAt.
 */
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless runner from the project's JAD, once per test JVM,
 * and drives it as the emulator does: onKey and commandAction on the running controller. Every
 * step waits until the task thread has run all queued tasks and the display has shown its screen.
 */
public final class Phone {
	/**
	 * Set once by start and shared by every test class; it stays null until the MIDlet is up.
	 */
	static AppController app;

	static AppController start() throws Exception {
		return start("target/MicroCalcLite.jad");
	}

	static AppController start(String jad) throws Exception {
		// The null check makes repeated calls return the running controller. Because the MIDlet is
		// never restarted, state outside the grid, such as KeyBindings entries, the name table and
		// saved stores, carries across tests.
		if (app == null) {
			Headless.main(new String[] { "--propertiesjad", jad, "--rms", "memory",
				"--appclassloader", "system", "MicroCalcLite" });
			// Polls every 10 ms, for at most 20 seconds, until both the controller and its task
			// thread exist; idle needs the thread.
			long deadline = System.currentTimeMillis() + 20000;
			while (AppController.instance == null || LispTaskThread.current == null) {
				assertTrue("MIDlet did not start", System.currentTimeMillis() < deadline);
				Thread.sleep(10);
			}
			app = AppController.instance;
			idle();
		}
		return app;
	}

	/** Empties the sheet and returns to it, as a new sheet looks. */
	static void fresh() throws Exception {
		start();
		// Replaces the grid, resets the controller, and sets mode 1 with no pending gold key.
		// Setting the canvas current dismisses any Alert, form or list the previous test left
		// showing.
		app.grid = new Spreadsheet();
		app.reset();
		app.setMode(1);
		app.goldPending = false;
		app.display.setCurrent(app.canvas);
		idle();
	}

	/** Waits until every queued task has run, then until the display has handled its events. */
	static void idle() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// A marker task is queued behind everything already enqueued, so once it counts down,
		// those earlier tasks have run.
		LispTaskThread.current.enqueue(new SExpression() {
			public SExpression force() {
				done.countDown();
				return NIL;
			}
		});
		assertTrue("task queue did not empty", done.await(20, TimeUnit.SECONDS));
		final CountDownLatch shown = new CountDownLatch(1);
		// callSerially runs after the display's pending events, so screen changes made by those
		// tasks have already been applied.
		app.display.callSerially(shown::countDown);
		assertTrue("display did not settle", shown.await(20, TimeUnit.SECONDS));
	}

	/** Runs Lisp text on the task thread and gives its value. */
	static SExpression eval(String lisp) throws Exception {
		// Parsing happens here on the test thread, so a parse error is thrown to the caller.
		// Evaluation runs on the task thread; if it throws, value[0] is never assigned and null is
		// returned.
		final SExpression task = SExpression.parseOne(lisp);
		final SExpression[] value = new SExpression[1];
		LispTaskThread.current.enqueue(new SExpression() {
			public SExpression force() throws SExpException {
				return value[0] = task.force();
			}
		});
		idle();
		return value[0];
	}

	static void key(int keyCode) throws InterruptedException {
		app.onKey(keyCode);
		idle();
	}

	static void action(int gameAction) throws InterruptedException {
		// Turns a game action into this canvas's key code, so onKey sees what the device would
		// send.
		key(app.canvas.getKeyCode(gameAction));
	}

	static void gold(char digit) throws InterruptedException {
		// Pound starts a gold sequence and the digit picks its action.
		key(Canvas.KEY_POUND);
		key(digit);
	}

	static void command(String label) throws InterruptedException {
		// An entry matches on its own label, or, when that is null, on its Command's label; the
		// first match wins. The current screen is passed as the source, as a device would pass it.
		for (int i = 0; i < KeyBindings.entries.size(); i++) {
			CommandEntry e = (CommandEntry) KeyBindings.entries.elementAt(i);
			if (label.equals(e.label) || e.label == null && e.command != null && label.equals(e.command.getLabel())) {
				app.commandAction(e.command, screen());
				idle();
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	static Displayable screen() {
		return app.display.getCurrent();
	}

	static void go(String address) throws Exception {
		// Only the first corner of the parsed range is used.
		CellRange at = CellRange.parse(address);
		app.moveRow(at.row1);
		app.moveColumn(at.col1);
	}

	/** Edits a cell as a user does: Edit on it, the text typed into the TextBox, then OK. */
	static void put(String address, String text) throws Exception {
		go(address);
		command("Edit");
		((TextBox) screen()).setString(text);
		command("OK");
	}

	/** What the cell shows. */
	static String shown(String address) throws Exception {
		CellRange at = CellRange.parse(address);
		return app.cellAt(at.row1, at.col1).text();
	}

	static String formula(String address) throws Exception {
		CellRange at = CellRange.parse(address);
		return app.cellAt(at.row1, at.col1).getFormulaString();
	}

	/** The x just right of a column, and the y of a row's top, on the canvas. */
	static int cellRight(int col) {
		// Grid offsets are in sixty-fourths of cellW and cellH, so they are scaled, shifted by the
		// scroll offset and moved past the header. offsetOf(0, col + 1) is where the next column
		// starts. Tests compare these values exactly with drawString positions.
		return app.grid.offsetOf(0, col + 1) * app.cellW / 64 - app.offsetX + app.headerW + 1;
	}

	static int cellTop(int row) {
		return app.grid.offsetOf(1, row) * app.cellH / 64 - app.offsetY + app.headerH + 2;
	}

	/** Paints the sheet and gives each string drawn as "text@x,y". */
	static List<String> paint() {
		final List<String> drawn = new ArrayList<String>();
		// Only drawString records anything, and the clip covers the whole app area, so every
		// visible string is captured.
		app.render(new Graphics() {
			public int getClipX() { return 0; }
			public int getClipY() { return 0; }
			public int getClipWidth() { return app.width; }
			public int getClipHeight() { return app.height; }
			public void setClip(int x, int y, int w, int h) { }
			public void clipRect(int x, int y, int w, int h) { }
			public void setColor(int rgb) { }
			public void setFont(Font font) { }
			public void fillRect(int x, int y, int w, int h) { }
			public void drawLine(int x1, int y1, int x2, int y2) { }
			public void drawString(String s, int x, int y, int anchor) { drawn.add(s + "@" + x + "," + y); }
		});
		return drawn;
	}
}
