/**
 * Checked exception from CellRange.parse, with the rejected address in its message.
 */
public final class InvalidAddressException extends Exception {
    
    public InvalidAddressException( String info ) {
        super( info );
    }
}
