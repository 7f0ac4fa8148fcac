/**
 * Checked exception whose message is always "Circular reference".
 */
public final class CircularReferenceException extends Exception {
    public CircularReferenceException() {
        super( "Circular reference" );
    }
}
