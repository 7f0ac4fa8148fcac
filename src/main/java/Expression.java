/**
 * Base for call nodes. Index 0 of the argument sequence is the function name, and subclasses such
 * as TernaryNode supply the arguments through getArg and size. evaluate hands the node to
 * function.call. setBounds, setRange and applyTo rebuild through makeList only when some argument
 * came back as a different object, and otherwise return this, so callers can detect change by
 * identity. The typed accessors evaluate an argument and cast it, mapping NIL to 0, false or null.
 */
public abstract class Expression extends SExpression {

    public final FunctionName function;
    
    /**
     * Builds a new array with function at slot 0 and arguments 1 to size() - 1 after it.
     */
    public final SExpression[] items() {
        SExpression items[];
        int size = size();
        (items = new SExpression[size])[0] = function;
        for (int i = 1; i < size; i++) {
            items[i] = getArg(i);
        }
        return items;
    }

    public abstract SExpression getArg(int index);
    
    final public SExpression firstArg() {
        return getArg(1);
    }

    final public SExpression secondArg() {
        return getArg(2);
    }

    final public SExpression thirdArg() {
        return getArg(3);
    }

    /**
     * getArgValue calls evaluate on the argument, while getArgEvaluated calls force.
     */
    final public SExpression getArgValue(int index) throws SExpException {
        return getArg(index).evaluate();
    }
    
    final public SExpression getArgEvaluated(int index) throws SExpException {
        return getArg(index).force();
    }
    
    final public SExpression firstValue() throws SExpException {
        return getArgValue(1);
    }

    final public SExpression secondValue() throws SExpException {
        return getArgValue(2);
    }

    final public SExpression thirdValue() throws SExpException {
        return getArgValue(3);
    }

    final public SExpression firstEvaluated() throws SExpException {
        return getArgEvaluated(1);
    }

    final public SExpression secondEvaluated() throws SExpException {
        return getArgEvaluated(2);
    }

    final public SExpression thirdEvaluated() throws SExpException {
        return getArgEvaluated(3);
    }
    
    final public ValueList asList() {
        return new ValueList(items());
    }

    final public Expression asCompound() {
        return this;        
    }
    
    public Expression(FunctionName fn) {
        this.function = fn;
    }
    
    /**
     * Append string representation.
     * 
     * @param sb string buffer
     */
    final public void print(StringBuffer sb) {
        // Prints prefix form, such as "(name a b)", using each argument's print. printValue
        // instead prints the call form.
        sb.append('(');
        sb.append(function.name());
        SExpression items[] = items();
        for (int i = 1; i < items.length; i++) {
            sb.append(' ');
            items[i].print(sb);
        }
        sb.append(')');
    }
    
    /**
     * Append value string representation.
     * 
     * @param sb string buffer
     */
    final public void printValue(StringBuffer sb) {
        // FunctionName.writeCall prints name(a,b) using each argument's printValue, unless a
        // subclass overrides it.
        function.writeCall(sb, this);
    }
    
    /**
     * Evaluate the object.
     * 
     * @return evaluated value
     * @throws SExpException if any error occurred
     */
    final public SExpression evaluate() throws SExpException {
        return function.call(this);
    }
    
    /**
     * Replace references to old table.
     * @param oldRows old rows
     * @param oldCols old columns
     * @param dRows row offset
     * @param dCols column offset
     * @return replaced range valus
     */
    final public SExpression setBounds(int oldRows, int oldCols, int dRows, int dCols) {
        int argc = size();
        boolean changed = false;
        SExpression[] list;
        (list = new SExpression[argc])[0] = function;
        for (int i = 1; i < argc; i++) {
            SExpression arg = getArg(i);
            // Stores the adjusted argument and notes whether a new object was returned.
            if (arg != (list[i] = arg.setBounds(oldRows, oldCols, dRows, dCols))) {
                changed = true;
            }
        }
        return changed ? makeList(list) : this;
    }
    
    /**
     * Setup current row reference.
     * @param row new current row reference
     * @param col new current column reference
     * @return updated expression
     */
    final public SExpression setRange(int row, int col) {
        boolean changed = false;
        SExpression[] list;
        int size = size();
        (list = new SExpression[size])[0] = function;
        for (int c = 1; c < size; c++) {
            SExpression arg = getArg(c);
            if (arg != (list[c] = arg.setRange(row, col))) {
                changed = true;
            }
        }
        return changed ? makeList(list) : this;
    }
    
    final public short getArgShort(int index) throws SExpException {
        SExpression value; 
        // A value that is not a ShortValue raises ClassCastException. When that happens inside an
        // operator, FunctionName.call reports it as "Type mismatch".
        return (value = getArgValue(index)) == NIL ? 0 : ((ShortValue)value).value;
    }

    final public short firstShort() throws SExpException {
        SExpression value; 
        return (value = firstValue()) == NIL ? 0 : ((ShortValue)value).value;
    }
    
    final public short secondShort() throws SExpException {
        SExpression value; 
        return (value = secondValue()) == NIL ? 0 : ((ShortValue)value).value;
    }

    final public short thirdShort() throws SExpException {
        SExpression value; 
        return (value = thirdValue()) == NIL ? 0 : ((ShortValue)value).value;
    }

    final public TypedExpression firstMatrix() throws SExpException {
        return (TypedExpression)firstValue();
    }

    final public Spreadsheet getArgTable(int index) throws SExpException {
        return (Spreadsheet)getArgValue(index);
    }

    final public Spreadsheet firstTable() throws SExpException {
        return (Spreadsheet)firstValue();
    }
    
    final public boolean getArgBool(int index) throws SExpException {
        SExpression value; 
        return (value = getArgValue(index)) == NIL ? false : ((BoolValue)value).value;
    }
    
    final public DecimalValue getArgDecimal(int index) throws SExpException {
        SExpression value; 
        return (value = getArgValue(index)) == NIL ? null : (DecimalValue)value;
    }
    
    final public String getArgString(int index) throws SExpException {
        SExpression value; 
        // NIL gives null; a string gives its text, any other value its toString.
        return (value = getArgValue(index)) == NIL ? null : value.typeCode() == StringFlag
                ? ((StringValue)value).text() : value.toString();
     }
    
    final public String firstString() throws SExpException {
        return getArgString(1);
    }

    final public String secondString() throws SExpException {
        return getArgString(2);
    }

    final public String thirdString() throws SExpException {
        return getArgString(3);
    }

    final public ValueList getArgList(int index) throws SExpException {
        SExpression value; 
        return (value = getArgValue(index)) == NIL ? null : (ValueList)value;
    }
    
    /**
     * Return type of object: compound expression.
     * 
     * @return type code of a compound expression
     */
    final public int typeCode() {
        return ExpressionFlag;
    }

    /**
     * Return result of applying function to expression.
     * 
     * @param func the func
     * @return evaluated value
     * @throws SExpException if any error occurred
     */
    final public SExpression applyTo(FunctionName func) 
            throws SExpException 
    {
        SExpression items[];
        boolean changed = false;
        (items = new SExpression[size()])[0] = function;
        for (int i = 1; i < items.length; i++) { 
            // Rewrites the arguments first, so inner calls to func are resolved before this node
            // is checked.
            items[i] = getArg(i).applyTo(func);
            if (items[i] != getArg(i)) {
                changed = true;
            }
       }
       Expression expr = changed ? makeList(items) : this;
       // Evaluates only when this node's own function is func. Applying f to (g (f x)) evaluates
       // the inner (f x) and returns a rebuilt (g result) without evaluating it.
       return func == expr.function ? expr.evaluate() : expr;
    }
}
