/**
 * An error result made of a short code and an optional message. It prints as "#ERR(code)" and
 * serialises as a call to ops[63], taking the message as a third part only when one is present.
 */
public final class ErrorValue extends SExpression {
    
    public static final ErrorValue zero = new ErrorValue(0);
    /**
     * CellRange.evaluate returns this instance for a range marked deleted.
     */
    public static final ErrorValue one = new ErrorValue(1);
    
    public final short code;
    public final String message;
    
    public ErrorValue(int code) {
        this.code = (short)code;
        this.message = null;
    }

    public ErrorValue(int code, String message) {
        this.code = (short)code;
        this.message = message;
    }

    public final Expression asCompound() {
        Constants constants = Constants.instance;
        FunctionName error = constants.ops[63];
        ShortValue code = new ShortValue(this.code);
        return message == null
            ? new PairList(error, code)
            : new TernaryNode(error, code, new StringAtom(message));        
    }

    /**
     * Prints only the code; the message and max are not used.
     */
    public final void printWithLevel(StringBuffer sb, int max) {
        sb.append("#ERR(");
        sb.append(code);
        sb.append(')');
    }
    
    public final int typeCode() {
        return ErrorFlag;
    }
}
