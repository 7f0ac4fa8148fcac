/**
 * Base for values that report OperatorFlag and compute a result from an Expression through apply.
 */
public abstract class Operator extends SExpression {
	public final int typeCode() {
		return OperatorFlag;
	}
	public abstract SExpression apply(Expression expr) throws SExpException;
}
