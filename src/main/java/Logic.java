/**
 * Conditions and comparisons: if evaluates only the chosen branch; and and or stop at the first
 * argument that decides.
 */
public final class Logic extends Symbols {
	public static final Logic instance = new Logic();

	protected String[] names() {
		return new String[] { "if", "not", "and", "or", "eq", "lt", "gt" };
	}

	public SExpression dispatch( int code, Expression expr ) throws SExpException {
		switch( code ) {
			case 0: // if
				// Only the chosen branch is evaluated; with no else branch, a false condition
				// gives NIL.
				return expr.getArgBool(1) ? expr.getArgValue(2) : expr.size() > 3 ? expr.getArgValue(3) : SExpression.NIL;
			case 1: // not
				return BoolValue.valueOf( !expr.getArgBool(1) );
			case 2: // and
			case 3: // or
				for( int i = 1; i < expr.size(); ++i ) {
					// and gives false at its first false argument and or gives true at its first
					// true one; the arguments after it are not evaluated.
					if( expr.getArgBool(i) != (code == 2) ) return BoolValue.valueOf( code == 3 );
				}
				return BoolValue.valueOf( code == 2 );
			case 4: // eq: text with text, else as numbers
				SExpression a = expr.firstValue();
				SExpression b = expr.secondValue();
				// If either side is text, both are compared by their printed form.
				if( a.typeCode() == SExpression.StringFlag || b.typeCode() == SExpression.StringFlag ) {
					return BoolValue.valueOf( a.toStringWithLevel(0).equals( b.toStringWithLevel(0) ) );
				}
				// Otherwise they compare as numbers, so short 2 equals decimal 2.0.
				return BoolValue.valueOf( Arithmetic.compare( a, b ) == 0 );
			case 5: // lt
				return BoolValue.valueOf( Arithmetic.compare( expr.firstValue(), expr.secondValue() ) < 0 );
			default: // gt
				return BoolValue.valueOf( Arithmetic.compare( expr.firstValue(), expr.secondValue() ) > 0 );
		}
	}
}
