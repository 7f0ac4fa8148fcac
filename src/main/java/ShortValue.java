/** Short atom. */
public final class ShortValue extends SExpression
{
    public static final ShortValue zero = new ShortValue(0);
    public static final ShortValue one = new ShortValue(1);
    public static final ShortValue minusOne = new ShortValue(-1);
    // effective range: -2^15 to 2^15-1
    public short value;

    /**
     * The int is cast to short, which keeps only the low 16 bits, so 40000 is stored as -25536 and
     * 65536 as 0.
     */
    public ShortValue(int value) { this.value = (short) value; }

    /**
     * Returns one of the three shared instances for 0, 1 and -1, and a new object for any other
     * value; out-of-range arguments wrap as in the constructor, so 65536 yields a new object
     * holding 0, not the shared zero.
     */
    public static ShortValue valueOf(int value)
    {
        return (value == 0) ? zero
                : (value == 1) ? one
                : (value == -1) ? minusOne
                : new ShortValue(value);
    }

    public final void print(StringBuffer dest)
    {
        dest.append(Integer.toString(value));
    }

    public final int typeCode()
    {
        return ShortFlag;
    }

    public final SExpression convertTo(int destTypeCode) throws SExpException
    {
        SExpression result;

        switch (destTypeCode)
        {
            // no conversion
            case 7:
                result = this;
                break;

            // long
            case 8:
                result = new LongValue(value);
                break;

            // date/time
            case 12:
                result = new DateTimeValue(0,0,value,0,0);
                break;

            // decimal
            case 9:
                result = DecimalValue.valueOf(value);
                break;

            // boolean
            case 6:
                // Any nonzero value, negatives included, maps to TRUE; only 0 gives FALSE.
                result = value == 0 ? BoolValue.FALSE : BoolValue.TRUE;
                break;

            default:
                result = super.convertTo( destTypeCode );
        }

        return result;
    }
}
