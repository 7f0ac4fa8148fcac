/**
 * Mutable pair holding a TypedExpression node and an int index.
 */
public final class IndexedEntry {
    public IndexedEntry( TypedExpression node, int index ) {
		this.node = node;
		this.index = index;
	}
	
	public TypedExpression node;
	public int index;
}
