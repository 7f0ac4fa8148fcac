/**
 * A boolean value. valueOf hands out the two shared instances TRUE and FALSE. It prints as true or
 * false, reports type code 6, and converts to short or decimal 1 or 0 by comparing identity with
 * TRUE. Other conversions go to SExpression.
 */
public final class BoolValue extends SExpression {
	private BoolValue(boolean v) {
		value = v;
	}
	public BoolValue() {
	}
	public static final BoolValue valueOf(boolean v) {
		return v ? TRUE : FALSE;
	}
	public final void print(StringBuffer s) {
		s.append(value ? "true" : "false");
	}

	public final int typeCode() {
		return 6; // boolean
	}
	public final SExpression convertTo(int type) throws SExpException {
		SExpression r;

		switch (type) {
		case 7: // short
			r = ShortValue.valueOf(this == TRUE ? 1 : 0);
			break;
		case 9: // decimal
			r = new DecimalValue(this == TRUE ? 1 : 0);
			break;
		default:
			r = super.convertTo(type);
		}

		return r;
	}
	public boolean value;
	
	public static final BoolValue TRUE = new BoolValue(true);
	public static final BoolValue FALSE = new BoolValue(false);
}
