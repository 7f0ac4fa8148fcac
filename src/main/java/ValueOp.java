/**
 * Builtin code of the name table that registered it; apply runs that builtin.
 */
public class ValueOp extends Operator {
	public ValueOp( int code ) {
		this.code = code;
	}

	public SExpression apply( Expression expr ) throws SExpException {
		// The code goes back to the table that Symbols.init set in table.
		return table.dispatch( code, expr );
	}

	public SExpression getOperator() {
		// NIL means the calls print as name(args); NameEntry.writeCall looks for Builtins.OPERATOR
		// instead.
		return NIL;
	}

	public final int code;
	public Symbols table;
}
