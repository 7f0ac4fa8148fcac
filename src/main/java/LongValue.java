/** Long integer atom. */
public final class LongValue extends SExpression
{
    public static final LongValue zero = new LongValue(0);
    public long value;

    public LongValue(long value)
    {
        this.value = value;
    }

    /**
     * Appends the decimal digits and then an 'L' suffix, so 42 prints as 42L and -7 as -7L.
     */
    public final void print(StringBuffer dest)
    {
        dest.append(Long.toString(value));
        dest.append('L');
    }

    public final int typeCode()
    {
        return LongFlag;
    }

    /**
     * Maps a target type code to an atom: code 8 returns this same object, 9 goes through
     * DecimalValue.valueOf, 12 builds a calendar from the value, and every other code is handed to
     * the superclass.
     */
    public final SExpression convertTo(int destTypeCode) throws SExpException
    {
        SExpression result;
        switch (destTypeCode)
        {
            case 8:
                // no conversion
                result = this;
                break;

            // decimal
            case 9:
                result = DecimalValue.valueOf( value );
                break;

            // date/time
            case 12:
                // The milliseconds are divided by 3,600,000 ms, which is one hour; adding
                // 17268672 hours counts from 0000-01-01, and normalize makes YYYYMMDDHH.MM.
                Calendar calendar = new Calendar(value);
                // The order matters: the division runs before the hour offset is added, and
                // normalize runs last.
                calendar.over( 60 * 60 * 1000 );
                calendar.plus( 17268672 );
                calendar.normalize();
                result = new DateTimeValue(calendar);
                break;

            default:
                result = super.convertTo(destTypeCode);
        }
        return result;
    }
}
