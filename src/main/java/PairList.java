/**
 * Call node of size 2: function at index 0, one argument at 1; other indices throw.
 */
public final class PairList extends Expression {
    public PairList( FunctionName f, SExpression e1 ) {
		super( f );
		e1th = e1;
	}
	
	public final int size() {
		return 2;
	}
	
	public final SExpression getArg( int n ) {
		if( n == 0 ) return function;
		if( n == 1 ) return e1th;
		throw new IllegalArgumentException();
	}
	
	public final SExpression e1th;
}
