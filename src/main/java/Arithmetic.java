/**
 * Arithmetic on shorts, longs and decimals, which mix through convertTo; NIL counts as zero and an
 * error value passes through. add, sub, mul, div, neg and paren print infix; sum adds values,
 * lists and ranges.
 */
public final class Arithmetic extends Symbols {
	/**
	 * The shared table; Builtins.call puts its ops entries at the head of parsed formulas.
	 */
	public static final Arithmetic instance = new Arithmetic();

	public static final int ADD = 0;
	public static final int SUB = 1;
	public static final int MUL = 2;
	public static final int DIV = 3;
	public static final int SUM = 4;
	/**
	 * NEG and PAREN sit at 34 and 39, past SUM, so the codes in between stay unused.
	 */
	public static final int NEG = 34;
	public static final int PAREN = 39;

	protected String[] names() {
		// Sized 40 so PAREN, the highest code, has a slot; Symbols.init gives the null slots no
		// entry.
		String[] names = new String[40];
		names[ADD] = "add";
		names[SUB] = "sub";
		names[MUL] = "mul";
		names[DIV] = "div";
		names[SUM] = "sum";
		names[NEG] = "neg";
		names[PAREN] = "paren";
		return names;
	}

	protected ValueOp newOp( int code ) {
		return code == SUM ? new ValueOp( code )
			: new SeparatedListOp( Builtins.instance, code <= DIV ? "+-*/".substring( code, code + 1 ) : ",", code );
	}

	public SExpression dispatch( int code, Expression expr ) throws SExpException {
		switch( code ) {
			case NEG:
				// neg is 0 - x, so a short stays a short unless the result doesn't fit: neg of
				// -32768 gives long 32768.
				return calc( SUB, ShortValue.zero, expr.firstValue() );
			case PAREN:
				// paren gives its inner value unchanged; it is there only so the formula prints
				// with its parentheses.
				return expr.firstValue();
			case SUM:
				// Starting from short 0 makes a sum with no arguments 0. getArg keeps each
				// argument unevaluated so sum can see a CellRange as a range.
				SExpression total = ShortValue.zero;
				for( int i = 1; i < expr.size(); ++i ) {
					total = sum( total, expr.getArg(i) );
				}
				return total;
			default:
				SExpression result = expr.firstValue();
				// Left to right from the first value: (sub 10 3 2) is (10 - 3) - 2 = 5.
				for( int i = 2; i < expr.size(); ++i ) {
					result = calc( code, result, expr.getArgValue(i) );
				}
				return result;
		}
	}

	private static SExpression sum( SExpression total, SExpression arg ) throws SExpException {
		// A deleted range is not walked; it is evaluated like any other argument. A live one adds
		// the current value of each cell, row by row.
		if( arg instanceof CellRange && (((CellRange) arg).flags & CellRange.RANGE_DELETED) == 0 ) {
			CellRange range = (CellRange) arg;
			for( int row = range.row1; row <= range.row2; ++row ) {
				for( int col = range.col1; col <= range.col2; ++col ) {
					total = calc( ADD, total, AppController.instance.valueAt( row, col ) );
				}
			}
			return total;
		}
		SExpression value = arg.evaluate();
		if( value instanceof ValueList ) {
			SExpression[] items = ((ValueList) value).items;
			for( int i = 0; i < items.length; ++i ) {
				// Items go back through sum, so ranges and lists nested in a list are added too.
				total = sum( total, items[i] );
			}
			return total;
		}
		return calc( ADD, total, value );
	}

	/**
	 * Both values are converted to the wider of short, long and decimal; a short result that does
	 * not fit becomes a long.
	 */
	public static SExpression calc( int code, SExpression a, SExpression b ) throws SExpException {
		// An error in a passes through even when b holds an error too.
		if( a instanceof ErrorValue ) return a;
		if( b instanceof ErrorValue ) return b;
		int type = Math.max( a.typeCode(), b.typeCode() );
		// Type codes below ShortFlag are raised to short and those above DecimalFlag lowered to
		// decimal, so the work below is always on one of the three types.
		type = type < SExpression.ShortFlag ? SExpression.ShortFlag : type > SExpression.DecimalFlag ? SExpression.DecimalFlag : type;
		a = a.convertTo( type );
		b = b.convertTo( type );
		if( type == SExpression.DecimalFlag ) {
			// The Calendar operations change their receiver, so a's number is copied first; b's is
			// only read.
			Calendar x = new Calendar( ((DecimalValue) a).number );
			Calendar y = ((DecimalValue) b).number;
			// Checked here so a zero divisor gives an SExpException and not the
			// ArithmeticException of Calendar.over.
			if( code == DIV && y.signum() == 0 ) throw new SExpException( "division by zero" );
			if( code == ADD ) x.plus( y );
			else if( code == SUB ) x.minus( y );
			else if( code == MUL ) x.times( y );
			else x.over( y );
			return new DecimalValue( x );
		}
		long x = type == SExpression.ShortFlag ? ((ShortValue) a).value : ((LongValue) a).value;
		long y = type == SExpression.ShortFlag ? ((ShortValue) b).value : ((LongValue) b).value;
		if( code == DIV && y == 0 ) throw new SExpException( "division by zero" );
		// Division cuts toward zero: 7 / 2 gives 3, and -7 / 2 gives -3.
		long r = code == ADD ? x + y : code == SUB ? x - y : code == MUL ? x * y : x / y;
		// 200 * 200 = 40000 does not survive the short cast and becomes a long; once the type is
		// long, a small result stays a long.
		return type == SExpression.ShortFlag && r == (short) r ? ShortValue.valueOf( (int) r ) : new LongValue( r );
	}

	/**
	 * The sign of a - b.
	 */
	public static int compare( SExpression a, SExpression b ) throws SExpException {
		// Subtracting makes both values widen to a common type first, so a short and a decimal
		// compare by value.
		SExpression d = calc( SUB, a, b );
		if( d instanceof DecimalValue ) return ((DecimalValue) d).number.signum();
		long r = d instanceof ShortValue ? ((ShortValue) d).value : ((LongValue) d).value;
		// The sign of the short or long difference.
		return r < 0 ? -1 : r > 0 ? 1 : 0;
	}
}
