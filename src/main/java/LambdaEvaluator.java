public final class LambdaEvaluator extends Operator {
    public LambdaEvaluator( boolean isMacro, FunctionName f, ValueList args, SExpression body ) {
		this.isMacro = isMacro;
		this.args = args;
		this.body = body;
		try {
			// Registers this evaluator under f; a failure is only logged.
			f.setValue( this );
		} catch ( SExpException e ) {
			SExpression.logMessage( "cannot set name " + f );
		}
	}
	
	public final SExpression apply( Expression expr ) throws SExpException {
		// All argument values are collected before any parameter is rebound, so arguments naming a
		// parameter see its outer value.
		SExpression[] values = new SExpression[ args.items.length ];
		for( int i = 0; i < args.items.length; ++i ) {
			// A macro takes the arguments as written, a function their values.
			values[i] = isMacro ? expr.getArg( i + 1 ) : expr.getArgValue( i + 1 );
		}
		
		// bind the parameters, keeping their previous values to restore afterwards
		for( int i = 0; i < args.items.length; ++i ) {
			FunctionName f = (FunctionName) args.items[i];
			SExpression value = f.getValue();
			f.setValue( values[i] );
			values[i] = value; 
		}
		
		try {
			return body.force();
		} finally {
			// Restores the values saved during binding, in the same order, also when the body
			// throws.
			for( int i = 0; i < args.items.length; ++i ) {
				FunctionName f = (FunctionName) args.items[i];
				f.setValue( values[i] );
			}
		}
	}

	private final ValueList args;
	private final SExpression body;
	private final boolean isMacro;
}
