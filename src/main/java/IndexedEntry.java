/**
 * Pairs a node with an index. Both fields are mutable and unchecked.
 */
public final class IndexedEntry {
    public IndexedEntry( TypedExpression node, int sortedIndex ) {
		this.node = node;
		this.sortedIndex = sortedIndex;
	}
	
	public TypedExpression node;
	public int sortedIndex;
}
