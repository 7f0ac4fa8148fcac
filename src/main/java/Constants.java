/**
 * The names a value is printed with as an s-expression; a call of one rebuilds the value, which is
 * how a saved sheet is read back.
 */
public final class Constants extends Symbols {
	public static final Constants instance = new Constants();

	protected String[] names() {
		// Sized 81 so list, at code 80, has a slot; the unused codes get no entry.
		String[] names = new String[81];
		names[17] = "sheet";
		names[18] = "cell";
		names[19] = "range";
		names[34] = "date";
		names[35] = "size";
		names[63] = "error";
		names[80] = "list";
		return names;
	}

	public SExpression dispatch( int code, Expression expr ) throws SExpException {
		// The code is not used: every name rebuilds its value from the whole call, as when a saved
		// sheet is read back.
		return SExpression.fromCompound( expr );
	}
}
