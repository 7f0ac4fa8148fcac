/*
 * Mutable holder pairing an LCDUI Command with its keys, label and value.
 */
import javax.microedition.lcdui.Command;

public final class CommandEntry {
	public ValueList keys;
	public Command command;
	public String label;
	public short mode;
	public short gameAction;
	public short priority;
	public SExpression value;
}
