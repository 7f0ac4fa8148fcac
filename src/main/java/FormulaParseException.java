/**
 * Checked exception from Builtins.parse, with what is wrong in the formula as its message.
 */
public final class FormulaParseException extends Exception {
	/**
	 * Builtins.parse gives the unexpected character or end, a bad number, or an address error
	 * here.
	 */
	public FormulaParseException( String msg ) {
		super( msg );
	}
}
