/**
 * Checked exception from CellRange.initInput, with the rejected address in its message.
 */
public final class InvalidAddressException extends Exception {
    
    public InvalidAddressException( String info ) {
        super( info );
    }
}
