/*
 * Connects a canvas to a Spreadsheet grid. start sizes cells from the default font, builds the
 * grid and parses the "startup" app property, then queues the result on a new LispTaskThread. Key
 * presses and commands are looked up in KeyBindings, and each match is queued on that same thread.
 * A goldKey prefix collects a multi-key sequence first. The cursor and the scroll window are
 * shared fields: moveColumn and moveRow change them, calling scrollColumn and scrollRow when
 * needed. render redraws only the headers, columns and rows that overlap the clip. onKey,
 * commandAction, show and showMain rely on the thread and the instance that start sets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AppController extends SExpression implements CommandListener {

	public AppController(MIDlet m, Canvas c) {
		midlet = m;
		canvas = c;
	}

	/**
	 * Also clears numBuffer, which render shows after "NUM: " while mode is 2.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		numBuffer = "";
	}

	public final void start() {
		// Runs once: started stays true, so later calls do nothing.
		if (!started) {
			started = true;

			// cellDims holds the width of '#' and the font height, the units that cellSize and
			// position scale grid sizes by.
			cellW = cellDims[0] = font.charWidth('#');
			cellH = cellDims[1] = font.getHeight();
			width = canvas.getWidth();
			height = canvas.getHeight();
			// The row header is two character cells wide and the column header one line high.
			headerW = cellW * 2;
			headerH = cellH;

			// Also gives numBuffer its first value before render can read it.
			setMode(1);

			// Set before anything else can call the static show and showMain, which go through
			// instance.
			instance = this;
			NameTable.instance.init();
			display = Display.getDisplay(midlet);
			display.setCurrent(canvas);

			// reset scrolls through position, which reads grid, so the grid must exist before it.
			grid = new Spreadsheet();
			reset();

			String startup = midlet.getAppProperty("startup");
			ValueList seq = null;

			// If parsing fails the error is only logged and seq stays null, so the thread starts
			// with nothing queued.
			if (startup != null) {
				try {
					SExpression.logMessage("evaluating " + startup);
					Runtime.getRuntime().gc();
					seq = SExpression.parseAll(startup);
				}
				catch (Exception e) {
					SExpression.logMessage("exception when processing startapp:");
					SExpression.logMessage(e.getMessage());

					e.printStackTrace();
				}
			}

			LispTaskThread.current = new LispTaskThread();
			LispTaskThread.current.start();

			// The startup sequence is queued only after its thread has been started.
			if (seq != null)
				LispTaskThread.current.enqueue(seq);
		}
	}
	public static void stop() {
		LispTaskThread.current.stopped = true;
	}

	/**
	 * Keeps the newest 30 lines: adding a 31st drops index 0 first; null is stored as "<null>".
	 */
	public final static void logLine(String s) {
		if (s == null)
			s = "<null>";
		if (logLines.size() >= 30)
			logLines.removeElementAt(0);
		logLines.addElement(s);
	}

	public final void onKey(int keyCode) {
		CommandEntry e;

		// Pressing goldKey again while a sequence is pending cancels it, because the flag toggles
		// and the count resets to 0.
		if (keyCode == goldKey) {
			goldPending = !goldPending;
			goldCount = 0;
			repaintTop();
		}
		else if (goldPending) {
			// Keys accumulate until findGold matches the sequence or the buffer is full, which ends
			// gold mode.
			goldKeys[goldCount++] = (short) keyCode;
			e = KeyBindings.findGold(goldKeys, goldCount);

			if (e != null) {
				goldPending = false;
				LispTaskThread.current.enqueue(e.value);
			}
			else if (goldCount == goldKeys.length)
				goldPending = false;

			// Repaints the header so the "GOLD?" prompt shows the keys collected so far, or
			// disappears.
			repaintTop();
		}
		else {
			// findKey gets the current mode, the game action and the raw key code, so a binding
			// can match on either form of the key.
			int key = canvas.getGameAction(keyCode);

			e = KeyBindings.findKey(mode, key, keyCode);
			if (e != null)
				LispTaskThread.current.enqueue(e.value);
			else
				SExpression.logMessage("unbinded keycode received, action=" + key + " key=" + keyCode);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		CommandEntry e;

		// Same dispatch as onKey, keyed by the Command object; unbound commands are only logged.
		e = KeyBindings.findCommand(command);
		if (e != null)
			LispTaskThread.current.enqueue(e.value);
		else
			SExpression.logMessage("unbinded command received");
	}

	// returns 0 if unchanged, 2 if the view scrolled, 1 if only the cursor moved
	public final int moveColumn(int cn) {
		// The check uses cn before it wraps, so with cursorCol 25 of 26, cn -1 passes here, wraps
		// to 25 and returns 1 without moving. The wrap is valid only for cn from -visibleCols
		// upward.
		if (cursorCol == cn)
			return 0;

		boolean b = false;
		int dir = 0;
		int nx;

		// With 26 columns, -1 becomes 25 and 26 becomes 0.
		cn = (cn + grid.visibleCols) % grid.visibleCols; // wraps around
		// A column starting before offsetX is scrolled into view at the right edge (dir -1). A
		// column ending at or past viewEndX is scrolled so that it starts at the left edge (dir
		// 1).
		if ((nx = position(0, cn)) < offsetX) {
			b = true;
			dir = -1;
		}
		else if (nx + cellSize(0, cn) >= viewEndX) {
			b = true;
			dir = 1;
		}

		if (b) {
			scrollColumn(cn, dir);
			
			return 2;
		}

		cursorCol = cn;

		return 1;
	}
	// returns 0 if unchanged, 2 if the view scrolled, 1 if only the cursor moved
	public final int moveRow(int rn) {
		// Same rule as moveColumn: the comparison happens before wrapping.
		if (cursorRow == rn)
			return 0;

		boolean b = false;
		int dir = 0;
		int nx;

		// visibleRows bounds the row index here, with the same wrap and scroll rules as
		// moveColumn.
		rn = (rn + grid.visibleRows) % grid.visibleRows; // wraps around
		// A row above offsetY ends up at the bottom of the view, and a row reaching viewEndY ends
		// up at the top.
		if ((nx = position(1, rn)) < offsetY) {
			b = true;
			dir = -1;
		}
		else if (nx + cellSize(1, rn) >= viewEndY) {
			b = true;
			dir = 1;
		}

		if (b) {
			scrollRow(rn, dir);
			
			return 2;
		}

		cursorRow = rn;

		return 1;
	}

	/**
	 * Switches the display to d; showMain switches back to the spreadsheet canvas.
	 */
	public static void show(Displayable d) {
		instance.display.setCurrent(d);
	}
	public static void showMain() {
		instance.display.setCurrent(instance.canvas);
	}

	/**
	 * The header strip also carries the gold prompt, number entry and cell editing text, so those
	 * updates repaint only this strip.
	 */
	public final void repaintTop() {
		canvas.repaint(0, 0, width, headerH);
	}
	public final void repaintCell(int row, int col) {
		// The on-screen rectangle comes from screenX and screenY plus the scaled column width and
		// row height.
		canvas.repaint(screenX(col), screenY(row), cellSize(0, col), cellSize(1, row));
	}
	public final void repaintAll() {
		canvas.repaint();
	}
	private void scrollColumn(int col, int direction) {
		// w is the width left for cells beside the row header. In every branch viewEndX - offsetX
		// ends up equal to w.
		int w = width - headerW;
		
		cursorCol = col;

		// Direction 1 puts col at the left edge; -1 puts its right edge at the view end; 0 only
		// applies the clamps below.
		if (direction == 1) { // show suffix
			offsetX = position(0, col);
			viewEndX = offsetX + w;
		}
		else if (direction == -1) { // show prefix
			viewEndX = position(0, col + 1);
			offsetX = viewEndX - w;
		}
		if (offsetX < 0) { // show beginning
			offsetX = 0;
			viewEndX = w;
		}
		else {
			// mx is the pixel end of the whole sheet. Example with w 100 and mx 300: direction 1
			// for a column at 250 gives 250..350, which is clamped to 200..300. When mx is no more
			// than w, nothing clamps the end.
			int mx = position(0, grid.visibleCols);

			if (viewEndX > mx && mx > w) { // show ending
				viewEndX = mx;
				offsetX = viewEndX - w;
			}
		}
	}
	private void scrollRow(int row, int direction) {
		// Same computation as scrollColumn, with heights and rows in place of widths and columns.
		int h = height - headerH;
		
		cursorRow = row;

		if (direction == 1) { // show suffix
			offsetY = position(1, row);
			viewEndY = offsetY + h;
		}
		else if (direction == -1) { // show prefix
			viewEndY = position(1, row + 1);
			offsetY = viewEndY - h;
		}
		if (offsetY < 0) { // show beginning
			offsetY = 0;
			viewEndY = h;
		}
		else {
			int mx = position(1, grid.visibleRows);

			if (viewEndY > mx && mx > h) { // show ending
				viewEndY = mx;
				offsetY = viewEndY - h;
			}
		}
	}
	/**
	 * Until start has created the grid, only a wait message is drawn. After that, the column range
	 * and then the row range overlapping the clip are found, and each header region and the cell
	 * area is drawn only if it overlaps the clip.
	 */
	public final void render(Graphics g) {
		if (grid == null) {
			g.drawString("please wait", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
			
			return;
		}

		// The clip is stored in fields and tested against each region with CellRange.overlaps.
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();

		g.setColor(background);
		g.fillRect(0, 0, width, height);
		g.setFont(font);

		int pos, size;
		int firstCol, lastCol;
		boolean colHeader = CellRange.overlaps(clipX, clipY, clipX + clipW, clipY + clipH,
			headerW, 0, width - 1, headerH - 1);
		// clipLeft and clipRight are the clip's left and right edges in sheet pixels. When the
		// header is drawn, the range starts at offsetX so every visible label is repainted.
		int clipLeft = offsetX + (clipX - headerW) - 1;
		int clipRight = clipLeft + clipW;

		if (colHeader)
			clipLeft = offsetX;

		// find the visible column range
		firstCol = -1;
		// lastCol stays the last column unless some column starts at or past clipRight. Example
		// with 64-pixel columns, offsetX 0 and clipW 20: clipLeft is -1 and clipRight 19, so
		// firstCol is 0 and the loop stops at i 1 with lastCol 0.
		lastCol = grid.visibleCols - 1;
		pos = 0;
		// firstCol is the first column extending past clipLeft, and lastCol is the last column
		// starting before clipRight.
		for (int i = 0; i < grid.visibleCols; i++) {
			if (pos >= clipRight) {
				lastCol = i - 1;
				break;
			}

			size = cellSize(0, i);
			if (firstCol == -1 && (pos >= clipLeft || pos + size > clipLeft))
				firstCol = i;

			pos += size;
		}

		if (colHeader) {
			g.setColor(headerBg);
			g.fillRect(headerW, 0, width - 1, headerH - 1);
			g.setColor(gridColor);
			g.drawLine(headerW, headerH, width, headerH);
			g.setColor(textColor);
			// The strip shows, in order of priority: the pending gold keys joined by '-', the
			// number buffer in mode 2, the cell address and body in mode 4, and otherwise the
			// column labels.
			if (goldPending) {
				StringBuffer msg = new StringBuffer("GOLD? ");

				for (int i = 0; i < goldCount; i++) {
					if (i != 0)
						msg.append('-');
					msg.append(canvas.getKeyName(goldKeys[i]));
				}
				g.drawString(msg.toString(), 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			else if (mode == 2) // number entry
				g.drawString("NUM: " + numBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			else if (mode == 4) { // cell editing
				StringBuffer sb = new StringBuffer();

				sb.append('[');
				sb.append(CellRange.formatCell(cursorRow, cursorCol, 0));
				sb.append("]: ");
				sb.append(cellAt(cursorRow, cursorCol).body.toDisplayString());

				g.drawString(sb.toString(), 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			else {
				// Keeps the labels right of the row header; the full-screen clip is restored after
				// the loop.
				g.setClip(headerW, 0, width - headerW, headerH);
				// pos starts one pixel left of the first visible column. Each step adds a column
				// width and draws that column's right border.
				pos = screenX(firstCol) - 1;
				g.setColor(gridColor);
				g.drawLine(pos, 0, pos, headerH);

				for (int i = firstCol; i <= lastCol; i++) {
					size = cellSize(0, i);
					pos += size;
					g.setColor(gridColor);
					g.drawLine(pos, 0, pos, headerH);
					g.setColor(textColor);
					// centred between the column's left and right borders
					g.drawString(grid.getSizeEntry(0, i).label(0), (pos - size + pos) / 2, headerH - 1,
						Graphics.HCENTER | Graphics.BOTTOM);
				}
				
				g.setClip(0, 0, width, height);
			}
		}
		
		int firstRow, lastRow;
		boolean rowHeader = CellRange.overlaps(clipX, clipY, clipX + clipW, clipY + clipH,
			0, headerH, headerW - 1, height - 1);
		// Same as the column range: clipTop and clipBottom are sheet rows of pixels, and clipTop
		// drops to offsetY when the row header is repainted.
		int clipTop = offsetY + (clipY - headerH) - 1;
		int clipBottom = clipTop + clipH;

		if (rowHeader)
			clipTop = offsetY;

		// find the visible row range
		firstRow = -1;
		lastRow = grid.visibleRows - 1;
		pos = 0;
		for (int i = 0; i < grid.visibleRows; i++) {
			if (pos >= clipBottom) {
				lastRow = i - 1;
				break;
			}

			size = cellSize(1, i);
			if (firstRow == -1 && (pos >= clipTop || pos + size > clipTop))
				firstRow = i;

			pos += size;
		}

		if (rowHeader) {
			g.setColor(headerBg);
			g.fillRect(0, headerH, headerW - 1, height - 1);
			g.setColor(gridColor);
			g.drawLine(headerW, headerH, headerW, height);
			g.setClip(0, headerH, headerW, height - headerH);
			// Row labels sit right-aligned in the header, with their bottom one pixel above each
			// row's lower border.
			pos = screenY(firstRow) - 1;
			g.drawLine(0, pos, headerW, pos);

			for (int i = firstRow; i <= lastRow; i++) {
				size = cellSize(1, i);
				pos += size;
				g.setColor(gridColor);
				g.drawLine(0, pos, headerW, pos);
				g.setColor(textColor);
				g.drawString(grid.getSizeEntry(1, i).label(1), headerW - 1, pos - 1,
					Graphics.RIGHT | Graphics.BOTTOM);
			}
			
			g.setClip(0, 0, width, height);
		}

		if (CellRange.overlaps(clipX, clipY, clipX + clipW, clipY + clipH,
			headerW + 1, headerH + 1, width, height)) {
			// Each cell is drawn with the clip reset to the cell area, because drawCell narrows it
			// to the cell's own rectangle.
			g.setClip(headerW + 1, headerH + 1, width - headerW - 1, height - headerH - 1);

			for (int i = firstRow; i <= lastRow; i++) {
				for (int j = lastCol; j >= firstCol; j--) {
					// The XOR shows the cursor in the unselected colours when it lies inside the
					// selection, so it stays visible. With the empty selection set by reset, iss
					// is false for every cell.
					boolean isc = i == cursorRow && j == cursorCol;
					boolean iss = j >= selMinCol && j <= selMaxCol && i >= selMinRow && i <= selMaxRow;
				
					g.setClip(headerW + 1, headerH + 1, width - headerW, height - headerH);
					drawCell(g, i, j, isc ^ iss);
				}
			}
		}
	}
	private void drawCell(Graphics g, int row, int col, boolean selected) {
		int ex, ey, ew, eh;
		int mx, my;
		boolean drawSep = true;

		// The cell is clipped to its own rectangle and filled first. A string is drawn
		// left-aligned at ex+1, and any other value right-aligned at mx-2. Text spilling from a
		// string to the left is drawn here only if this cell is blank. The right separator is
		// skipped when text runs on into a blank neighbour.
		ex = screenX(col);
		ey = screenY(row);
		ew = cellSize(0, col);
		eh = cellSize(1, row);

		mx = ex + ew;
		my = ey + eh;
		g.clipRect(ex, ey, ew, eh);
	
		g.setColor(selected ? selectedBg : background);
		g.fillRect(ex, ey, ew, eh);
	
		TypedExpression cell = cellAt(row, col);
		String text;
		int neededWidth;

		SExpression s;

		// A NIL value with neither flag bit set is a blank cell, which may show overflow from a
		// string to its left.
		if ((s = cell.value) == SExpression.NIL && (cell.viewOptions & 3) == 0) {
			int span = 0;

			// an empty cell may show text overflowing from a string cell to its left
			for (int i = col - 1; i >= 0; i--) {
				// span is the width of the columns from i to col-1, so text at ex+1-span lines up
				// with column i's own text. Example: a string in col 2 that is 40 px wide, drawn
				// from col 3, starts at ex-39. The loop stops at the first non-NIL cell, so a
				// number blocks spill from further left.
				span += cellSize(0, i);
				cell = cellAt(row, i);
				if ((s = cell.value) != SExpression.NIL) {
					if (s.typeCode() == StringFlag) {
						text = cell.text();
						// Spill is drawn only when the text plus 3 px of padding is wider than the
						// columns it has crossed.
						if ((neededWidth = font.stringWidth(text) + 3) > span) {
							g.setColor(selected ? selectedText : normalText);
							g.drawString(text, ex + 1 - span, ey + 1, Graphics.LEFT | Graphics.TOP);
							// The separator is dropped only if the next cell is blank and the text
							// also runs past this cell.
							if (grid.isBlankAt(row, col + 1) && neededWidth > span + ew)
								drawSep = false;
						}
					}
					
					break;
				}
			}
		}
		else {
			g.setColor(selected ? selectedText : normalText);
			text = cell.text();
			neededWidth = font.stringWidth(text);

			if (s.typeCode() == StringFlag) {
				g.drawString(text, ex + 1, ey + 1, Graphics.LEFT | Graphics.TOP);
				if (grid.isBlankAt(row, col + 1) && neededWidth + 3 > ew)
					drawSep = false;
			}
			else {
				// Non-string text that does not fit with 3 px of padding is replaced by "#######".
				if (neededWidth + 3 > ew)
					text = "#######";
				g.drawString(text, mx - 2, ey + 1, Graphics.RIGHT | Graphics.TOP);
			}
		}

		g.setColor(selected ? cursorColor : gridColor);
		if (drawSep)
			g.drawLine(mx - 1, ey, mx - 1, my - 2);
		// The bottom border is drawn in every case, one pixel shorter when the cell is selected.
		g.drawLine(ex, my - 1, mx - (selected ? 2 : 1), my - 1);
	}

	public final TypedExpression cellAt(int row, int col) {
		return grid.getCell(row, col);
	}
	public final SExpression valueAt(int row, int col) {
		return grid.getValue(row, col);
	}	
	public final void reset() {
		// scrollColumn and scrollRow already set the cursor to 0, so the moveColumn and moveRow
		// calls that follow return 0 at once.
		scrollColumn(0, 1);
		scrollRow(0, 1);
		moveColumn(0);
		moveRow(0);
		// A minimum above the maximum makes the selection empty, so render marks no cell as
		// selected.
		selMinRow = 1000;
		selMinCol = 1000;
		selMaxRow = -1;
		selMaxCol = -1;
	}
	public final String property(String name) {
		return midlet.getAppProperty(name);
	}

	private int cellSize(int i, int j) {
		// i picks the axis (0 columns, 1 rows). Sizes are stored in 64ths of cellDims[i], and
		// division truncates: size 128 with cellW 6 gives 12 px.
		return grid.getSizeEntry(i, j).size * cellDims[i] / 64;
	}
	private int position(int i, int size) {
		// The second argument is a column or row index. Scrolling and rendering use the result as
		// the sheet pixel where that index starts; position(0, visibleCols) is the total sheet
		// width.
		return grid.offsetOf(i, size) * cellDims[i] / 64;
	}
	private int screenX(int col) {
		// Sheet pixel minus scroll offset, shifted past the row header and its 1-pixel border.
		return position(0, col) - offsetX + headerW + 1;
	}
	private int screenY(int row) {
		return position(1, row) - offsetY + headerH + 1;
	}

	public MIDlet midlet;
	public Canvas canvas;
	public Display display;
	public Font font = Font.getDefaultFont();

	public boolean started = false;
	/**
	 * The visible window in sheet pixels; viewEnd minus offset is the cell area size after any
	 * scroll.
	 */
	public int offsetX, offsetY;
	public int viewEndX, viewEndY;
	public int cursorCol, cursorRow;
	public int selMinCol, selMinRow, selMaxCol, selMaxRow;

	public int cellW, cellH;
	/**
	 * Index 0 is the character width and index 1 the line height, matching the axis argument of
	 * cellSize and position.
	 */
	public int[] cellDims = new int[2];
	public int width, height;
	public int headerW, headerH; // length of headers

	public int textColor = 0x000000;
	public int headerBg = 0xFFFFFF;
	public int normalText = 0x000000;
	public int background = 0xFFFFFF;
	public int gridColor = 0x000000;
	public int cursorColor = 0xFFFFFF;
	public int selectedText = 0xFFFFFF;
	public int selectedBg = 0x000000;

	public Spreadsheet grid;
	/**
	 * render treats 2 as number entry and 4 as cell editing; start sets 1.
	 */
	public int mode;
	public boolean goldPending;
	public int goldKey = Canvas.KEY_POUND;
	/**
	 * The capacity caps a gold sequence at 10 keys, after which onKey ends gold mode.
	 */
	public final short[] goldKeys = new short[10];
	public int goldCount;
	
	public String numBuffer;

	public static AppController instance;
	/**
	 * Holds the newest 30 lines, filled by logLine.
	 */
	public static final Vector logLines = new Vector(30);
	public static int logLevel = 1;

	public int clipX, clipY, clipW, clipH;
}
