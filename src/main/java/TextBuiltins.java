/**
 * concat joins the text of its arguments; convert gives a value as another type code.
 */
public final class TextBuiltins extends Symbols {
	public static final TextBuiltins instance = new TextBuiltins();

	protected String[] names() {
		return new String[] { "concat", "convert" };
	}

	public SExpression dispatch( int code, Expression expr ) throws SExpException {
		// convert takes the target type code as its second argument.
		if( code == 1 ) return expr.firstValue().convertTo( expr.secondShort() );
		StringBuffer sb = new StringBuffer();
		for( int i = 1; i < expr.size(); ++i ) {
			String s = expr.getArgString(i);
			// An argument with no text (null) adds nothing.
			if( s != null ) sb.append( s );
		}
		return new StringAtom( sb.toString() );
	}
}
