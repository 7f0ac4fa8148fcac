/**
 * Evaluation error whose message can append the offending s-expression's printed form.
 */
public final class SExpException extends Exception {
    public SExpException( String msg, SExpression funArgs ) {
		super( msg + ", s-exp=" + funArgs.toString() );
	}
	
	public SExpException( String msg ) {
		super( msg );
	}
	
}
