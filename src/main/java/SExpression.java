/*
 * Base class for interpreter values, plus a static reader that turns s-expression text into them.
 * Values are self-evaluating by default; subclasses override typeCode, evaluate, size and getPart,
 * and printing reaches a compound form through asCompound. initInput fills one shared char buffer,
 * then parseAll or parseOne drive parseExpr and parseDatum over a shared cursor and lineNumber, so
 * both entry points are synchronized and drop the buffer afterwards. Lists pass through fromArray,
 * and fromCompound maps tagged compound expressions back to typed values.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class SExpression {

	/**
	 * Singleton nil value; code throughout compares against it by identity, not equals.
	 */
	public static final SExpression NIL = new SExpression();
	/**
	 * Shared empty list that fromArray returns for every zero-length array, such as the text ().
	 */
	public static final ValueList EMPTY_LIST = new ValueList( new SExpression[0] );
	
	public SExpression evaluate() throws SExpException {
		return this;
	}
	
	/**
	 * Unless overridden, forcing is one evaluate step; the task thread and lambda bodies run their
	 * work through force.
	 */
	public SExpression force() throws SExpException {
		return evaluate();
	}

	public SExpression setRange( int top, int left ) {
		return this;
	}

	public SExpression setBounds( int top, int left, int bottom, int right ) {
		return this;
	}

	public int typeCode() {
		return NilFlag;
	}
	
	/**
	 * Both conversions use the platform default character encoding and reject a null array or
	 * string with IllegalArgumentException.
	 */
	public static final byte[] toBytes( String s ) {
		if( s == null ) throw new IllegalArgumentException();
		return s.getBytes();
	}

	public static final String fromBytes( byte[] a, int offset, int len ) {
		if( a == null ) throw new IllegalArgumentException();
		return new String( a, offset, len );
	}

	public static final Hashtable createTable( int n ) {
		return new Hashtable( n );
	}

	/**
	 * NIL becomes the zero of a numeric target and stays NIL for any other target; other values
	 * convert only to a string, built from toString, and otherwise throw. Example: NIL with
	 * LongFlag gives LongValue.zero, a non-NIL value with ShortFlag throws.
	 */
	public SExpression convertTo( int targetType ) throws SExpException {
		if( this == NIL ) {
			SExpression retVal = this;
			switch( targetType ) {
				case ShortFlag: 
					retVal = ShortValue.zero;
					break;
				case LongFlag: 
					retVal = LongValue.zero;
					break;
				case DecimalFlag: 
					retVal = DecimalValue.zero;
					break;
			}
			return retVal;
		}

		if( targetType == StringFlag ) {
			return new StringAtom( toString() );
		}

		throw new SExpException( "cannot convert type " + typeCode() + " to " + targetType, this );
	}

	/**
	 * Rebuilds the value as a call node: part 0 must be a FunctionName and parts 1 to size()-1
	 * become arguments, so size 3 gives a LongList of two elements. Size 0, the base-class case,
	 * returns null.
	 */
	public Expression asCompound() {
		int n = size();
		if( n == 0 ) return null;
		SExpression[] a = new SExpression[ n - 1 ];
		for( int i = 1; i < n; ++i ) {
			a[ i - 1 ] =  getPart(i);
		}
		try {
			return new LongList( (FunctionName) getPart(0), a );
		} catch( ClassCastException e ) {
			throw new IllegalArgumentException( "wrong getPart(0) implementation" );
		}
	}
	
	public SExpression getPart( int n ) throws IllegalArgumentException {
		throw new IllegalArgumentException( "Wrong call of getPart()" );
	}
	
	/**
	 * Any subclass with a compound form prints through it; only values without one fall back to
	 * nil or the class name in angle brackets.
	 */
	public void print( StringBuffer buf ) {
		Expression se = asCompound();
		if( se != null ) {
			se.print( buf );
			return;
		}

		if( this == NIL ) buf.append( "nil" );
		else {
			buf.append( '<' )
				.append( getClass().getName() )
				.append( '>' );
		}
	}

	/**
	 * Unlike print, NIL writes nothing here, so it shows as no text rather than as nil.
	 */
	public void printValue( StringBuffer buf ) {
		if( this == NIL ) return;
		print( buf );
	}
	
	public void printWithLevel( StringBuffer buf, int levels ) {
		if( this == NIL ) return;
		print( buf );
	}

	public final String toDisplayString() {
		StringBuffer buf = new StringBuffer();
		printValue( buf );
		return new String( buf );
	}

	public final String toStringWithLevel( int levels ) {
		StringBuffer buf = new StringBuffer();
		printWithLevel( buf, levels );
		return new String( buf );
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		print( buf );
		return new String( buf );
	}

	public SExpression applyTo( FunctionName functionValue ) throws SExpException {
		return this;
	}
	
	/**
	 * Picks a node by array length, counting the function at index 0: lengths 1 to 4 give
	 * UnaryOperation, PairList, TernaryNode or QuadList, and six elements give a LongList of five
	 * arguments. An empty array is rejected; a head that is not a FunctionName throws
	 * ClassCastException.
	 */
	public static Expression makeList( SExpression[] a ) throws ClassCastException {
		if( a == null ) throw new IllegalArgumentException();
		int argCount = a.length;
		if( argCount == 0 ) throw new IllegalArgumentException();
		
		FunctionName functionValue = (FunctionName) a[0];		

		if( argCount == 1 ) return new UnaryOperation( functionValue );
		if( argCount == 2 ) return new PairList( functionValue, a[1] );
		if( argCount == 3 ) return new TernaryNode( functionValue, a[1], a[2] );
		if( argCount == 4 ) return new QuadList( functionValue, a[1], a[2], a[3] );
		
		SExpression[] args = new SExpression[ argCount - 1 ];
		for( int i = 1; i < argCount; ++i ) {
			args[ i - 1 ] = a[i];
		}

		return new LongList( functionValue, args );
	}

	/**
	 * A list whose head is a FunctionName becomes a call node; any other list, such as (1 2),
	 * stays a plain ValueList of data.
	 */
	public static SExpression fromArray( SExpression[] a ) {
		if( a.length == 0 ) return EMPTY_LIST;
		
		if( a[0] instanceof FunctionName ) {
			return makeList( a );
		}

		return new ValueList( a );
	}
	
	/**
	 * Matches the head by identity against specific Constants.instance.ops entries and rebuilds
	 * that typed value from the arguments; argument casts throw ClassCastException on other types,
	 * and an unmatched head throws IllegalArgumentException.
	 */
	public static SExpression fromCompound( Expression se ) throws SExpException {
		int n = se.size();
		if( se.function == Constants.instance.ops[ 19 ] ) return new CellRange( 
				((ShortValue) se.getArgValue(1)).value, 
				((ShortValue) se.getArgValue(2)).value, 
				((ShortValue) se.getArgValue(3)).value, 
				((ShortValue) se.getArgValue(4)).value,
				((ShortValue) se.getArgValue(5)).value
				);
		if( se.function == Constants.instance.ops[ 63 ] ) {
			if( se.size() > 2 ) return new ErrorValue( se.firstShort(), se.secondString() );
			else return new ErrorValue( se.firstShort() );
		}
		if( se.function == Constants.instance.ops[ 34 ] ) return new DateTimeValue( ((DecimalValue) se.firstValue()).number );

		if( se.function == Constants.instance.ops[ 17 ] ) return Spreadsheet.fromTree( se );
		if( se.function == Constants.instance.ops[ 35 ] ) return new CellReference( se.getArgShort(1), se.getArgShort(2) );
		if( se.function == Constants.instance.ops[ 18 ] ) return TypedExpression.fromCompound( se );
		if( se.function == Constants.instance.ops[ 80 ] ) return new ValueList( se, 1, n );

		throw new IllegalArgumentException( "Wrong call of toList()" );
	}
		
	public ValueList asList() {
		throw new IllegalArgumentException();
	}
	
//#####################################################################################################################

	private static char skipWhitespace() {
		// Newline, return, tab and space are skipped; '\0' is not, so the loop stops at the
		// terminators. Returns the next other character with position just past it, counting each
		// newline into lineNumber.
		while(true) {
			char c = input[ position ];
			if( c != '\n' && c != '\r' && c != '\t' && c != ' ' ) break;
			if( c == '\n' ) ++lineNumber;
			position++;
		}
		position++;
		return input[ position - 1 ];
	}

	//-------------------------------------------------------------------------------------------------------------------------

	// ';' starts a comment that runs to the end of the line
	private static char nextToken() {
		while(true) {
			char token = skipWhitespace();
			if( token != ';' ) return token;
			
			// Stops before the line break or terminator without consuming it, so the next
			// skipWhitespace handles it.
			while(true) {
				char c = input[ position ];
				if( c == '\n' || c == '\r' || c == '\0' ) break;
				if( c == '\n' ) ++lineNumber;
				position++;
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------

	private static boolean isSymbolChar( char c ) {
		if( c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '_' ) return true;
		return false;
	}

	//-------------------------------------------------------------------------------------------------------------------------

	// the input is terminated by two '\0' characters so the parser can look ahead safely
	private static void initInput( String s ) {

		// Resetting position and lineNumber makes each parse report lines from the start of its
		// own text.
		int len = s.length();
		input = new char[ len + 2 ];
		s.getChars( 0, len, input, 0 );
		input[ len ] = '\0';
		input[ len + 1 ] = '\0';
		position = 0;
		lineNumber = 0;
	}
	
	//-------------------------------------------------------------------------------------------------------------------------

	public static synchronized ValueList parseAll( String streamData ) throws SExpParseException {
		initInput( streamData );
		
		Vector v = new Vector();
		try {
			while(true) {
				char token = nextToken();
				if( token == '\0' ) break;
				// The end check consumed a character; stepping back lets parseExpr read that token
				// itself.
				--position;
				v.addElement( parseExpr() );
			}

			return new ValueList( toArray( v ) );
		} finally {
			input = null;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------

	public static synchronized SExpression parseOne( String streamData ) throws SExpParseException {
		initInput( streamData );
		try {
			return parseExpr();
		} finally {
			input = null;
		}
	}

	//-------------------------------------------------------------------------------------------------------------------------
	
	public static ValueList loadResource( String name ) throws SExpParseException {
		InputStream inputStream = NIL.getClass().getResourceAsStream( name );
		if( inputStream == null ) throw new SExpParseException( "resource file <" + name + "> not found" );
    
		// The whole resource is read into one buffer of 15 * 1024 = 15360 bytes, doubled whenever
		// it fills.
		int bufferSize = 15 * 1024;
		byte[] b = new byte[ bufferSize ];
		int totalLen = 0;
		int r = 0;
		try {
			// Reads until the stream reports -1; a read of 0 bytes just loops again. Example: once
			// 15360 bytes are held the buffer grows to 30720 before the next read.
			while( r != -1 ) {
				if( totalLen == b.length ) {
					byte[] larger = new byte[ b.length * 2 ];
					System.arraycopy( b, 0, larger, 0, totalLen );
					b = larger;
				}
				r = inputStream.read( b, totalLen, b.length - totalLen );
				if( r > 0 ) {
					totalLen += r;
				}
			}
			String streamData = fromBytes( b, 0, totalLen );
			return parseAll( streamData );
		} catch ( java.io.IOException e ) {
			throw new SExpParseException( "i/o error while reading file <" + name + ">" );
		} finally {
			try { inputStream.close(); } catch( Exception e ) {}
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------------
	
	public static SExpression[] toArray( Vector v ) {
		int n = v.size();
		SExpression[] a = new SExpression[n];
		for( int i = 0; i < n; ++i ) {
			a[i] = (SExpression) v.elementAt(i);
		}
		return a;
	}

	//-------------------------------------------------------------------------------------------------------------------------
	
	private static SExpression parseExpr() throws SExpParseException {
		// A quote is accepted only before a list: a quoted call such as '(f 1) is turned into a
		// ValueList from that call, a quoted data list is returned as is, and anything else fails.
		char token = nextToken();
		
		if( token == '\'' ) {
			SExpression se = parseDatum();
			int flags = se.typeCode();
			if( flags == SExpression.ExpressionFlag ) return new ValueList( (Expression) se );
			if( flags == SExpression.ValueListFlag ) return se;
			throw new SExpParseException( "quote is supported only for lists" );
		}
				
		--position;
		return parseDatum();
	}

	//-------------------------------------------------------------------------------------------------------------------------

	private static SExpression parseDatum() throws SExpParseException {
		char token = nextToken();
    
		// Elements are read until ')' and handed to fromArray; reaching the terminator first
		// fails, naming the first element when there is one.
		if( token == '(' ) {
			Vector v = new Vector( 4 );
			while(true) {
				char c = nextToken();
				if( c == ')' ) break;
				if( c == '\0' ) {
					String msg = "missing closing ')'";
					if( v.size() > 0 ) {
						msg += " for '" + ((SExpression) v.elementAt(0)).toString();
					}
					throw new SExpParseException( msg );
				}
	    
				--position;
				v.addElement( parseExpr() );
			}
			return fromArray( toArray( v ) );
		}
    
		// Reads raw characters up to the closing quote, counting embedded newlines; \n, \t and \"
		// become newline, tab and quote, and an escaped backslash yields one backslash.
		if( token == '"' ) {
			StringBuffer buf = new StringBuffer( 20 );
			while(true) {
				char c = input[ position ];
				if( c == '"' ) break;
				if( c == '\0' ) throw new SExpParseException( "missing trailing \" in string constant" );
				position++;
				if( c == '\n' ) ++lineNumber;
				// unknown escapes keep their backslash
				if( c == '\\' ) {
					c = input[ position++ ];
					if( c == 'n' ) c = '\n';
					else if( c == 't' ) c = '\t';
					else if( c == '"' ) c = '"';
					else if( c == '\\' ) {
						logMessage( "ku1" );        
					} else {
						buf.append( '\\' );
					}
				}
				buf.append( c );
			}
			// Skips the closing quote, which the loop leaves unread.
			position++;
			return new StringAtom( buf.toString() );
		}
    
		// Collects digits and dots after a leading '-' or digit. Example: 12.5 gives a
		// DecimalValue, 42L a LongValue and 42 a ShortValue; digits without '.' or 'L' must fit a
		// short, or Short.parseShort throws NumberFormatException.
		if( token == '-' || Character.isDigit( token ) ) {
			StringBuffer buf = new StringBuffer( 20 );
			buf.append( token );
			boolean hasSeparator = false;
			while(true) {
				char c = input[ position ];
				if( !(Character.isDigit( c ) || c == '.') ) break;
				if( c == '.' ) hasSeparator = true;
				buf.append( c );
				position++;
			}
    
			String digits = buf.toString();
			if( hasSeparator ) return new DecimalValue( digits );
			// a trailing 'L' marks a long literal
			if( input[ position ] == 'L' ) {
				position++;
				return new LongValue( Long.parseLong( digits ) );
			}
			return ShortValue.valueOf( Short.parseShort( digits ) );
		}

		if( !isSymbolChar( token ) && token != '$' ) throw new SExpParseException( "Unexpected character <" + token + ">" );
    
		StringBuffer buf = new StringBuffer( 20 );
		buf.append( token );
		while(true) {
			char c = input[ position ];
			// Beyond isSymbolChar characters, names may continue with digits, '.', '-', '_' and
			// '$'.
			if( !(isSymbolChar( c ) || c == '_' || c == '.' || c == '-' || c == '$' || Character.isDigit( c )) ) break;
			buf.append( c );
			position++;
		}
    
		String name = buf.toString();
		// nil, true and false are fixed literals; every other name goes to
		// NameTable.instance.resolveName, whose SExpException is rethrown as a parse error naming
		// the symbol.
		if( name.equals( "nil" ) ) return NIL;
		if( name.equals( "true" ) ) return BoolValue.TRUE;
		if( name.equals( "false" ) ) return BoolValue.FALSE;
    
		try {
			return NameTable.instance.resolveName( name );
		} catch ( SExpException e ) {
			throw new SExpParseException( "Cannot initiate name <" + name + ">: " + e.getMessage() );
		}
	}

//#####################################################################################################################

	protected static final int NilFlag = 1;
	/**
	 * Type codes returned by typeCode; the base class reports NilFlag.
	 */
	protected static final int FunctionNameFlag = 2; 
	protected static final int NameFlag = 3; 
	protected static final int ExpressionFlag = 4; 
	protected static final int ValueListFlag = 5; 
	protected static final int ShortFlag = 7; 
	protected static final int LongFlag = 8; 
	protected static final int DecimalFlag = 9; 
	protected static final int StringFlag = 10; 
	protected static final int ErrorFlag = 11; 
	protected static final int DateTimeFlag = 12; 
	protected static final int CellReferenceFlag = 13; 
	protected static final int TypedExpressionFlag = 14;
	protected static final int SpreadsheetFlag = 15;
	protected static final int OperatorFlag = 16;
	/**
	 * Reader state shared by every parse; lineNumber is public so SExpParseException can add it to
	 * its message.
	 */
	private static int position;
	private static char[] input;
	public static int lineNumber;
    
	/**
	 * Zero means no compound form; a subclass returning more must answer getPart for every index
	 * below it.
	 */
	public int size() {
		return 0;
	}
	
	/**
	 * Sends each message both to the application log and to standard output.
	 */
	public static final void logMessage( String msg ) {
		AppController.logLine( msg );
		System.out.println( msg );
	}
}
