public abstract class FunctionName extends SExpression {

    /**
     * Return name text.
     * 
     * @return name text
     */
    public abstract String name();

    /**
     * Return associated expression.
     * 
     * @return expression
     */
    public abstract SExpression getValue();

    /**
     * Set associated expression.
     * 
     * @param value the value
     * @return result of operation
     * @throws SExpException if exceptional situation occurred
     */
    public SExpression setValue(SExpression value) throws SExpException {
        throw new SExpException("name of this type cannot be set");
    }

    /**
     * Call as function.
     * 
     * @param me the call expression
     * @return result
     * @throws SExpException if any error occurred
     */
    public final SExpression call(Expression me) throws SExpException {
        // The outer handler catches only a bound value that is not an Operator; a ClassCastException
        // raised inside apply is caught by the inner handler as a type mismatch.
        try {
            Operator op = (Operator) getValue();
            try {
                return op.apply(me);
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
                throw new SExpException("Wrong number of arguments", me);
            } catch (IllegalArgumentException ex) {
                throw new SExpException("Wrong arguments for a MIDP functions", me);
            } catch (ClassCastException ex) {
                throw new SExpException("Type mismatch", me);
            }
        } catch (ClassCastException ex) {
            throw new SExpException("Not a functor", me);
        }
    }

    /**
     * Evaluate the object.
     * 
     * @return evaluated value
     * @throws SExpException if any error occurred
     */
    public final SExpression evaluate() throws SExpException {
        // Any NullPointerException, including the one from a name with no bound expression, is
        // reported as an unmapped name.
        try {
            return getValue().evaluate();
        } catch (NullPointerException ex) {
            throw new SExpException("unmapped name?", this);
        }
    }

    /**
     * Append string representation.
     * 
     * @param sb string buffer
     */
    public final void print(StringBuffer sb) {
        sb.append(name());
    }

    /**
     * Append string representation as function call.
     * @param sb string buffer
     */
    public void writeCall(StringBuffer sb, Expression fargs) {
        // Argument 0 is the function itself, so printing starts at 1; a name f with arguments a
        // and b prints f(a,b).
        int argc = fargs.size();
        sb.append(name());
        sb.append('(');
        for (int c = 1; c < argc; c++) {
            if (c != 1) { 
                sb.append(',');
            }
            fargs.getArg(c).printValue(sb);
        }
        sb.append(')');
    }

    /**
     * Apply function to itself.
     * 
     * @param func the func
     * @return evaluated value
     * @throws SExpException if any error occurred
     */
    public final SExpression applyTo(FunctionName func) 
            throws SExpException 
    {
        // Only the name identical to func is evaluated; any other name comes back unchanged.
        return func == this ? evaluate() : this; 
    }

    /**
     * Return type of object: name.
     * 
     * @return type code of a name
     */
    public final int typeCode() {
        return FunctionNameFlag;
    }
}
