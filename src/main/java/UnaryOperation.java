/** Expression consisting of its function only. */
public final class UnaryOperation extends Expression
{
    public UnaryOperation(FunctionName fun)
    {
        super(fun);
    }

    public final int size()
    {
        return 1;
    }

    /**
     * Only index 0 is valid and yields the function; any other index, including 1, throws
     * IllegalArgumentException, which matches a size of 1.
     */
    public final SExpression getArg(int index)
    {
        if (index == 0)
        {
            return this.function;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }
}
