/**
 * (length list) and (nth n list), counting from 0.
 */
public final class ListBuiltins extends Symbols {
	public static final ListBuiltins instance = new ListBuiltins();

	protected String[] names() {
		return new String[] { "length", "nth" };
	}

	public SExpression dispatch( int code, Expression expr ) throws SExpException {
		// length gives the item count of its list argument.
		if( code == 0 ) return ShortValue.valueOf( expr.getArgList(1).items.length );
		// The list is argument 2 and the index the first argument; only the chosen item is
		// evaluated, and an index outside the list throws ArrayIndexOutOfBoundsException.
		return expr.getArgList(2).items[ expr.firstShort() ].evaluate();
	}
}
