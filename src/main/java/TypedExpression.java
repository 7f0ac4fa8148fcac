public final class TypedExpression extends SExpression {
    /**
     * Row, col and viewOptions are narrowed to short. value starts as NIL, so isEmpty is true until
     * value is set.
     */
    public TypedExpression( int row, int col, SExpression body, int viewOptions ) {
		this.row = (short) row;
		this.col = (short) col;
		this.body = body;
		this.value = NIL;
		this.viewOptions = (short) viewOptions;
	}
	
	public final String text() {
		// the low two bits of the view options select the display mode
		int opt = viewOptions & 3;	
		if( opt == 1 ) return body.toString();
		if( opt == 2 ) return getFormulaString();
		// Modes 0 and 3 print the value, using the full viewOptions as the level.
		return value.toStringWithLevel( viewOptions );
	}
	
	public final boolean isEmpty() {
		if( value == NIL ) return true;
		return false;
	}
			
	/**
	 * Body types that are not plain values are shown with a leading '='.
	 */
	private boolean isFormula() {
		int flag = body.typeCode();
		switch( flag ) {
			case SExpression.FunctionNameFlag:
			case SExpression.NameFlag:
			case SExpression.ExpressionFlag:
			case SExpression.ValueListFlag:
			case SExpression.ErrorFlag:
			case SExpression.DateTimeFlag:
			case SExpression.OperatorFlag:
			case SExpression.SpreadsheetFlag:
			case SExpression.CellReferenceFlag:
			case SExpression.TypedExpressionFlag:
				return true;
		}
		return false;
	}
	
	public final String getFormulaString() {
		StringBuffer buf = new StringBuffer( 40 );
		if( isFormula() ) {
			buf.append( '=' );
			body.printValue( buf );
		} else {
			body.printWithLevel( buf, viewOptions );
		}
		return new String( buf );
	}
	
	public final int typeCode() {
		return TypedExpressionFlag;
	}
	
	/**
	 * Only parts 0 to 4 are exported through asCompound; value at part 5 is reachable through
	 * getPart alone.
	 */
	public final int size() {
		return 5;
	}
	
	public final SExpression getPart( int n ) {
		switch( n ) {
			case 0: return Constants.instance.ops[18];
			case 1: return new ShortValue( row );
			case 2: return new ShortValue( col );
			case 3: return body;
			case 4: return new ShortValue( viewOptions );
			case 5: return value;
		}
		return super.getPart( n );
	}
	
	/**
	 * Arguments are row, col, body, viewOptions. The body is rebased relative to row and col.
	 */
	public static SExpression fromCompound( Expression expr ) throws SExpException {
		int row = ((ShortValue) expr.firstValue()).value;
		int col = ((ShortValue) expr.secondValue()).value;
		SExpression body = Spreadsheet.rebaseRefs( expr.thirdArg(), row, col );
		int viewOptions = ((ShortValue) expr.getArgValue(4)).value;
		return new TypedExpression( row, col, body, viewOptions );
	}

	public final int hashCode() {
		// Row goes in the high 16 bits and col in the low bits, so row 2, col 5 gives 0x20005 =
		// 131077.
		return (row << 16) | col;
	}
	
	/**
	 * Equality depends only on hashCode, so any object with a matching hash counts as equal; this
	 * lets getCell look a cell up by an Integer key. null is equal to nothing.
	 */
	public final boolean equals( Object obj ) {
		if( obj != null && hashCode() == obj.hashCode() ) return true;
		return false;
	}
	
	public SExpression body;
	public SExpression value;
	public short row;
	public short col;
	public short viewOptions;
}
