/**
 * Call node of size 4 holding the function and three arguments; getArg maps indices 0 to 3 onto
 * them and throws IllegalArgumentException otherwise.
 */
public final class QuadList extends Expression {
    public QuadList( FunctionName f, SExpression e1, SExpression e2, SExpression e3 ) {
		super( f );
		e1th = e1;
		e2th = e2;
		e3th = e3;
	}
	
	public final int size() {
		return 4;
	}

	public final SExpression getArg( int n ) {
		if( n == 0 ) return function;
		if( n == 1 ) return e1th;
		if( n == 2 ) return e2th;
		if( n == 3 ) return e3th;
		throw new IllegalArgumentException();
	}
	
	public final SExpression e1th;
	public final SExpression e2th;
	public final SExpression e3th;
}
