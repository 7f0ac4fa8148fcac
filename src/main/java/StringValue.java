/**
 * Base for string values. Subclasses supply text; typeCode is fixed to StringFlag. print quotes
 * and escapes the text, while printWithLevel writes it raw. convertTo keeps the string for type 10
 * and parses the text for short, long or decimal.
 */
public abstract class StringValue extends SExpression {
	public abstract String text();
	public final int typeCode() {
		return StringFlag;
	}
	/**
	 * Quotes the text and escapes tab, newline, double quote and backslash. printWithLevel emits
	 * the text raw.
	 */
	public final void print(StringBuffer s) {
		s.append('"');
		escapeTo(s, text());
		s.append('"');
	}
	public final void printWithLevel(StringBuffer s, int level) {
		s.append(text());
	}
	public static void escapeTo(StringBuffer s, String string) {
		// Example: a tab followed by a quote becomes the four characters \t\"; every other
		// character, carriage return included, is copied unchanged.
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);

			switch (c) {
			case '\t':
				s.append('\\').append('t');
				break;
			case '\n':
				s.append('\\').append('n');
				break;
			case '\"':
				s.append('\\').append('"');
				break;
			case '\\':
				s.append('\\').append('\\');
				break;

			default:
				s.append(c);
			}
		}
	}

	public final SExpression convertTo(int type) throws SExpException {
		SExpression r = this;

		switch (type) {
		case 10: // string
			break;
		case 7: // short
			// Text that does not parse throws NumberFormatException from Short.parseShort or
			// Long.parseLong.
			r = ShortValue.valueOf(Short.parseShort(text()));
			break;
		case 8: // long
			r = new LongValue(Long.parseLong(text()));
			break;
		case 9: // decimal
			r = new DecimalValue(text());
			break;
		default:
			r = super.convertTo(type);
		}

		return r;
	}
}
