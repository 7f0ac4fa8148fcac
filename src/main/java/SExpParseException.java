/**
 * Parse error whose message appends the parser's current line, counted from one.
 */
public final class SExpParseException extends Exception {
	public SExpParseException( String msg ) {
		super( msg + ", line: " + (SExpression.lineNumber + 1) );
	}
}
