/**
 * A rectangular block of cells, stored as two corners plus a flags byte that holds four
 * absolute-position bits and a deleted bit. parse turns text such as "$A1:B$2" into a range, and
 * printValue writes it back through formatRange. The five-argument constructor keeps row1 <= row2
 * and col1 <= col2, and moves the absolute bits along with the corners it swaps. setBounds moves
 * corners when rows or columns are inserted or removed, and setRange offsets the relative corners.
 * evaluate reads only the first corner's cell through AppController.instance, or gives
 * ErrorValue.one once the range is marked deleted.
 */
public final class CellRange extends SExpression {
    
    /**
     * First-corner bits are 1 and 2, and second-corner bits are the same values shifted left by 2.
     * So flags >> 2 brings the second corner's marks into the first corner's positions, which
     * formatRange relies on.
     */
    final static byte ABSOLUTE_ROW1   = 1;
    final static byte ABSOLUTE_COL1   = 2;
    final static byte ABSOLUTE_ROW2   = 4;
    final static byte ABSOLUTE_COL2   = 8;
        
    /**
     * setBounds sets this bit when the range lies wholly inside removed rows or columns, and
     * evaluate then yields ErrorValue.one.
     */
    final static byte RANGE_DELETED = 16;

    public final short row1;
    public final short col1;
    public final short row2;
    public final short col2;
    public final byte flags;
    
    /**
     * Stores the corners exactly as given and does not reorder them; every corner is relative.
     * Values are narrowed to short, so anything beyond 32767 wraps.
     */
    public CellRange(int row1, int col1, int row2, int col2) {
        this.row1 = (short)row1;
        this.col1 = (short)col1;
        this.row2 = (short)row2;
        this.col2 = (short)col2;
        this.flags = 0;
    }

    /**
     * If the corners are given reversed, it swaps them along with their absolute bits. Example:
     * row1=5 with ABSOLUTE_ROW1 and row2=2 gives row1=2 and row2=5, and the bit 1 shifted left by
     * 2 becomes ABSOLUTE_ROW2, so the $ stays on row 5.
     */
    public CellRange(int row1, int col1, int row2, int col2, int flags) {
        if (row1 > row2) {
            int t;
            t = row2; row2 = row1; row1 = t;
            flags = (byte) ((flags & ~(ABSOLUTE_ROW1 | ABSOLUTE_ROW2))
                | ((flags & ABSOLUTE_ROW2) >> 2) | ((flags & ABSOLUTE_ROW1) << 2));
        }
        if (col1 > col2) {
            int t;
            t = col2; col2 = col1; col1 = t;
            flags = (byte) ((flags & ~(ABSOLUTE_COL1 | ABSOLUTE_COL2))
                | ((flags & ABSOLUTE_COL2) >> 2) | ((flags & ABSOLUTE_COL1) << 2));
        }
        this.row1 = (short)row1;
        this.col1 = (short)col1;
        this.row2 = (short)row2;
        this.col2 = (short)col2;
        this.flags = (byte)flags;
    }

    final public SExpression evaluate() throws SExpException {
        return (flags & RANGE_DELETED) != 0 ? ErrorValue.one 
            : AppController.instance.valueAt(row1, col1); 
    }
 
    final public Expression asCompound() {
        // Serialises as a call to ops[19] with five short arguments: both corners, then flags.
        return new LongList(Constants.instance.ops[19],
            new SExpression[] { new ShortValue(row1), new ShortValue(col1), new ShortValue(row2), new ShortValue(col2), new ShortValue(flags) });
    }

    final public void printValue(StringBuffer sb) {
        sb.append(formatRange(row1, col1, row2, col2, flags));
    }

    final public int typeCode() {
        return 2;
    }

    /**
     * Two letters at most: 0 gives A, 25 Z, 26 AA, 701 ZZ. Only 0..701 yield letters, matching the
     * limit in parse.
     */
    public static String columnLetters(int x) {
        StringBuffer sb = new StringBuffer(2);

        // A leading letter appears only from 26 up, counted from 1. For 27: 27 / 26 = 1 gives 'A',
        // and 27 % 26 = 1 gives 'B', so the result is "AB".
        if (x / 26 > 0) {
            sb.append((char) (x / 26 + 'A' - 1)); 
        }
        sb.append((char) (x % 26 + 'A'));
        
        return sb.toString();
    }

    /**
     * Only the first-corner bits of formatBits are read: $ goes before the letters for an absolute
     * column and before the number for an absolute row. Rows are 0-based and printed plus one, so
     * row 0, col 2 with bits 3 gives "$C$1".
     */
    public static String formatCell(int row, int col, int formatBits) {
        StringBuffer sb = new StringBuffer(10);
        if ((formatBits & ABSOLUTE_COL1) != 0) {
            sb.append('$');
        }
        sb.append(columnLetters(col));
        if ((formatBits & ABSOLUTE_ROW1) != 0) {
            sb.append('$');
        }
        sb.append(String.valueOf(row + 1));
        return sb.toString();
    }

    private static String formatRange(int row1, int col1, int row2, int col2, int flags) {
        StringBuffer sb = new StringBuffer(formatCell(row1, col1, flags));
        // A single cell prints as one address when both corners carry the same absolute marks. For
        // example, 0,0,0,0 with flags 0 prints "A1", while differing marks force the ":second"
        // part.
        if (row1 != row2 || col1 != col2 || ((flags & (ABSOLUTE_ROW1 | ABSOLUTE_COL1))
            != (flags >> 2))) 
        {
            sb.append(':');
            // Shifting the flags right by 2 puts the second corner's marks where formatCell looks
            // for them.
            sb.append(formatCell(row2, col2, flags >> 2));
        }
        return sb.toString();
    }
    
    public static CellRange parse(String address) throws InvalidAddressException {
        char c;
        // Upper-casing first means lower-case letters are accepted.
        byte[] s = address.toUpperCase().getBytes();
        int col = -1;
        int row = 0;
        int i = 0;
        byte formatBits = 0;
        // Every failure lands in the catch below, including running off the end of a short string
        // such as "A" or "$", and becomes InvalidAddressException.
        try {
            if (s[i] == '$') {
                formatBits |= ABSOLUTE_COL1;
                i++;
            }
            while (!Character.isDigit(c = (char) s[i]) && c != '$') {
                if (c >= 'A' && c <= 'Z') {
                    // Letters accumulate in bijective base 26. For "AB": A gives 0, then B gives
                    // (0 + 1) * 26 + 1 = 27.
                    col = col == -1 ? c - 'A' : (col + 1) * 26 + (c - 'A');
                    // 702 is the first column past "ZZ", so at most two letters pass.
                    if (col >= 702) {
                        throw new Exception();
                    }
                    i++;
                } else {
                    throw new Exception();
                }
            }
            // At least one column letter is required.
            if (col < 0) {
                throw new Exception();
            }
            if (c == '$') {
                formatBits |= ABSOLUTE_ROW1;
                i++;
            }
            while (i < s.length && Character.isDigit(c = (char) s[i])) {
                row = row * 10 + (short) (c - '0');
                i++;
            }
            // Converts the row to 0-based, so "A0", or a column with no digits after it, is
            // rejected.
            if (--row < 0) {
                throw new Exception();
            }
            if (i == s.length) {
                // For a single cell the marks are copied onto the second corner as well, so
                // formatRange prints just one address.
                return new CellRange(row, col, row, col, 
                    (formatBits | (formatBits << 2)));
            }
            // Only one colon is allowed. The second corner is parsed recursively, its two absolute marks
            // shifted into second-corner bits; the constructor then orders the corners, so B2:A1
            // gives A1:B2.
            if (c == ':') {
                // The remainder is cut from the original string after the colon and parsed on its
                // own.
                String address1 = address.substring(i + 1);
                if (address1.indexOf(':') != -1) {
                    throw new Exception();
                }
                CellRange range = CellRange.parse(address1);
                return new CellRange(row, col, range.row1, range.col1,
                    formatBits | ((range.flags & (ABSOLUTE_ROW1 | ABSOLUTE_COL1)) << 2));
            }
            // Anything else left after the row digits is rejected.
            if (i != s.length) {
                throw new Exception();
            }
        } catch (Exception ex) {
            logMessage("exception catched:");
            logMessage(ex.getMessage());
        }
        // Reached only through the catch, because every successful path returns earlier.
        throw new InvalidAddressException("illegal cell address [" + address + "]");
    }

    /**
     * A positive delta inserts rows or columns at oldRows or oldCols, a negative one removes them.
     * Removing 2 rows at 5: a range in rows 5..6 is marked deleted, a corner at 9 moves to 7, a
     * corner at 6 clamps to 5.
     */
    final public SExpression setBounds(int oldRows, int oldCols, int dRows, int dCols) {
        boolean change = false;
        int row1 = this.row1;
        int col1 = this.col1;
        int row2 = this.row2;
        int col2 = this.col2;
        if (dRows < 0) {
            // A range lying wholly inside the removed rows stays in place but is flagged as
            // deleted.
            if (row1 >= oldRows && row2 < oldRows - dRows) {
                return new CellRange(row1, col1, row2, col2, flags | RANGE_DELETED);
            }
            // Records whether the range intersects the removed band of rows, tested with the
            // strict rule in overlaps.
            change = overlaps(row1, col1, row2, col2, oldRows, oldCols, (short) (oldRows - dRows), col2);
            if (row1 >= oldRows - dRows) {
                row1 += dRows;
            }
            else if (row1 > oldRows) {
                row1 = oldRows;
            }
            if (row2 >= oldRows - dRows) {
                row2 += dRows;
            }
            else if (row2 > oldRows) {
                row2 = oldRows;
            }
        }
        else {
            if (dRows > 0) {
                // Inserting rows pushes down each corner at or after oldRows; corners above the
                // insertion point stay put.
                if (row1 >= oldRows) {
                    row1 += dRows;
                }
                if (row2 >= oldRows) {
                    row2 += dRows;
                }
                change = overlaps(row1, col1, row2, col2, oldRows, oldCols, oldRows + dRows, col2);
            }
        }
        if (dCols < 0) {
            if (col1 >= oldCols && col2 < oldCols - dCols) {
                return new CellRange(row1, col1, row2, col2, flags | RANGE_DELETED);
            }
            change = overlaps(row1, col1, row2, col2, oldRows, oldCols, row2, oldCols - dCols);
            if (col1 >= oldCols - dCols) {
                col1 += dCols;
            }
            else if (col1 > oldCols) {
                col1 = oldCols;
            }
            if (col2 >= oldCols - dCols) {
                col2 += dCols;
            }
            else if (col2 > oldCols) {
                col2 = oldCols;
            }
        }
        else {
            if (dCols > 0) {
                if (col1 >= oldCols) {
                    col1 += dCols;
                }
                if (col2 >= oldCols) {
                    col2 += dCols;
                }
                change = overlaps(row1, col1, row2, col2, oldRows, oldCols, row2, oldCols + dCols); 
            }
        }
        // Returns this when no corner moved and no overlap was seen. Expression.setBounds compares
        // by identity to decide whether to rebuild its node.
        return (change || row1 != this.row1 || col1 != this.col1 || row2 != this.row2 || col2 != this.col2)
            ? new CellRange(row1, col1, row2, col2, flags) : this;
    }

    /**
     * Adds the offset only to relative corners; absolute ones keep their place. Example: A1 with
     * no absolute marks and setRange(2, 1) becomes B3. A fully absolute range comes back as this
     * itself.
     */
    final public SExpression setRange(int row, int col) {
        int row1 = this.row1;
        int col1 = this.col1;
        int row2 = this.row2;
        int col2 = this.col2;
        if ((flags & ABSOLUTE_ROW1) == 0) {
            row1 += row;
        }
        if ((flags & ABSOLUTE_COL1) == 0) {
            col1 += col;
        }
        if ((flags & ABSOLUTE_ROW2) == 0) {
            row2 += row;
        }
        if ((flags & ABSOLUTE_COL2) == 0) {
            col2 += col;
        }
        return (flags & (ABSOLUTE_ROW1 | ABSOLUTE_COL1 | ABSOLUTE_ROW2 | ABSOLUTE_COL2)) !=
            (ABSOLUTE_ROW1 | ABSOLUTE_COL1 | ABSOLUTE_ROW2 | ABSOLUTE_COL2)
            ? new CellRange(row1, col1, row2, col2, flags)
            : this;
    }

    /**
     * Intersects the two rectangles by taking the larger start and the smaller end on each axis.
     * The test is strict, so rows 1..5 against rows 5..7 give max 5 and min 5, which counts as no
     * overlap.
     */
    public static final boolean overlaps(int row11, int col11, int row12, int col12, 
                      int row21, int col21, int row22, int col22) 
    {
        int row1 = row11 > row21 ? row11 : row21; // max
        int row2 = row12 < row22 ? row12 : row22; // min
        int col1 = col11 > col21 ? col11 : col21; // max
        int col2 = col12 < col22 ? col12 : col22; // min
        return row1 < row2 && col1 < col2;
    }
}
