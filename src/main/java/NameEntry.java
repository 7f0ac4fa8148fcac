/**
 * A name of a name table: its text lies in the table's memory, and it is bound to a value.
 */
public final class NameEntry extends FunctionName {
	/**
	 * The name is kept as an offset and a length into the table's memory, and not as a String.
	 */
	public NameEntry( Symbols table, int offset, int length ) {
		this.table = table;
		this.offset = offset;
		this.length = length;
	}

	public final String name() {
		// The text is read back from the table's bytes on each call.
		return SExpression.fromBytes( table.memory, offset, length );
	}

	public final SExpression getValue() {
		return value;
	}

	public final SExpression setValue( SExpression value ) {
		// Returns the value, so set gives back what it bound.
		return this.value = value;
	}

	/**
	 * Calls of an infix operator print through it, any other call as name(args).
	 */
	public final void writeCall( StringBuffer sb, Expression fargs ) {
		// Infix printing is chosen by the bound operator's getOperator being Builtins.OPERATOR.
		if( value instanceof ValueOp && ((ValueOp) value).getOperator() == Builtins.OPERATOR ) {
			((SeparatedListOp) value).appendTo( sb, fargs );
		} else super.writeCall( sb, fargs );
	}

	private final Symbols table;
	private final int offset;
	private final int length;
	private SExpression value;
}
