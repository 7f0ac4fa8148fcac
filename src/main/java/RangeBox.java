public final class RangeBox {
    public short startCol;
    public short startRow;
    public short endCol;
    public short endRow;
    public short padA;
    public short padB;
    
    /**
     * Every argument is narrowed to short, so values outside -32768..32767 wrap.
     */
    public RangeBox(int startCol, int startRow, int endCol, int endRow, int padA, int padB) {
        this.startCol = (short) startCol;
        this.startRow = (short) startRow;
        this.endCol = (short) endCol;
        this.endRow = (short) endRow;
        this.padA = (short) padA;
        this.padB = (short) padB;
    }
}
