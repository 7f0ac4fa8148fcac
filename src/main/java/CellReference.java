public final class CellReference extends SExpression
{
	public short index = 0;
	public int size = 0;

    public CellReference(int index, int size) {
        this.index = (short)index;
        this.size = size;
    }
	
	public final int typeCode() {
		return CellReferenceFlag;
	}

    public final Expression asCompound() {
        return new TernaryNode(
            Constants.instance.ops[35], new ShortValue(index), new ShortValue(size));
    }
    
    /**
     * formatBits 0 gives letters, index 0 as "A"; any other value gives the 1-based number, "1".
     */
    public final String label(int formatBits) {
        return formatBits == 0 
            ? CellRange.columnLetters( index )
            : Integer.toString( index + 1 );
    }

    /**
     * Hash and equality use only the index; equals compares it with the other object's hashCode.
     */
    public final int hashCode() {
        return index;
    }
    
    public final boolean equals(Object object) {
        return object != null && index == object.hashCode();
    }
}
