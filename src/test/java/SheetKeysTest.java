/*
 * Drives the canvas with key codes and gold sequences through Phone, then checks cursor position,
 * scroll offsets, mode, cell text and what render draws. Geometry checks use Phone.cellRight and
 * cellTop, which place points the way render places text, so they follow any width or height
 * change. Each test starts from a fresh grid, and app is just a short name for Phone.app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class SheetKeysTest {
	AppController app;

	@Before
	public void freshSheet() throws Exception {
		Phone.fresh();
		app = Phone.app;
	}

	@Test
	public void arrowsMoveWrapAtTheEdgesAndScrollTheView() throws Exception {
		// From A1, right then down lands on row 1, column 1. Two lefts pass column 0 and wrap to
		// the last visible column, scrolling offsetX; one right wraps back to 0 and resets it. Up
		// and down wrap over rows the same way.
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.DOWN);
		assertEquals(1, app.cursorRow);
		assertEquals(1, app.cursorCol);
		Phone.action(Canvas.LEFT);
		Phone.action(Canvas.LEFT);
		assertEquals(app.grid.visibleCols - 1, app.cursorCol);
		assertTrue(app.offsetX > 0);
		Phone.action(Canvas.RIGHT);
		assertEquals(0, app.cursorCol);
		assertEquals(0, app.offsetX);
		Phone.action(Canvas.UP);
		Phone.action(Canvas.UP);
		assertEquals(app.grid.visibleRows - 1, app.cursorRow);
		assertTrue(app.offsetY > 0);
		Phone.action(Canvas.DOWN);
		assertEquals(0, app.cursorRow);
		assertEquals(0, app.offsetY);
		Phone.go("B1");
		Phone.command("Width");
		((TextBox) Phone.screen()).setString("" + ((app.width - app.headerW) / app.cellW - 5));
		Phone.command("OK");
		CellReference tall = new CellReference(1, (app.height - app.headerH) / app.cellH * 64);
		app.grid.rowSizes.put(tall, tall);
		Phone.go("A1");
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.DOWN);
		assertTrue(Phone.cellRight(1) <= app.width);
		assertTrue(Phone.cellTop(2) - 2 <= app.height);
	}

	@Test
	public void fireEditsTheCellInATextBoxTitledWithItsAddress() throws Exception {
		Phone.put("B3", "=1+2");
		// FIRE opens the cursor cell's formula as typed. Cancel returns without changing the cell
		// and OK replaces it. Empty text removes the cell from grid.cells entirely.
		Phone.action(Canvas.FIRE);
		TextBox box = (TextBox) Phone.screen();
		assertEquals("B3", box.getTitle());
		assertEquals("=1+2", box.getString());
		box.setString("hello");
		Phone.command("Cancel");
		assertSame(app.canvas, Phone.screen());
		assertEquals("3", Phone.shown("B3"));
		Phone.action(Canvas.FIRE);
		((TextBox) Phone.screen()).setString("hello");
		Phone.command("OK");
		assertSame(app.canvas, Phone.screen());
		assertEquals("hello", Phone.shown("B3"));
		Phone.put("B3", "");
		assertTrue(app.cellAt(2, 1).isEmpty());
		assertEquals(0, app.grid.cells.size());
	}

	@Test
	public void stringsSpillIntoBlankCellsAndWideNumbersShowHashes() throws Exception {
		// Text in B3 with blank cells to its right is drawn in at least two places. A 15-digit
		// long does not fit column A, so it is drawn as hashes at cellRight(0) - 2, the same x as
		// 42 in A6. Once C3 holds text, only one copy is drawn.
		Phone.put("B3", "a long piece of text");
		Phone.put("A5", "123456789012345L");
		Phone.put("A6", "42");
		List<String> drawn = Phone.paint();
		long copies = drawn.stream().filter(s -> s.startsWith("a long piece of text@")).count();
		assertTrue(drawn.toString(), copies >= 2);
		assertTrue(drawn.toString(), drawn.contains("#######@" + (Phone.cellRight(0) - 2) + "," + Phone.cellTop(4)));
		assertTrue(drawn.toString(), drawn.contains("42@" + (Phone.cellRight(0) - 2) + "," + Phone.cellTop(5)));
		Phone.put("C3", "x");
		Phone.go("A1");
		drawn = Phone.paint();
		copies = drawn.stream().filter(s -> s.startsWith("a long piece of text@")).count();
		assertEquals(drawn.toString(), 1, copies);
	}

	@Test
	public void digitsEnterANumberThatFireStoresAndLeftDrops() throws Exception {
		// Digits switch to mode 2, and the first drawn string is the entry line. FIRE stores 12 in
		// the cursor cell and returns to mode 1. LEFT then drops the half-typed 7 and leaves the
		// cursor on column 0.
		Phone.key('1');
		Phone.key('2');
		assertEquals(2, app.mode);
		assertTrue(Phone.paint().toString(), Phone.paint().get(0).startsWith("NUM: 12@"));
		Phone.action(Canvas.FIRE);
		assertEquals(1, app.mode);
		assertEquals("12", Phone.shown("A1"));
		Phone.key('7');
		Phone.action(Canvas.LEFT);
		assertEquals(1, app.mode);
		assertEquals("12", Phone.shown("A1"));
		assertEquals(0, app.cursorCol);
	}

	@Test
	public void goldNineShowsTheFormulaOfTheCursorCell() throws Exception {
		Phone.put("A1", "=A2+1");
		Phone.put("A2", "5");
		Phone.go("A1");
		// Pound alone shows the GOLD? prompt, and 9 enters mode 4, where the top line shows the
		// cursor cell's formula without = and follows the cursor. Gold 9 again leaves that mode.
		// Pressing star more times than goldKeys has entries must end the pending gold state.
		Phone.key(Canvas.KEY_POUND);
		assertTrue(Phone.paint().get(0).startsWith("GOLD? @"));
		Phone.key('9');
		assertEquals(4, app.mode);
		assertTrue(Phone.paint().get(0).startsWith("[A1]: A2+1@"));
		Phone.action(Canvas.DOWN);
		assertTrue(Phone.paint().get(0).startsWith("[A2]: 5@"));
		Phone.gold('9');
		assertEquals(1, app.mode);
		Phone.key(Canvas.KEY_POUND);
		for (int i = 0; i <= app.goldKeys.length; i++) Phone.key(Canvas.KEY_STAR);
		assertFalse(app.goldPending);
	}

	@Test
	public void goldKeysInsertAndDeleteRowsAndColumnsAndReferencesFollow() throws Exception {
		// Gold 1 on A2 inserts a row, so 5 moves to A3 and the references in A1 and B1 shift with
		// it. Gold 3 on A1 inserts a column, moving A1's =A3 into B1 as =B3, and gold 4 takes it
		// back. Gold 2 on A3 then deletes the row that held 5, so A1 shows #ERR(1) and the sum
		// shows 0.
		Phone.put("A1", "=A2");
		Phone.put("A2", "5");
		Phone.put("B1", "=sum(A2:A3)");
		Phone.go("A2");
		Phone.gold('1');
		assertEquals("=A3", Phone.formula("A1"));
		assertEquals("=sum(A3:A4)", Phone.formula("B1"));
		assertEquals("5", Phone.shown("A1"));
		assertEquals("5", Phone.shown("A3"));
		Phone.go("A1");
		Phone.gold('3');
		assertEquals("=B3", Phone.formula("B1"));
		assertEquals("5", Phone.shown("B1"));
		Phone.gold('4');
		assertEquals("=A3", Phone.formula("A1"));
		Phone.go("A3");
		Phone.gold('2');
		assertEquals("#ERR(1)", Phone.shown("A1"));
		assertEquals("0", Phone.shown("B1"));
		Phone.go("C1");
		// Column C gets width 640 and row index 2 gets height 128. Deleting row 0 and then column
		// 0 moves both entries down one index, to column 1 and row 1.
		Phone.eval("(resize 640)");
		CellReference tall = new CellReference(2, 128);
		app.grid.rowSizes.put(tall, tall);
		Phone.go("A1");
		Phone.gold('2');
		Phone.gold('4');
		assertEquals(640, app.grid.getSizeEntry(0, 1).size);
		assertEquals(128, app.grid.getSizeEntry(1, 1).size);
	}

	@Test
	public void goldKeysCopyMarkAndGoHome() throws Exception {
		// Gold 5 copies B1 one column right: relative A1 becomes B1 while $A$1 stays, so C1 = 4+2
		// = 6. Gold 6 copies down, so B2 = A2+$A$1 = 0+2 = 2. Two gold 7 marks span rows 0–1 and
		// columns 1–2, and gold 8 homes the cursor and empties the selection.
		Phone.put("B1", "=A1+$A$1");
		Phone.put("A1", "2");
		Phone.go("B1");
		Phone.gold('5');
		assertEquals("=B1+$A$1", Phone.formula("C1"));
		assertEquals("6", Phone.shown("C1"));
		Phone.gold('6');
		assertEquals("=A2+$A$1", Phone.formula("B2"));
		assertEquals("2", Phone.shown("B2"));
		Phone.gold('7');
		Phone.action(Canvas.DOWN);
		Phone.action(Canvas.RIGHT);
		Phone.gold('7');
		assertEquals("0 1 1 2", app.selMinRow + " " + app.selMinCol + " " + app.selMaxRow + " " + app.selMaxCol);
		Phone.gold('8');
		assertEquals(0, app.cursorRow);
		assertEquals(0, app.cursorCol);
		assertTrue(app.selMaxRow < app.selMinRow);
	}

	@Test
	public void copyFormatAndWidthCommandsAskForIntegers() throws Exception {
		// Copy asks for two numeric fields. Rows 2 and columns 1 copy A1 into B3, and its relative
		// A2 becomes B4.
		Phone.put("A1", "=A2*2");
		Phone.command("Copy");
		Form form = (Form) Phone.screen();
		assertEquals(2, form.size());
		assertEquals(TextField.NUMERIC, ((TextField) form.get(0)).getConstraints());
		((TextField) form.get(0)).setString("2");
		((TextField) form.get(1)).setString("1");
		Phone.command("OK");
		assertEquals("=B4*2", Phone.formula("B3"));

		// Format starts at 0. Value 2 makes the cell show its formula text, and 1 shows the parsed
		// body as Lisp.
		Phone.command("Format");
		assertEquals("0", ((TextBox) Phone.screen()).getString());
		((TextBox) Phone.screen()).setString("2");
		Phone.command("OK");
		assertEquals("=A2*2", Phone.shown("A1"));
		Phone.command("Format");
		((TextBox) Phone.screen()).setString("1");
		Phone.command("OK");
		assertEquals("(mul (range 1 0 1 0 0) 2)", Phone.shown("A1"));

		// Width is typed in cell widths and stored in sixty-fourths, so 10 gives 640. B's right
		// edge moving by 4*cellW means B was 6 wide before.
		int before = Phone.cellRight(1);
		Phone.go("B1");
		Phone.command("Width");
		((TextBox) Phone.screen()).setString("10");
		Phone.command("OK");
		assertEquals(640, app.grid.getSizeEntry(0, 1).size);
		assertEquals(before + 4 * app.cellW, Phone.cellRight(1));
	}

	@Test
	public void logShowsRecentLinesAndBackReturns() throws Exception {
		// The Log form lists at most 30 recent lines, ending with the log command itself, and
		// logLines is kept to 30 as well.
		Phone.put("A1", "7");
		Phone.command("Log");
		Form log = (Form) Phone.screen();
		assertTrue(log.size() > 0 && log.size() <= 30);
		String last = ((StringItem) log.get(log.size() - 1)).getText();
		assertTrue(last, last.startsWith("Executing s-exp: (log)"));
		Phone.command("Back");
		assertSame(app.canvas, Phone.screen());
		assertFalse(AppController.logLines.size() > 30);
	}
}
