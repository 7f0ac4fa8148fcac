public final class CellReference extends SExpression
{
	public short column = 0;
	public int row = 0;

    public CellReference(int column, int row) {
        this.column = (short)column;
        this.row = row;
    }
	
	public final int typeCode() {
		return 13;
	}

    public final Expression asCompound() {
        return new TernaryNode(
            Constants.instance.ops[35], new ShortValue(column), new ShortValue(row));
    }
    
    /**
     * formatBits 0 gives letters, column 0 as "A"; any other value gives the 1-based number, "1".
     */
    public final String getColumnName(int formatBits) {
        return formatBits == 0 
            ? CellRange.columnLetters( column )
            : Integer.toString( column + 1 );
    }

    /**
     * Hash and equality use only the column; equals compares it with the other object's hashCode.
     */
    public final int hashCode() {
        return column;
    }
    
    public final boolean equals(Object object) {
        return column == object.hashCode() ? true : false;
    }
}
