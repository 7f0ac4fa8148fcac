/**
 * Prints an expression's arguments after the head, joined by separator, through printValue. Code
 * 34 puts '-' in front, and code 39 wraps the list in parentheses: two arguments with separator ",
 * " print as (a, b).
 */
public final class SeparatedListOp extends ValueOp {
	public SeparatedListOp(Builtins builtins, String separator, int code) {
		super(code);
		this.separator = separator;
	}

	public final void appendTo(StringBuffer s, Expression expr) {
		int args = expr.size();

		if (code == 34) // negation
			s.append('-');
		else if (code == 39) // list
			s.append('(');
		for (int i = 1; i < args; i++) {
			if (i != 1)
				s.append(separator);
			expr.getArg(i).printValue(s);
		}
		if (code == 39)
			s.append(')');
	}

	public final SExpression getOperator() {
		return Builtins.OPERATOR;
	}

	public String separator;
}
