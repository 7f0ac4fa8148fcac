/**
 * Expression with exactly two arguments held in fields. getArg answers indexes 0 to 2 and throws
 * IllegalArgumentException beyond that, which FunctionName.call reports as wrong arguments.
 */
public final class TernaryNode extends Expression {

    public final SExpression second;
    public final SExpression third;
    
    public TernaryNode(FunctionName fn, SExpression second, SExpression third) {
        super(fn);
        this.second = second;
        this.third = third;
    }

    public final int size() {
        return 3;
    }
    
    public final SExpression getArg(int i) {
        if (i == 0) return function;
        if (i == 1) return second;
        if (i == 2) return third;
        throw new IllegalArgumentException();
    }
}
