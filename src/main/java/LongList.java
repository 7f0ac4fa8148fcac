public final class LongList extends Expression {
    /**
     * Covers argument counts beyond the fixed-size nodes. elements excludes the function, so
     * getArg(n) reads elements[n-1].
     */
    public LongList( FunctionName functionValue, SExpression[] e ) {
		super( functionValue );
		elements = e;
	}
	
	public final SExpression getArg( int n ) {
		if( n == 0 ) return function;
		return elements[n-1];
	}
	
	public final int size() {
		return elements.length + 1;
	}

	public final SExpression[] elements;
}
