/**
 * Holds a fixed string, returned as its string value.
 */
public final class StringAtom extends StringValue {
	public StringAtom( String s ) {
		this.s = s;
	}
	
	public final String text() {
		return s;
	}
	
	private final String s;
}
