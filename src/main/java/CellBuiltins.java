/*
 * Runs the sheet screen's builtins by code, working on AppController's grid, cursor, selection and
 * mode. Binding builtins add entries to KeyBindings, which the key and command handlers search
 * later to find the task to queue. form stores its FormBuilder in the static form and makes its
 * screen the task thread's display, and formok later evaluates that same builder. Builtins that
 * change cells recalculate the whole grid and repaint.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The builtins of the sheet screen: bindings, forms, the cursor and its cell, shifts and copies,
 * record stores, the log and exit. Codes 3 (field) and 10 (form) are what FormBuilder looks for.
 */
public final class CellBuiltins extends Symbols {
	public static final CellBuiltins instance = new CellBuiltins();

	/**
	 * Shared by identity: KeyBindings.findCommand matches commands with ==, so the bindings made
	 * in init fire for these exact objects.
	 */
	public static final Command OK = new Command( "OK", Command.OK, 1 );
	public static final Command CANCEL = new Command( "Cancel", Command.CANCEL, 1 );
	public static final Command BACK = new Command( "Back", Command.BACK, 1 );

	/**
	 * The form that OK reads back.
	 */
	public static FormBuilder form;

	protected String[] names() {
		// A builtin's code is its position here, from bindkey at 0 to exit at 28, matching the
		// cases of run.
		return new String[] { "bindkey", "bindgold", "command", "field", "formok", "showmain", "move",
			"home", "mark", "mode", "form", "numkey", "numenter", "settext", "setcell", "formula",
			"cellname", "recalc", "shift", "copy", "view", "resize", "save", "open", "remove",
			"stores", "now", "log", "exit" };
	}

	/**
	 * OK runs the form's body; Cancel and Back return to the sheet.
	 */
	public void init() {
		// super.init fills ops first; the bindings below need ops[4] (formok) and ops[5]
		// (showmain).
		super.init();
		// Each binding is a call of formok or showmain with no arguments, tied to one of the
		// shared commands.
		KeyBindings.add( new UnaryOperation( ops[4] ) ).command = OK;
		KeyBindings.add( new UnaryOperation( ops[5] ) ).command = CANCEL;
		KeyBindings.add( new UnaryOperation( ops[5] ) ).command = BACK;
	}

	public SExpression dispatch( int code, Expression expr ) throws SExpException {
		try {
			// SExpException and runtime exceptions pass through unchanged; any other checked
			// exception becomes an SExpException with its message.
			return run( code, expr );
		} catch( SExpException e ) {
			throw e;
		} catch( RuntimeException e ) {
			throw e;
		} catch( Exception e ) {
			throw new SExpException( e.getMessage() );
		}
	}

	private SExpression run( int code, Expression expr ) throws Exception {
		AppController app = AppController.instance;
		Spreadsheet grid = app.grid;
		CommandEntry e;
		switch( code ) {
			case 0: // bindkey mode gameAction keyCode task
				// The task is the fifth element (index 4), kept unevaluated so it runs only when
				// the key is pressed; priority holds the key code.
				e = KeyBindings.add( expr.getArg(4) );
				e.mode = expr.firstShort();
				e.gameAction = expr.secondShort();
				e.priority = expr.thirdShort();
				break;
			case 1: // bindgold keyCode ... task
				e = KeyBindings.add( expr.getArg( expr.size() - 1 ) );
				// Every element between the name and the last one is part of the key sequence,
				// which findGold must match in full.
				e.keys = new ValueList( expr, 1, expr.size() - 1 );
				break;
			case 2: // command label priority task
				e = KeyBindings.add( expr.thirdArg() );
				e.label = expr.firstString();
				e.priority = expr.secondShort();
				// The label is also the command's text and the priority its Command priority; the
				// command shows on the sheet canvas.
				e.command = new Command( e.label, Command.SCREEN, e.priority );
				app.canvas.addCommand( e.command );
				break;
			case 3: // field type label initial, outside a form
				// Outside a form, field just gives its initial value.
				return expr.thirdValue();
			case 4: // formok
				// The display is set back to the canvas before the body runs, so a body that
				// builds another form replaces it with that form's screen.
				LispTaskThread.current.display = app.canvas;
				return form.evaluate().force();
			case 5: // showmain
				AppController.showMain();
				break;
			case 6: // move rows columns
				app.moveRow( app.cursorRow + expr.firstShort() );
				app.moveColumn( app.cursorCol + expr.secondShort() );
				app.repaintAll();
				break;
			case 7: // home
				app.reset();
				app.repaintAll();
				break;
			case 8: // mark: the block grows to the cursor
				// The selection grows to take in the cursor and never shrinks.
				app.selMinRow = Math.min( app.selMinRow, app.cursorRow );
				app.selMinCol = Math.min( app.selMinCol, app.cursorCol );
				app.selMaxRow = Math.max( app.selMaxRow, app.cursorRow );
				app.selMaxCol = Math.max( app.selMaxCol, app.cursorCol );
				app.repaintAll();
				break;
			case 9: // mode [mode]
				// With no argument, mode only reports the current mode.
				if( expr.size() > 1 ) {
					app.setMode( expr.firstShort() );
					app.repaintTop();
				}
				return ShortValue.valueOf( app.mode );
			case 10: // form title body
				form = new FormBuilder( expr.firstArg(), expr.secondArg() );
				form.prepare();
				Displayable screen = form.buildScreen();
				screen.addCommand( OK );
				screen.addCommand( CANCEL );
				screen.setCommandListener( app );
				LispTaskThread.current.display = screen;
				break;
			case 11: // numkey digit
				if( app.mode != 2 ) app.setMode( 2 );
				// numBuffer is text, so the digit is appended: digits 1 then 2 give "12".
				app.numBuffer += expr.firstShort();
				app.repaintTop();
				break;
			case 12: // numenter
				String number = app.numBuffer;
				app.setMode( 1 );
				// The typed digits go into the cursor cell as formula text.
				grid.setFormulaText( app.cursorRow, app.cursorCol, number );
				recalc( app );
				break;
			case 13: // settext formula
				grid.setFormulaText( app.cursorRow, app.cursorCol, expr.firstString() );
				recalc( app );
				break;
			case 14: // setcell row col s-expression
				// setcell takes the cell at any row and column, given as s-expression text rather
				// than formula text.
				grid.setFormula( expr.firstShort(), expr.secondShort(), expr.thirdString() );
				recalc( app );
				break;
			case 15: // formula
				return new StringAtom( app.cellAt( app.cursorRow, app.cursorCol ).getFormulaString() );
			case 16: // cellname
				return new StringAtom( CellRange.formatCell( app.cursorRow, app.cursorCol, 0 ) );
			case 17: // recalc
				recalc( app );
				break;
			case 18: // shift rows columns, at the cursor
				grid.shiftCells( app.cursorRow, app.cursorCol, expr.firstShort(), expr.secondShort() );
				recalc( app );
				break;
			case 19: // copy rows columns, the cursor cell by that offset
				grid.copyCell( app.cursorRow, app.cursorCol, expr.firstShort(), expr.secondShort() );
				recalc( app );
				break;
			case 20: // view [options]
				TypedExpression cell = app.cellAt( app.cursorRow, app.cursorCol );
				if( expr.size() > 1 ) {
					cell.viewOptions = expr.firstShort();
					app.repaintAll();
				}
				return ShortValue.valueOf( cell.viewOptions );
			case 21: // resize width, of the cursor column in 64ths of a character
				// The entry is stored keyed by itself, so the new width counts whether the column
				// had a size entry before or not.
				CellReference size = grid.getSizeEntry( 0, app.cursorCol );
				size.size = expr.firstShort();
				grid.colSizes.put( size, size );
				app.repaintAll();
				break;
			case 22: // save name
				// The title is set first, so the sheet is saved under the name it now carries.
				grid.title = expr.firstString();
				grid.save( grid.title );
				break;
			case 23: // open name
				// The loaded sheet replaces the grid before recalc, so recalc works on it.
				app.grid = Spreadsheet.load( expr.firstString() );
				recalc( app );
				break;
			case 24: // remove name
				Spreadsheet.deleteStore( expr.firstString() );
				break;
			case 25: // stores
				return Spreadsheet.getStoresList();
			case 26: // now
				return new DateTimeValue();
			case 27: // log
				Form log = new Form( "Log" );
				// The log lines appear in order, one per line.
				for( int i = 0; i < AppController.logLines.size(); ++i ) {
					log.append( AppController.logLines.elementAt(i) + "\n" );
				}
				log.addCommand( BACK );
				log.setCommandListener( app );
				LispTaskThread.current.display = log;
				break;
			default: // exit
				// Ends the MIDlet; ExitTest checks that the task thread stops as well.
				MicroCalcLite midlet = (MicroCalcLite) app.midlet;
				midlet.destroyApp( true );
				midlet.notifyDestroyed();
		}
		// Builtins that only act give NIL.
		return SExpression.NIL;
	}

	private static void recalc( AppController app ) throws CircularReferenceException {
		// Every cell is recalculated, not only the changed one, and then the whole screen
		// repaints.
		app.grid.recalculateAll( app );
		app.repaintAll();
	}
}
