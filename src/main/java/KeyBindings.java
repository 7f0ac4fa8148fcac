/*
 * Keeps every binding in one shared Vector, searched front to back, so the earliest matching
 * binding wins. add appends an entry and hands it back for the caller to fill in its mode, keys,
 * label or command. The finders tell the kinds apart by which fields are set: a key entry has
 * neither command nor keys, a gold entry has keys, and a command entry has its command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The key, gold-key and command bindings, in the order they were made; the value of the entry
 * that matches is the task to queue. A key binding keeps its mode (0 serves every mode), its game
 * action, and its key code in priority; a gold binding its keys; a command binding its command.
 */
public final class KeyBindings {
	public static final Symbols symbols = CellBuiltins.instance;
	public static final Vector entries = new Vector();

	public static CommandEntry add( SExpression value ) {
		CommandEntry e = new CommandEntry();
		e.value = value;
		entries.addElement( e );
		return e;
	}

	/**
	 * Key codes are matched first, game actions only then.
	 */
	public static CommandEntry findKey( int mode, int gameAction, int keyCode ) {
		for( int pass = 0; pass < 2; ++pass ) {
			for( int i = 0; i < entries.size(); ++i ) {
				CommandEntry e = (CommandEntry) entries.elementAt(i);
				// Only key entries qualify, and a mode of 0 matches every mode.
				if( e.command == null && e.keys == null && (e.mode == mode || e.mode == 0)
					&& (pass == 0 ? e.priority == keyCode : e.priority == 0 && e.gameAction == gameAction) ) return e;
			}
		}
		return null;
	}

	/**
	 * The whole sequence of count keys must match.
	 */
	public static CommandEntry findGold( short[] keys, int count ) {
		for( int i = 0; i < entries.size(); ++i ) {
			CommandEntry e = (CommandEntry) entries.elementAt(i);
			// Only a sequence of exactly count keys can match; a binding whose keys are a prefix
			// of the sequence does not.
			if( e.keys == null || e.keys.items.length != count ) continue;
			int j = 0;
			while( j < count && ((ShortValue) e.keys.items[j]).value == keys[j] ) j++;
			if( j == count ) return e;
		}
		return null;
	}

	public static CommandEntry findCommand( Command command ) {
		for( int i = 0; i < entries.size(); ++i ) {
			CommandEntry e = (CommandEntry) entries.elementAt(i);
			// Commands match by identity, not by label.
			if( e.command == command ) return e;
		}
		return null;
	}
}
