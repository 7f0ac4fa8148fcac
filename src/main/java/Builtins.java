/*
 * Evaluates the core builtins by code and turns a cell's formula text into s-expressions. parse is
 * a recursive-descent parser over the shared fields text and position. sum calls product, product
 * calls unary, and unary calls primary, which recurses into sum for parentheses and call
 * arguments, so precedence comes from the depth of the calls. Operators become lists headed by
 * Arithmetic's entries through call, and a named call has its head resolved through NameTable.
 * parse is synchronized because every call shares text and position.
 */
import java.util.Vector;

/**
 * The core of the Lisp: set, defun, defmacro, load and property; and the parser of the formula
 * text that a cell is edited with.
 */
public final class Builtins extends Symbols {
	public static final Builtins instance = new Builtins();
	/**
	 * What getOperator gives for a builtin whose calls print infix, through SeparatedListOp.
	 */
	public static final SExpression OPERATOR = new SExpression();

	protected String[] names() {
		// A builtin's code is its position here: set 0, defun 1, defmacro 2, load 3, property 4,
		// matching the cases of dispatch.
		return new String[] { "set", "defun", "defmacro", "load", "property" };
	}

	public SExpression dispatch( int code, Expression expr ) throws SExpException {
		switch( code ) {
			case 0: // set: the name as written, then the value
				// The name is taken unevaluated so the name itself is bound, and setValue returns
				// what it stored, so set yields the value.
				return ((FunctionName) expr.firstArg()).setValue( expr.secondValue() );
			case 1: // defun: a call evaluates its arguments
			case 2: // defmacro: a call takes its arguments as written
				FunctionName f = (FunctionName) expr.firstArg();
				// The call's third element (index 2) is the parameter list and its fourth the
				// body; the evaluator is not kept here, and defun gives back the name.
				new LambdaEvaluator( code == 2, f, expr.getArgList(2), expr.thirdArg() );
				return f;
			case 3: // load
				try {
					// A parse error of the loaded resource becomes an SExpException with the same
					// message, so callers handle a single exception type.
					return SExpression.loadResource( expr.firstString() ).force();
				} catch( SExpParseException e ) {
					throw new SExpException( e.getMessage() );
				}
			default: // property
				String value = AppController.instance.property( expr.firstString() );
				// A missing property gives NIL rather than text.
				return value == null ? SExpression.NIL : new StringAtom( value );
		}
	}

	/**
	 * Text not starting with '=' is a literal. After '=' come numbers, "strings", addresses and
	 * ranges, name(args, ...) calls, unary minus, + - * / with the usual precedence, and
	 * parentheses, which are kept so the formula prints back as typed.
	 */
	public synchronized SExpression parse( String formula ) throws FormulaParseException {
		// The formula must not be empty, or charAt(0) throws. Plain text that reads as a number
		// becomes one ("12" a short, "1.5" a decimal); anything else, such as "abc", stays text.
		if( formula.charAt(0) != '=' ) {
			try {
				return number( formula );
			} catch( NumberFormatException e ) {
				return new StringAtom( formula );
			}
		}
		// Each call resets the parse state, so nothing carries over from an earlier formula.
		text = formula;
		position = 1;
		SExpression result = sum();
		// peek returns 0 only at the end, so leftover text after a whole expression is an error:
		// "=1 2" stops at '2'.
		if( peek() != 0 ) throw error();
		return result;
	}

	/**
	 * A whole number is a short when it fits, else a long; a trailing 'L' makes a long and a '.'
	 * a decimal.
	 */
	private static SExpression number( String s ) {
		// "7L" gives long 7; "1.5L" throws NumberFormatException, so as plain cell text it stays
		// text.
		if( s.endsWith( "L" ) ) return new LongValue( Long.parseLong( s.substring( 0, s.length() - 1 ) ) );
		if( s.indexOf( '.' ) >= 0 ) return new DecimalValue( s );
		long value = Long.parseLong( s );
		// "100" gives a short, while "40000" does not survive the short cast and gives a long.
		return value == (short) value ? ShortValue.valueOf( (int) value ) : new LongValue( value );
	}

	private char peek() {
		while( position < text.length() && text.charAt( position ) == ' ' ) position++;
		return position < text.length() ? text.charAt( position ) : 0;
	}

	private FormulaParseException error() {
		return new FormulaParseException( position < text.length()
			? "unexpected '" + text.charAt( position ) + "' in " + text : "unexpected end of " + text );
	}

	/**
	 * Builds (op a), or (op a b) when b is given, headed by Arithmetic's entry for the code.
	 */
	private static Expression call( int code, SExpression a, SExpression b ) {
		FunctionName f = Arithmetic.instance.ops[ code ];
		return SExpression.makeList( b == null ? new SExpression[] { f, a } : new SExpression[] { f, a, b } );
	}

	private SExpression sum() throws FormulaParseException {
		SExpression result = product();
		// The loop makes the operators left-associative: "=1-2-3" becomes (sub (sub 1 2) 3).
		for( char c; (c = peek()) == '+' || c == '-'; ) {
			position++;
			result = call( c == '+' ? Arithmetic.ADD : Arithmetic.SUB, result, product() );
		}
		return result;
	}

	private SExpression product() throws FormulaParseException {
		SExpression result = unary();
		for( char c; (c = peek()) == '*' || c == '/'; ) {
			position++;
			result = call( c == '*' ? Arithmetic.MUL : Arithmetic.DIV, result, unary() );
		}
		return result;
	}

	private SExpression unary() throws FormulaParseException {
		// Unary minus binds tighter than * and /, so "=-2*3" is (mul (neg 2) 3), and "=--2" nests
		// two negs.
		if( peek() != '-' ) return primary();
		position++;
		return call( Arithmetic.NEG, unary(), null );
	}

	private SExpression primary() throws FormulaParseException {
		char c = peek();
		int start = position;
		if( c == '(' ) {
			position++;
			SExpression inner = sum();
			if( peek() != ')' ) throw error();
			position++;
			// The parentheses are kept as a paren node so the formula prints back with them.
			return call( Arithmetic.PAREN, inner, null );
		}
		if( c == '"' ) {
			// The string runs to the next quote; a quote can't appear inside it.
			int end = text.indexOf( '"', start + 1 );
			if( end < 0 ) throw new FormulaParseException( "missing trailing \" in " + text );
			position = end + 1;
			return new StringAtom( text.substring( start + 1, end ) );
		}
		// Digits, letters, '.', '$', ':' and '_' cover numbers, addresses such as $B$2, ranges
		// such as A1:B3, and builtin names.
		while( position < text.length() && (Character.isDigit( c = text.charAt( position ) )
			|| c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '.' || c == '$' || c == ':' || c == '_') ) position++;
		String token = text.substring( start, position );
		// An empty token means the next character starts nothing here, such as ')' or an operator.
		if( token.length() == 0 ) throw error();
		try {
			// A token starting with a digit must be a whole number: "1A" throws
			// NumberFormatException and is reported as a bad number.
			if( Character.isDigit( token.charAt(0) ) ) return number( token );
			if( peek() != '(' ) return CellRange.parse( token );
			position++;
			Vector v = new Vector();
			v.addElement( NameTable.instance.resolveName( token ) );
			// "f()" gives a call with no arguments.
			if( peek() == ')' ) position++;
			else for( c = ','; c == ','; position++ ) {
				v.addElement( sum() );
				if( (c = peek()) != ',' && c != ')' ) throw error();
			}
			return SExpression.makeList( SExpression.toArray( v ) );
		} catch( NumberFormatException e ) {
			throw new FormulaParseException( "bad number " + token );
		} catch( InvalidAddressException e ) {
			throw new FormulaParseException( e.getMessage() );
		} catch( SExpException e ) {
			throw new FormulaParseException( e.getMessage() );
		}
	}

	/**
	 * State of the parse in progress; only parse and its helpers use it.
	 */
	private String text;
	private int position;
}
