/**
 * A name table that a dotted name Plugin.x loads by its class name.
 */
public class Plugin extends Symbols {
	/**
	 * Its single name, Plugin.answer, is what the dotted lookup has to find; dispatch answers 42
	 * for whatever code arrives.
	 */
	protected String[] names() {
		return new String[] { "Plugin.answer" };
	}

	public SExpression dispatch(int code, Expression expr) {
		return ShortValue.valueOf(42);
	}
}
