/**
 * Base of every name table. The names' text is kept as bytes in memory and their entries in ops.
 * A table of builtins lists its names by code in names(): a builtin's index in ops is its code, and
 * its entry is bound to a ValueOp that calls dispatch with that code.
 */
public class Symbols {
	/**
	 * The builtin names of this table indexed by code, null where a code is unused.
	 */
	protected String[] names() {
		return new String[0];
	}

	/**
	 * The operator bound to builtin code; a table whose calls print infix gives a SeparatedListOp.
	 */
	protected ValueOp newOp( int code ) {
		return new ValueOp( code );
	}

	public void init() {
		// memory is sized to the exact byte count of the builtin names, and ops to one slot per
		// code.
		String[] names = names();
		int bytes = 0;
		for( int i = 0; i < names.length; ++i ) {
			if( names[i] != null ) bytes += SExpression.toBytes( names[i] ).length;
		}
		memory = new byte[ bytes ];
		ops = new NameEntry[ names.length ];
		namesArrayCount = 0;
		// namesCount is set to each code in turn, so allocate puts every name at its code
		for( int code = 0; code < names.length; ++code ) {
			namesCount = code;
			if( names[code] != null ) {
				ValueOp op = newOp( code );
				// Setting table lets the ValueOp's apply dispatch back to this table.
				op.table = this;
				allocate( names[code] ).setValue( op );
			}
		}
		// After init, find searches every code, skipping the null slots.
		namesCount = names.length;
	}

	public FunctionName find( String name ) {
		// A linear search that returns the first entry with that name.
		for( int i = 0; i < namesCount; ++i ) {
			if( ops[i] != null && ops[i].name().equals( name ) ) return ops[i];
		}
		return null;
	}

	/**
	 * A full table throws ArrayIndexOutOfBoundsException and keeps its counts.
	 */
	public NameEntry allocate( String name ) {
		byte[] text = SExpression.toBytes( name );
		NameEntry entry = new NameEntry( this, namesArrayCount, text.length );
		// The entry takes slot namesCount in ops, and its text is appended to memory after the
		// names already stored.
		ops[ namesCount ] = entry;
		System.arraycopy( text, 0, memory, namesArrayCount, text.length );
		namesArrayCount += text.length;
		namesCount++;
		return entry;
	}

	/**
	 * Runs builtin code of this table on the call expr.
	 */
	public SExpression dispatch( int code, Expression expr ) throws SExpException {
		throw new SExpException( "no builtin " + code, expr );
	}

	public byte[] memory;
	public NameEntry[] ops;
	public int namesArrayCount;
	public int namesCount;
}
