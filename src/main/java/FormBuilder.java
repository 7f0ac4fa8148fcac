/*
 * The expressions in body headed by KeyBindings.symbols.ops[3] become input fields. For each one,
 * getArgShort(1) picks the type (1 integer, 0 string, 2 decimal, 100 choice), secondValue gives
 * the label and thirdValue the initial text or choice list. prepare fills cells, and buildScreen
 * shows them as a Form or as a single TextBox or List, kept in screen. evaluate reads screen into
 * values, which run parallel to cells, and returns body with each field replaced. Form item i
 * pairs with cells[i].
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Builds an input screen from the cells found in body, reads the entered values back and
 * substitutes them into body. Call prepare, then buildScreen, then evaluate.
 */
public final class FormBuilder {
	public FormBuilder(SExpression title, SExpression body) {
		this.title = title;
		this.body = body;
	}

	/**
	 * Walks expr depth-first and gathers expressions headed by ops[3] in order. It does not
	 * descend into those, or into expressions headed by ops[10]. Argument 0, the head, is
	 * skipped.
	 */
	private void collect(Vector v, SExpression expr) {
		int type;
		Expression lexpr;

		// Unlike an expression's arguments, every ValueList element, index 0 included, is visited.
		if ((type = expr.typeCode()) == SExpression.ExpressionFlag) {
			lexpr = (Expression) expr;
			if (lexpr.function == KeyBindings.symbols.ops[3])
				v.addElement(lexpr);
			else if (lexpr.function != KeyBindings.symbols.ops[10]) {
				for (int i = 1, n = lexpr.size(); i < n; i++)
					collect(v, lexpr.getArg(i));
			}
		}
		else if (type == SExpression.ValueListFlag) {
			ValueList vl = (ValueList) expr;

			for (int i = 0; i < vl.items.length; i++)
				collect(v, vl.items[i]);
		}
	}

	public final SExpression evaluate() throws SExpException {
		// Requires buildScreen to have set screen. An empty or out-of-range integer entry makes
		// Short.parseShort throw NumberFormatException.
		applyScreen(screen);
		return substitute(body);
	}

	private SExpression substitute(SExpression expr) {
		// Fields are matched by identity with cells, so only the objects collected by prepare are
		// replaced, and a field not in cells throws IllegalStateException. A node is rebuilt only
		// when some child changed; otherwise the original object is returned and shared. ops[10]
		// subtrees come back untouched, as in collect.
		int type = expr.typeCode();
		Expression lexpr;

		if (type == SExpression.ExpressionFlag) {
			lexpr = (Expression) expr;
			if (lexpr.function == KeyBindings.symbols.ops[3]) {
				for (int i = 0; i < cells.length; i++) {
					if (lexpr == cells[i])
						return values[i];
				}
				throw new IllegalStateException();
			}
			else if (lexpr.function != KeyBindings.symbols.ops[10]) {
				int sz = lexpr.size();
				boolean b = false;
				SExpression[] args = new SExpression[sz];
				SExpression arg, newArg;

				// The head is kept as args[0] so makeList rebuilds the same call with the new
				// arguments.
				args[0] = lexpr.function;
				for (int i = 1; i < sz; i++) {
					args[i] = newArg = substitute(arg = lexpr.getArg(i));
					if (arg != newArg)
						b = true;
				}

				if (b)
					return SExpression.makeList(args);
			}
		}
		if (type == SExpression.ValueListFlag) {
			ValueList vl = (ValueList) expr;
			SExpression nval, sval;
			boolean b = false;
			SExpression[] values = new SExpression[vl.items.length];

			for (int i = 0; i < vl.items.length; i++) {
				values[i] = nval = substitute(sval = vl.items[i]);
				if (sval != nval)
					b = true;
			}

			if (b)
				return new ValueList(values);
		}

		return expr;
	}

	public final void prepare() {
		// Must run before buildScreen and evaluate; values starts empty and has one slot per
		// collected field.
		Vector v = new Vector(10);

		collect(v, body);
		cells = new Expression[v.size()];
		values = new SExpression[cells.length];
		
		for (int i = 0; i < cells.length; i++)
			cells[i] = (Expression) v.elementAt(i);
	}

	public final Displayable buildScreen() throws SExpException {
		Displayable r = null;
		Expression cell;
		String name;
		SExpression value;
		short fieldType;

		// More than one cell gets a Form. Exactly one cell gets a full-screen TextBox or List
		// titled by the title. With no cells, cells[0] throws.
		if (cells.length > 1) {
			// The Form title comes from evaluating title; each item is labelled by its field's
			// secondValue. Text fields hold up to 256 characters, and decimals use the
			// unrestricted ANY constraint.
			Form f = new Form(title.evaluate().toStringWithLevel(0));

			for (int i = 0; i < cells.length; i++) {
				cell = cells[i];
				fieldType = cell.getArgShort(1);
				name = cell.secondValue().toStringWithLevel(0);
				value = cell.thirdValue();

				switch (fieldType) {
				case 1: // integer
					f.append(new TextField(name, value.toStringWithLevel(0), 256, TextField.NUMERIC));
					break;
				case 0: // string
					f.append(new TextField(name, value.toStringWithLevel(0), 256, TextField.ANY));
					break;
				case 2: // decimal
					f.append(new TextField(name, value.toStringWithLevel(0), 256, TextField.ANY));
					break;
				case 100: // choice
					ChoiceGroup g = new ChoiceGroup(name, Choice.EXCLUSIVE);
					SExpression[] values = ((ValueList) value).items;

					for (int j = 0; j < values.length; j++)
						g.append(values[j].toStringWithLevel(0), null);
					f.append(g);
					break;
				}
			}

			r = screen = f;
		}
		else {
			cell = cells[0];
			fieldType = cell.getArgShort(1);
			// With a single field, the evaluated title labels the whole screen, and the field's
			// own label is not used.
			name = title.evaluate().toStringWithLevel(0);
			value = cell.thirdValue();

			switch (cells[0].getArgShort(1)) {
			case 1: // integer
				r = new TextBox(name, value.toStringWithLevel(0), 256, TextField.NUMERIC);
				break;
			case 0: // string
				r = new TextBox(name, value.toStringWithLevel(0), 256, TextField.ANY);
				break;
			case 2: // decimal
				r = new TextBox(name, value.toStringWithLevel(0), 256, TextField.ANY);
				break;
			case 100: // choice
				List list = new List(name, Choice.EXCLUSIVE);
				SExpression[] values = ((ValueList) value).items;

				for (int i = 0; i < values.length; i++)
					list.append(values[i].toStringWithLevel(0), null);
				r = list;
				break;
			}

			screen = r;
		}

		return r;
	}

	private void applyScreen(Displayable f) throws SExpException {
		// Reads each field in order. A choice gives a StringAtom of the selected label, or NIL
		// when nothing is selected; an integer is parsed as a short, so its range is -32768 to
		// 32767.
		if (cells.length > 1) {
			Form form = (Form) f;
			short fieldType;

			for (int i = 0; i < cells.length; i++) {
				fieldType = cells[i].getArgShort(1);
				SExpression value = SExpression.NIL;
				
				switch (fieldType) {
				case 1: // integer
					value = ShortValue.valueOf(Short.parseShort(((TextField) form.get(i)).getString()));
					break;
				case 0: // string
					value = new StringAtom(((TextField) form.get(i)).getString());
					break;
				case 2: // decimal
					value = new DecimalValue(((TextField) form.get(i)).getString());
					break;
				case 100: // choice
					ChoiceGroup g = (ChoiceGroup) form.get(i);
					int j = g.getSelectedIndex();

					if (j == -1)
						value = SExpression.NIL;
					else
						value = new StringAtom(g.getString(j));
					break;
				}

				values[i] = value;
			}
		}
		else {
			short fieldType = cells[0].getArgShort(1);
			SExpression value = SExpression.NIL;

			switch (fieldType) {
			case 1: // integer
				value = ShortValue.valueOf(Short.parseShort(((TextBox) f).getString()));
				break;
			case 0: // string
				value = new StringAtom(((TextBox) f).getString());
				break;
			case 2: // decimal
				value = new DecimalValue(((TextBox) f).getString());
				break;
			case 100: // choice
				List g = (List) f;
				int j = g.getSelectedIndex();

				if (j == -1)
					value = SExpression.NIL;
				else
					value = new StringAtom(g.getString(j));
				break;
			}

			values[0] = value;
		}
	}

	public Displayable screen;
	public final SExpression title;
	public final SExpression body;
	public Expression[] cells;
	public SExpression[] values;
}
