/**
 * Plain holder for a source block, from its start corner to its end corner, and a destination
 * cell, all narrowed to short; the constructor takes each row before its column.
 */
public final class RangeBox {
    public short startCol;
    public short startRow;
    public short endCol;
    public short endRow;
    public short destRow;
    public short destCol;
    
    public RangeBox(int startRow, int startCol, int endRow, int endCol, int destRow, int destCol) {
        this.startCol = (short) startCol;
        this.startRow = (short) startRow;
        this.endCol = (short) endCol;
        this.endRow = (short) endRow;
        this.destRow = (short) destRow;
        this.destCol = (short) destCol;
    }
}
