/**
 * A decimal number, a long count of units of 10^-scale; it also holds a date-time as
 * YYYYMMDDHH.MM. Results of arithmetic keep at most DIGITS decimals and drop trailing zeros.
 */
public final class Calendar {
	/**
	 * Zero units at scale 0.
	 */
	public static final Calendar zero = new Calendar();
	public static final int DIGITS = 10;

	public Calendar() {
	}

	public Calendar( int value ) {
		units = value;
	}

	public Calendar( long value ) {
		units = value;
	}

	public Calendar( Calendar value ) {
		copyFrom( value );
	}

	/**
	 * Reads [-]digits[.digits]; anything else throws NumberFormatException.
	 */
	public Calendar( String text ) {
		int dot = text.indexOf( '.' );
		String fraction = dot < 0 ? "" : text.substring( dot + 1 );
		if( fraction.startsWith( "-" ) || fraction.startsWith( "+" ) ) throw new NumberFormatException( text );
		units = Long.parseLong( (dot < 0 ? text : text.substring( 0, dot )) + fraction );
		scale = fraction.length();
	}

	public final String format( DecimalValue.Format format ) {
		StringBuffer digits = new StringBuffer( Long.toString( Math.abs( units ) ) );
		while( digits.length() <= scale ) digits.insert( 0, '0' );
		if( scale > 0 ) digits.insert( digits.length() - scale, format.decimalSeparator );
		if( units < 0 ) digits.insert( 0, '-' );
		return digits.toString();
	}

	/**
	 * The whole part, cut toward zero.
	 */
	public final long toLong() {
		long whole = units;
		// Java integer division cuts toward zero, so -1.25 gives -12, then -1.
		for( int i = 0; i < scale; ++i ) whole /= 10;
		return whole;
	}

	public final int toInt() {
		// The cast keeps the low 32 bits of the whole part.
		return (int) toLong();
	}

	public final int signum() {
		return units > 0 ? 1 : units < 0 ? -1 : 0;
	}

	public final void copyFrom( Calendar value ) {
		units = value.units;
		scale = value.scale;
	}

	public final void times( int factor ) {
		// The int forms wrap their argument as a number at scale 0.
		times( new Calendar( factor ) );
	}

	public final void plus( int value ) {
		plus( new Calendar( value ) );
	}

	public final void over( int divisor ) {
		over( new Calendar( divisor ) );
	}

	public final void minus( int value ) {
		minus( new Calendar( value ) );
	}

	/**
	 * Drops the fraction.
	 */
	public final void truncate() {
		units = toLong();
		scale = 0;
	}

	public final void plus( Calendar value ) {
		long other = value.units;
		// Both numbers are brought to the larger scale: 1.5 (15, scale 1) plus 0.25 (25, scale 2)
		// becomes 150 + 25 = 175 at scale 2, which is 1.75.
		for( int s = value.scale; s < scale; ++s ) other *= 10;
		for( ; scale < value.scale; ++scale ) units *= 10;
		units += other;
		trim();
	}

	public final void minus( Calendar value ) {
		// The argument is copied so that negating it doesn't change the caller's value.
		Calendar negated = new Calendar( value );
		negated.units = -negated.units;
		plus( negated );
	}

	/**
	 * Decimals past DIGITS are dropped from the factors first where the product would not fit.
	 */
	public final void times( Calendar value ) {
		long other = value.units;
		int otherScale = value.scale;
		// Decimals are dropped only while the combined scale exceeds DIGITS and the digit counts
		// together exceed 18; each step cuts one digit from the factor with more decimals.
		while( scale + otherScale > DIGITS && length( units ) + length( other ) > 18 ) {
			if( scale >= otherScale ) {
				units /= 10;
				scale--;
			} else {
				other /= 10;
				otherScale--;
			}
		}
		// 1.5 times 0.2 is 15 * 2 = 30 at scale 2, which trims to 3 at scale 1, or 0.3.
		units *= other;
		scale += otherScale;
		trim();
	}

	/**
	 * Long division, digit by digit, to DIGITS decimals; a zero divisor throws ArithmeticException.
	 */
	public final void over( Calendar value ) {
		long rest = units % value.units;
		units /= value.units;
		scale -= value.scale;
		// Each pass brings down one digit of the remainder: 1 over 3 gives 0.3333333333 at scale
		// 10. The bound on units stops units * 10 from overflowing.
		while( rest != 0 && scale < DIGITS && Math.abs( units ) < Long.MAX_VALUE / 10 ) {
			rest *= 10;
			units = units * 10 + rest / value.units;
			rest %= value.units;
			scale++;
		}
		// A divisor with more decimals leaves the scale negative: 10 over 0.5 gives 10 / 5 = 2 at
		// scale -1, which becomes 20 at scale 0.
		for( ; scale < 0; ++scale ) units *= 10;
		trim();
	}

	/**
	 * The remainder of the division by value, with the sign of this.
	 */
	public final void remainder( Calendar value ) {
		// Scales are aligned as in plus; Java's % gives the remainder the sign of the dividend.
		long other = value.units;
		for( int s = value.scale; s < scale; ++s ) other *= 10;
		for( ; scale < value.scale; ++scale ) units *= 10;
		units %= other;
		trim();
	}

	/**
	 * Hours since 0000-01-01 (proleptic Gregorian) become YYYYMMDDHH.MM.
	 */
	public final void normalize() {
		// The fraction of an hour is split off, then scaled by 60 to give the minutes.
		Calendar minutes = new Calendar( this );
		truncate();
		minutes.minus( this );
		minutes.times( 60 );
		long hours = units;
		// days counted from 0000-03-01, so that a leap day ends each 4-, 100- and 400-year cycle
		long days = hours / 24 - 60;
		// Rounds the division down for negative days, so days before the origin fall into an
		// earlier 400-year era of 146097 days.
		long era = (days >= 0 ? days : days - 146096) / 146097;
		long dayOfEra = days - era * 146097;
		long yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
		long dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
		long monthIndex = (5 * dayOfYear + 2) / 153;
		long day = dayOfYear - (153 * monthIndex + 2) / 5 + 1;
		// Month index 0 is March; indexes 10 and 11 are January and February.
		long month = monthIndex < 10 ? monthIndex + 3 : monthIndex - 9;
		// January and February belong to the year after the one their March-based year starts in.
		long year = yearOfEra + era * 400 + (month <= 2 ? 1 : 0);
		// Packs the fields: 2024-03-05 at 14:30 becomes units 202403051430 at scale 2, that is
		// 2024030514.30.
		units = (((year * 100 + month) * 100 + day) * 100 + hours % 24) * 100 + minutes.toLong();
		scale = 2;
	}

	/**
	 * YYYYMMDDHH.MM becomes hours since 0000-01-01, the inverse of normalize.
	 */
	public final void toHours() {
		Calendar fields = new Calendar( this );
		// Moves the minutes into the whole part: 2024030514.30 becomes 202403051430.
		fields.times( 100 );
		long value = fields.toLong();
		long minute = value % 100;
		long hour = value / 100 % 100;
		long day = value / 10000 % 100;
		long month = value / 1000000 % 100;
		// January and February count with the previous year, as in normalize.
		long year = value / 100000000 - (month <= 2 ? 1 : 0);
		long era = (year >= 0 ? year : year - 399) / 400;
		long yearOfEra = year - era * 400;
		long dayOfYear = (153 * (month > 2 ? month - 3 : month + 9) + 2) / 5 + day - 1;
		long dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear;
		// Minutes since the origin; over(60) then turns them into hours, keeping the minutes as a
		// fraction.
		units = ((era * 146097 + dayOfEra + 60) * 24 + hour) * 60 + minute;
		scale = 0;
		over( 60 );
	}

	/**
	 * Now, taken the way a long of milliseconds converts to a date.
	 */
	public final void setNow() {
		// Milliseconds become hours, with the fraction kept to DIGITS decimals, before normalize
		// turns them into date fields.
		units = System.currentTimeMillis();
		scale = 0;
		over( 60 * 60 * 1000 );
		plus( 17268672 );
		normalize();
	}

	private void trim() {
		// Cuts any decimals beyond DIGITS and drops trailing zeros: 1.500 becomes 1.5.
		while( scale > DIGITS || scale > 0 && units % 10 == 0 ) {
			units /= 10;
			scale--;
		}
	}

	private static int length( long value ) {
		// The number of decimal digits of value, ignoring its sign.
		return Long.toString( Math.abs( value ) ).length();
	}

	/**
	 * The number is units / 10^scale.
	 */
	private long units;
	private int scale;
}
