import javax.microedition.lcdui.Command;

/**
 * Plain data holder with no validation; all fields are public and mutable.
 */
public final class CommandEntry {
	public ValueList expression;
	public Command command;
	public String label;
	public short left;
	public short top;
	public short priority;
	public SExpression value;
}
