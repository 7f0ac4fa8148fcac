/**
 * A date and time kept in one Calendar number built up as two-digit decimal groups (year, month,
 * day, hour, minute) and then divided once by 100, so the minutes sit in the first two fraction
 * digits. printCalendar reverses this by multiplying by 100 and peeling off each group with
 * remainder and over. convertTo offers a long (type 8), a decimal hour count (type 9) or the value
 * itself (type 12). asCompound serialises it as a call to ops[34] on a DecimalValue.
 */
public final class DateTimeValue extends SExpression {
    
    public Calendar calendar;
    
    /**
     * Starts from the current moment through setNow.
     */
    public DateTimeValue() {
        calendar = new Calendar();
        calendar.setNow();
    }
    
    public DateTimeValue(Calendar value) {
        calendar = new Calendar(value);
    }

    public DateTimeValue(int year, int month, int day, int hour, int minute) {
        calendar = new Calendar(year);
        calendar.times(100); calendar.plus(month);
        calendar.times(100); calendar.plus(day);
        calendar.times(100); calendar.plus(hour);
        calendar.times(100); calendar.plus(minute);
        // The final over(100) leaves minutes as the fraction, so the stored form is YYYYMMDDhh.mm.
        calendar.over(100);
    }
    
    public final Expression asCompound() {
        FunctionName toDateTime = Constants.instance.ops[34]; 
        return new PairList(toDateTime, new DecimalValue(calendar));
    }
    
    public final void printWithLevel(StringBuffer sb, int level) {
        printCalendar(sb, calendar, level);
    }

    /**
     * Wraps the text in '#', with precision 8 selecting both date and time.
     */
    public final void printValue(StringBuffer sb) {
        sb.append('#');
        printCalendar(sb, calendar, 8);
        sb.append('#');
    }
       
    public final int typeCode() {
        return DateTimeFlag;
    }
    
    public final SExpression convertTo(int type) throws SExpException {
        switch (type) {
            // Converts to an hour count, subtracts a fixed offset and scales it by 3600000 to get
            // a long.
            case 8:
                Calendar clock = new Calendar(calendar);
                clock.toHours();
                clock.minus(17268672);
                clock.times(3600000);
                return new LongValue(clock.toLong());
            // Gives the hour count as a DecimalValue.
            case 9:
                DecimalValue number = new DecimalValue(new Calendar(calendar));
                number.number.toHours();
                return number;
            case 12:
                return this;
            default:
                return super.convertTo(type);
        }
    }
    
    /**
     * Bits 0xc of precision choose the output: 0 prints the date only, 4 the time only and 8 the
     * date, a space, then the time.
     */
    private static void printCalendar(StringBuffer sb, Calendar value, int precision) {
        Calendar hundred = new Calendar(100);
        Calendar rest = new Calendar(value);
        // Multiplying by 100 moves the minutes into the integer part. Each later truncate,
        // remainder 100 and over 100 step then takes the next two-digit group, in the order
        // minute, hour, day, month, year.
        rest.times(100);
        Calendar field = new Calendar(rest);
        rest.truncate();
        field.copyFrom(rest);
        field.remainder(hundred);
        int minute = field.toInt();
        rest.over(100);
        rest.truncate();
        field.copyFrom(rest);
        field.remainder(hundred);
        int hour = field.toInt();
        rest.over(100);
        rest.truncate();
        field.copyFrom(rest);
        field.remainder(hundred);
        int day = field.toInt();
        rest.over(100);
        rest.truncate();
        field.copyFrom(rest);
        field.remainder(hundred);
        int month = field.toInt();
        rest.over(100);
        rest.truncate();
        int year = rest.toInt();
        int datePart = (precision & 0xc);
        if (datePart == 0 || datePart == 8) {
            // With year zero, the date prints as one number, month * 100 + day, so month 3 day 9
            // prints "309".
            if (year != 0) {
                if (day < 10) {
                    sb.append('0');
                }
                sb.append(Integer.toString(day));
                sb.append('/');
                if (month < 10) {
                    sb.append('0');
                }
                sb.append(Integer.toString(month));
                sb.append('/');
                // Pads the year to four digits, so year 7 prints as "0007".
                if (year < 1000) {
                    sb.append('0');
                }
                if (year < 100) {
                    sb.append('0');
                }
                if (year < 10) {
                    sb.append('0');
                }
                sb.append(Integer.toString(year));
            }
            else {
                sb.append(month * 100 + day);
            }
        }
        if (datePart == 8) {
            sb.append(' ');
        }
        if (datePart == 4 || datePart == 8) {
            if (hour < 10) {
                sb.append('0');
            }
            sb.append(Integer.toString(hour));
            sb.append(':');
            if (minute < 10) {
                sb.append('0');
            }
            sb.append(Integer.toString(minute));
        }
    }    

}
