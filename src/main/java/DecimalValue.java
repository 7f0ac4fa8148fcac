/**
 * A decimal number held in a Calendar value. Every print goes through the one shared static
 * Format, whose grouping is switched off at class load. convertTo gives a long (type 8), a short
 * (type 7), a DateTimeValue after normalize (type 12) or the value itself (type 9), and passes
 * other types up to the parent.
 */
public final class DecimalValue extends SExpression {
    
    /**
     * Settings handed to number.format. Fields start at these defaults, and the static block below
     * then turns grouping off.
     */
    static class Format {
        int precision = 10;
        int maxLength = 30;
        int radix = 16;
        int minDigits = 0;
        char decimalSeparator = '.';
        boolean grouping = true;
        char padChar = 0;
        int exponent = 0;
    }
    
    public static final DecimalValue zero = new DecimalValue(Calendar.zero);
    
    /**
     * Shared by all instances, so changing it changes how every DecimalValue prints.
     */
    public static Format format = new Format();
    
    static { format.grouping = false; }
    
    public Calendar number;

    /**
     * Keeps the given Calendar reference as its number.
     */
    public DecimalValue(Calendar number) {
        this.number = number;
    }

    public DecimalValue(int number) {
        this.number = new Calendar(number);
    }

    public static DecimalValue valueOf(long value) {
        return new DecimalValue(new Calendar(value));
    }
    
    public DecimalValue(String string) {
        number = new Calendar(string);
    }
    
    public final void print(StringBuffer sb) {
        sb.append(number.format(format));
    }
    
    public final int typeCode() {
        return DecimalFlag;
    }
    
    public final SExpression convertTo(int type) throws SExpException {
        switch (type) {
            case 9:
                return this;
            case 8:
                return new LongValue(number.toLong());
            case 7:
                return new ShortValue(number.toInt());
            // Normalizes a new Calendar built from number before wrapping it as a date-time.
            case 12: {
                Calendar calendar = new Calendar(number);
                calendar.normalize();
                return new DateTimeValue(calendar);
            }
            default:
                return super.convertTo(type);
        }
    }
}
