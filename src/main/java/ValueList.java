/*
 * A flat list of values with no function slot. print writes it quoted as '(a b), while asCompound
 * wraps the items as a call to ops[80], which printValue prints. toTable evaluates each item into
 * a Hashtable keyed by itself. force forces every item in order and returns the last result.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class ValueList extends SExpression {

    public final SExpression[] items;

    public ValueList(SExpression[] items) {
        this.items = items;
    }

    /**
     * Copies arguments start to end - 1 into positions from 0.
     */
    public ValueList(Expression list, int start, int end) {
        this(new SExpression[end - start]);
        for (int i = start; i < end; i++) {
            items[i - start] = list.getArg(i);
        }
    }

    /**
     * items() includes the function at index 0, so it becomes the first element.
     */
    public ValueList(Expression list) {
        this(list.items());
    }

    /**
     * Element order follows the Hashtable's enumeration, which that class leaves unspecified.
     */
    public ValueList(Hashtable table) {
        items = new SExpression[table.size()];
        int i = 0;
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
            items[i++] = (SExpression) e.nextElement();
        }
    }

    public final Hashtable toTable() throws SExpException {
        Hashtable table = createTable(items.length);
        for (int i = 0; i < items.length; i++) {
            SExpression elem = items[i].evaluate();
            // Elements that are equal by equals and hashCode collapse into one entry;
            // CellReference, for instance, compares only by index.
            table.put(elem, elem);
        }
        return table;
    }

    /**
     * Returns NIL for an empty list.
     */
    public final SExpression force() throws SExpException {
        SExpression value = SExpression.NIL;
        for (int i = 0; i < items.length; i++) {
            value = items[i].force();
        }
        return value;
    }

    public final void print(StringBuffer sb) {
        sb.append('\'');
        sb.append('(');
        for (int i = 0; i < items.length; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            items[i].print(sb);
        }
        sb.append(')');
    }

    public final SExpression applyTo(FunctionName func) 
            throws SExpException 
    {
        SExpression items[];
        boolean changed = false;
        items = new SExpression[this.items.length];
        for (int i = 0; i < this.items.length; i++) { 
            items[i] = this.items[i].applyTo(func);
            if (items[i] != this.items[i]) {
                changed = true;
            }
       }
       return changed ? new ValueList(items) : this;
    }
    
    public final short getShort(int index) throws SExpException {
        SExpression elem;
        return (elem = items[index].evaluate()) == NIL ? 0 : ((ShortValue) elem).value;
    }

    public final int getInt(int index) throws SExpException {
        SExpression elem;
        // Expects a LongValue and narrows it to int; NIL gives 0.
        return (elem = items[index].evaluate()) == NIL ? 0 : (int)((LongValue) elem).value;
    }

    public final String getString(int index) throws SExpException {
        SExpression elem;
        // NIL gives null; a string gives its text, any other value its toString.
        return (elem = items[index].evaluate()) == NIL ? null : elem.typeCode() == StringFlag
                ? ((StringValue) elem).text() : elem.toString();
    }

    public final int typeCode() {
        return ValueListFlag;
    }

    public final ValueList asList() {
        return this;
    }

    public final Expression asCompound() {
        return new LongList(Constants.instance.ops[80], items);
    }

    public final void printValue(StringBuffer sb) {
        asCompound().printValue(sb);
    }
    
    public final void printWithLevel(StringBuffer sb, int max) {
        printValue(sb);
    }
}
