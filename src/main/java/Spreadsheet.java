import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * An s-expression used to store spreadsheet data.
 */
public final class Spreadsheet extends SExpression
{
    public boolean dirty = false;

    // the cells hold TypedExpressions, which are to be stored
    // as part of an SX, so they are not terminals
    public Hashtable cells;
    // fast lookup for rows if any
    public Hashtable rowSizes;
    // fast lookup for columns if any
    public Hashtable colSizes;
    // the pending cells are kept for recalculateAll method
    public Hashtable pendingCells;
    /**
     * Exact duplicates of all six coordinates are skipped. Without this, re-registering the same
     * reference would add another RangeBox, and propagate would visit that dependent again.
     */
    private void addRange( int aRow, int aCol, int zRow, int zCol,
                           int destRow, int destCol )
    {
        // search for duplicates
        final Vector ranges = this.ranges;
        for(int i=ranges.size()-1; i>=0; --i)
        {
            RangeBox box = (RangeBox)ranges.elementAt(i);
            if (box.startRow == aRow && box.startCol == aCol
                && box.endRow == zRow && box.endCol == zCol
                && box.destRow == destRow && box.destCol == destCol)
            {
                return;
            }
        }
        ranges.addElement( new RangeBox(aRow,aCol,zRow,zCol,destRow,destCol) );
    }

    // ranges referenced by the cells' formulas
    public Vector ranges;
    /**
     * The index is the dimension: 1 selects rows and 0 selects columns, as in offsetOf and
     * getSizeEntry. So columns default to 384 and rows to 64.
     */
    public int[] defaultSizes = new int[] { 384, 64 };
    // visibleCols and visibleRows define how the spreadsheet
    // document looks like in an UI Form.
    public int visibleCols;
    public int visibleRows;
    public final int size() { return 7; }
    public final SExpression getPart(int i)
    {
        SExpression result;
        // The part order must match what fromTree reads: title, colSizes, rowSizes, cells, default
        // sizes, then visibleCols and visibleRows. The sizes are written as ShortValue, so values
        // outside 16 bits wrap.
        if (i == 0) result = Constants.instance.ops[17];
        else if(i == 1) result = new StringAtom(title);
        else if(i == 2) result = new ValueList(colSizes);
        else if(i == 3) result = new ValueList(rowSizes);
        else if(i == 4) result = new ValueList(cells);
        else if(i == 5) result = new ValueList( new SExpression[] {
                             new ShortValue(defaultSizes[0]),
                             new ShortValue(defaultSizes[1]) });
        else if(i == 6) result = new ValueList( new SExpression[] {
                             new ShortValue(visibleCols),
                             new ShortValue(visibleRows) });
        else result = super.getPart(i);
        return result;
    }

    public String title = "untitled";

    /** this method assumes the input tree is correct */
    public static Spreadsheet fromTree(Expression tree)
        throws SExpException
    {
        // for empty cells the first element of the TypedExpression
        // is the SExpression empty but TypedExpression exists
        Spreadsheet result = new Spreadsheet();
        // Parts 5 and 6 are optional. A tree with fewer parts keeps the constructor defaults.
        result.title = ((StringValue)tree.firstArg()).text();
        result.colSizes = ((ValueList)tree.secondValue()).toTable();
        result.rowSizes = ((ValueList)tree.thirdValue()).toTable();
        Hashtable cellsmap = ((ValueList)tree.getArgValue(4)).toTable();

        // recommended way of adding data to the hash tables: use put
        for (Enumeration e = cellsmap.elements(); e.hasMoreElements();)
        {
            // Cells go through putCell so that their ranges are registered and they are queued in
            // pendingCells for the next recalculateAll.
            result.putCell( (TypedExpression) e.nextElement() );
        }

        int count;
        if ((count = tree.size()) > 5)
        {
            ValueList sizes = tree.getArgList(5);
            result.defaultSizes[0] = sizes.getShort(0);
            result.defaultSizes[1] = sizes.getShort(1);
            if (count > 6)
            {
                sizes = tree.getArgList(6);
                result.visibleCols = sizes.getShort(0);
                result.visibleRows = sizes.getShort(1);
            }
        }

        // This reset is needed because putCell sets dirty for every loaded cell.
        result.dirty = false;

        return result;
    }

    public final int typeCode()
    {
        return SpreadsheetFlag;
    }

    /**
     * This creates empty tables and an empty range list. The constructor relies on it, so every
     * field is non-null before use.
     */
    private void initTables()
    {
        this.cells = new Hashtable();
        this.pendingCells = new Hashtable();
        this.rowSizes = new Hashtable();
        this.colSizes = new Hashtable();
        // initialize the ranges
        this.ranges = new Vector();
    }

    public Spreadsheet()
    {
        this.visibleCols = 8;
        this.visibleRows = 32;
        this.initTables();
    }

    public final boolean isBlankAt( int row, int col )
    {
        return getCell(row,col).isEmpty();
    }

    /**
     * Sums the sizes of indices 0 to to-1 along one dimension, using the default where no entry
     * exists. For rows, to=3 with row 1 sized 100 gives 64+100+64 = 228.
     */
    public final int offsetOf(int dim, int to)
    {
        final Hashtable map = dim == 1 ? rowSizes : colSizes;
        final int defaultSize = defaultSizes[dim];
        int result = 0;
        for (int i=0; i<to; ++i)
        {
            CellReference ref = (CellReference)map.get(new Integer(i));
            result += (ref != null) ? ref.size : defaultSize;
        }
        return result;
    }

    /**
     * Ranges whose destination is this cell belong to its old formula, so they are dropped. The
     * cell is queued in pendingCells so its dependents get recalculated. If no cell was stored,
     * the returned cell is a fresh blank one.
     */
    public final TypedExpression removeCell(int row, int col)
    {
        // remove the ranges associated with the old cell
        for (int i=ranges.size()-1; i>=0; --i)
        {
            RangeBox range = (RangeBox)ranges.elementAt(i);
            if (range.destRow == row && range.destCol == col)
                ranges.removeElementAt(i);
        }
        // remove the cell and mark it for recalculation
        TypedExpression cell = getCell(row,col);
        cells.remove( cell );
        pendingCells.put(cell,cell);
        return cell;
    }

    public final void setFormula(int row, int col, String script)
        throws SExpParseException, SExpException
    {
        // This parses s-expression syntax, whereas setFormulaText uses the Builtins parser. The
        // cell keeps its existing flags.
        SExpression sexp = SExpression.parseOne(script);
        // rebase all relative refs to this cell
        sexp = rebaseRefs(sexp, row, col);
        TypedExpression cell = getCell(row, col);
        putCell( new TypedExpression(row, col, sexp, cell.viewOptions) );
    }

    /** stores a cell, replacing the old cell at its position */
    public final void putCell(TypedExpression cell)
    {
        // remove the old cell
        removeCell(cell.row, cell.col);
        // put the cell directly into the hash
        if (cell.body != SExpression.NIL)
        {
            // Only a non-NIL body is stored. For NIL, the earlier removeCell has already cleared
            // the position and queued it.
            this.registerRefs(cell.body, cell.row, cell.col);
            this.cells.put(cell,cell);
            this.pendingCells.put(cell,cell);
        }
        this.dirty = true;
    }

    /**
     * Collects every CellRange reached through expression arguments and list items, recording this
     * cell as the destination. Ranges with flag 0x10 are not registered, so changes inside them
     * never queue this cell.
     */
    private void registerRefs(SExpression sexp, int destRow, int destCol)
    {
        if (sexp instanceof CellRange)
        {
            final CellRange range = (CellRange) sexp;
            // don't add ranges flagged with 0x10
            if ((range.flags & 0x10) == 0)
                this.addRange(range.row1,range.col1, range.row2, range.col2, destRow, destCol);
        }
        else if (sexp instanceof Expression)
        {
            final Expression tree = (Expression)sexp;
            final int count = tree.size();
            // skip the first argument (must be a function name)
            for (int i=1; i<count; ++i)
            {
                this.registerRefs( tree.getArg(i), destRow, destCol );
            }
        }
        if (sexp instanceof ValueList)
        {
            // have to register references in lists too (!)
            final ValueList list = (ValueList) sexp;
            for (int i=0; i<list.items.length; ++i)
            {
                this.registerRefs( list.items[i], destRow, destCol );
            }
        }
    }

    // convenience: wrap the above in a method
    public final void setFormulaText(int row, int col, String script)
        throws FormulaParseException, SExpException
    {
        // An empty script becomes NIL, which putCell treats as clearing the cell.
        SExpression sexp = script.length() == 0
            ? SExpression.NIL : rebaseRefs( Builtins.instance.parse(script), row, col);
        TypedExpression cell = getCell(row, col);
        putCell( new TypedExpression(row, col, sexp, cell.viewOptions) );
    }

    /** replaces all relative refs in with the given base row&col */
    public static SExpression rebaseRefs(SExpression sexp, int row, int col)
        throws SExpException
    {
        SExpression result;
        // Only an Expression is rebased. Everything else is returned unchanged.
        if (sexp.typeCode() == ExpressionFlag)
        {
            Expression tree = (Expression)sexp;
            if (tree.function == Constants.instance.ops[19]
                || tree.function == Constants.instance.ops[34])
            {
                result = fromCompound(tree);
            }
            else
            {
                int count = tree.size();
                // recursively replace relative references with typed
                // references
                SExpression[] newArgs;
                // For ops[80] the function is dropped and its arguments become a ValueList.
                // Other functions keep the function at index 0.
                if (tree.function != Constants.instance.ops[80])
                {
                    newArgs = new SExpression[count];
                    newArgs[0] = tree.function;

                    boolean modified = false;
                    // replace variable args with typed args
                    // skip the first element (supposedly a function name)
                    for (int i=1; i<count; ++i)
                    {
                        SExpression oldArg = tree.getArg(i);
                        newArgs[i] = rebaseRefs( oldArg, row, col );
                        if (oldArg != newArgs[i])
                            modified = true;
                    }

                    // The original object is returned when no argument changed. rebaseRefs relies on
                    // this identity to detect changes in nested calls.
                    result = modified ? makeList(newArgs) : sexp;
                    // don't allocate a new list if no modifications have
                    // been made...

                }
                else
                {
                    // the arguments become a ValueList of rebased values
                    newArgs = new SExpression[count-1];
                    for ( int i = 1; i < count; ++i )
                    {
                        newArgs[i-1] = rebaseRefs(tree.getArg(i), row, col);
                    }
                    result = new ValueList(newArgs);
                }
            }
        }
        else
        {
            // sexp = atom or unchanged
            result = sexp;
        }

        return result;
    }

    /**
     * There are two phases. First, propagate gives each pending cell level 0 and each dependent a
     * higher level, throwing CircularReferenceException on a cycle. Then levels are evaluated in
     * ascending order, so a cell is computed after the cells it reads.
     */
    public final void recalculateAll(AppController controller)
        throws CircularReferenceException
    {
        this.recalcQueue = createTable(this.pendingCells.size());
        this.visiting = new Hashtable(10);
        // propagate() removes each cell from pendingCells,
        // so the enumeration is fetched anew every time
        Enumeration pendingEnum;
        while ((pendingEnum = pendingCells.elements()).hasMoreElements())
        {
            this.propagate( (TypedExpression)pendingEnum.nextElement(), 0 );
        }
        this.visiting = null;
        // recalculate queued cells
        int level = 0;
        while (recalcQueue.size() > 0)
        {
            Enumeration e = recalcQueue.elements();
            for (; e.hasMoreElements();)
            {
                IndexedEntry pending = (IndexedEntry)e.nextElement();
                if (pending.index == level)
                {
                    // If evaluation throws, the cell is still given a value, ErrorValue.zero,
                    // and it leaves the queue.
                    SExpression value = ErrorValue.zero;
                    logMessage("recalculating cell: "
                                                 + pending.node.toString());
                    try
                    {
                        value = pending.node.body.evaluate();
                    }
                    catch (SExpException ex)
                    {
                        logMessage("error while recalculating cells: "
                                                     + ex.getMessage());
                    }
                    logMessage("new value: " + value.toString());
                    // getValue reads the computed value from here.
                    pending.node.value = value;
                    recalcQueue.remove(pending.node);
                    // repaint cell at row/col
                    if (controller != null)
                    {
                        controller.repaintCell(pending.node.row,
                                               pending.node.col);
                    }
                }
            }
            // Levels only increase, and every entry at the current level is removed. The loop ends
            // once the deepest level has been evaluated.
            ++ level;
        }
        this.recalcQueue = null;
    }

    public Hashtable recalcQueue;
    public Hashtable visiting;

    /**
     * visiting holds only the cells on the current recursion path. Reaching one of them again
     * means a cycle.
     */
    private void propagate(TypedExpression cell, int level)
        throws CircularReferenceException
    {
        // check if we are propagating to some cell again
        // to avoid infinite recursion.
        if (this.visiting.containsKey(cell))
        {
            throw new CircularReferenceException();
        }
        this.visiting.put(cell,cell);
        this.pendingCells.remove(cell);
        IndexedEntry pending = (IndexedEntry)recalcQueue.get(cell);
        // An entry is replaced only by a deeper level, so each cell ends at its longest dependency
        // path. If A feeds B and C, and B feeds C, then C gets level 2 and runs after B. An equal
        // or lower level stops the recursion, because the subtree below already has at least those
        // levels.
        if (pending == null || pending != null && pending.index < level)
        {
            pending = new IndexedEntry(cell, level);
            recalcQueue.put(cell, pending);
            // also register this cell for recalculation in its descendants
            for (int i=this.ranges.size()-1; i>=0; --i)
            {
                RangeBox range = (RangeBox)this.ranges.elementAt(i);
                if (cell.row >= range.startRow && cell.row <= range.endRow
                    && cell.col >= range.startCol && cell.col <= range.endCol)
                {
                    // propagate all descendant cells
                    this.propagate( this.getCell(range.destRow,range.destCol), level+1 );
                }
            }
        }
        this.visiting.remove(cell);
    }

    /**
     * A negative offset deletes cells. With fromRow=5 and dRows=-2, rows 5 and 6 are dropped and
     * row 7 moves to 5. All ranges are rebuilt from the shifted bodies, and only cells whose body
     * changed are queued.
     */
    public final void shiftCells(int fromRow, int fromCol, int dRows, int dCols)
    {
        // A new table is filled because each cell's coordinates change while it serves as its own
        // key.
        Hashtable newContent = createTable(this.cells.size());
        // rebase all relative references after moving cells
        this.ranges.removeAllElements();
        this.pendingCells.clear();
        for (Enumeration e=cells.elements(); e.hasMoreElements();)
        {
            TypedExpression cell = (TypedExpression) e.nextElement();
            boolean ignored = false;
            if (cell.row >= fromRow)
                // cell is being shifted by dRows rows
                if (dRows < 0 && cell.row + dRows < fromRow)
                    ignored = true;
                else
                    cell.row += dRows;
            if (cell.col >= fromCol)
                // cell is being shifted by dCols columns
                if (dCols < 0 && cell.col + dCols < fromCol)
                    ignored = true;
                else
                    cell.col += dCols;

            if (!ignored)
            {
                final SExpression diff = cell.body.setBounds(fromRow, fromCol, dRows, dCols);
                // setBounds returns the same object when nothing moved, so identity shows whether
                // the cell needs recalculation.
                if (cell.body != diff)
                {
                    cell.body = diff;
                    this.pendingCells.put(cell,cell);
                }
                // we have now safely shifted the contents
                newContent.put(cell,cell);
                // register all relative vars with the
                // new absolute cell coordinates
                this.registerRefs(cell.body, cell.row, cell.col);
            }
        }
        // update the struct
        this.cells = newContent;
        // The size loops walk a copy of their table, as they take entries out and put them back.
        SExpression[] sizes = new ValueList(this.rowSizes).items;
        for (int i = 0; i < sizes.length; ++i)
        {
            CellReference row = (CellReference) sizes[i];
            // An entry is its own key, so it is removed before its index changes and put back
            // afterwards.
            if (dRows > 0 && row.index >= fromRow)
            {
                // shift it, but first remove from hash
                this.rowSizes.remove(row);
                row.index += dRows; // same thing in rowSizes hash key
                this.rowSizes.put(row,row);
            }
            else
            {
                // if dRows < 0,
                // need to move rows below new affected region...
                if (dRows < 0)
                {
                    // With fromRow=5 and dRows=-2, entries at 7 or above move up by two, and
                    // entries 5 and 6 are removed. This matches the cells.
                    if (row.index >= fromRow - dRows)
                    {
                        this.rowSizes.remove(row);
                        row.index += dRows;
                        this.rowSizes.put(row,row);
                    }
                    else if (row.index >= fromRow)
                        // remove the deleted rows
                        rowSizes.remove(row);
                }
            }
        }
        // repeat for columns
        sizes = new ValueList(colSizes).items;
        for (int i = 0; i < sizes.length; ++i)
        {
            CellReference col = (CellReference) sizes[i];
            if (dCols > 0 && col.index >= fromCol)
            {
                // shift it, but first remove from hash
                this.colSizes.remove(col);
                col.index += dCols;
                this.colSizes.put(col,col);
            }
            else
            {
                // if dCols < 0,
                // need to move columns right of new affected region...
                if (dCols < 0)
                {
                    // Same rule as for rows. With fromCol=5 and dCols=-2, entries at 7 or above
                    // move left by two, and entries 5 and 6 are removed.
                    if (col.index >= fromCol - dCols)
                    {
                        this.colSizes.remove(col);
                        col.index += dCols;
                        this.colSizes.put(col,col);
                    }
                    else if (col.index >= fromCol)
                        // remove the deleted cols
                        this.colSizes.remove(col);
                }
            }
        }
    }

    // copies a single cell from orig to an offset
    public final void copyCell(int rowA, int colA, int dRows, int dCols)
    {
        // A zero offset does nothing. Otherwise, setRange shifts the copied references by the
        // offset. putCell then replaces the target and queues it.
        if (dRows != 0 || dCols != 0)
        {
            final int rowB = rowA + dRows;
            final int colB = colA + dCols;
            final TypedExpression a =
                getCell(rowA,colA);

            // caution: must rebase references if they are relative...
            final SExpression term = a.body;
            // make a copy of the cell, rebasing all references...
            final SExpression bterm = term.setRange( dRows, dCols );

            // finally, put the new cell
            putCell( new TypedExpression(rowB, colB, bterm, a.viewOptions) );
        }
    }

    /**
     * The key puts row in the upper 16 bits and col in the lower bits, so col must stay within 0
     * to 65535. Row 2, col 3 gives 131075. A missing cell comes back as a new blank cell that is
     * not stored.
     */
    public final TypedExpression getCell(int row, int col)
    {
        // row/col
        // medium-sized ids (up to 16 bits)
        Object id = new Integer((row << 16) | col);
        TypedExpression cell = (TypedExpression) this.cells.get(id);
        if (cell == null)
        {
            cell = new TypedExpression(row, col, NIL, 0);
        }
        return cell;
    }

    public final SExpression getValue(int row, int col)
    {
        return getCell(row, col).value;
    }

    /** accesses a size of a row or column, using defaults if necessary */
    public final CellReference getSizeEntry(int dim, int offset)
    {
        final Hashtable map = dim == 1 ? rowSizes : colSizes;
        CellReference sizeref = (CellReference)
            map.get(new Integer(offset));
        if (sizeref == null)
        {
            // create a temporary entry with the default size
            sizeref = new CellReference(offset, this.defaultSizes[dim]);
        }
        return sizeref;
    }

    // storage methods!

    public final void save(String recordName)
        throws javax.microedition.rms.RecordStoreException
    {
        // 1.get the data in a byte array
        byte[] output = null;
        {
            ByteArrayOutputStream bout = null;
            DataOutputStream dout = null;
            try
            {
                final String sxpr = toString();
                bout = new ByteArrayOutputStream(sxpr.length());
                dout = new DataOutputStream(bout);
                try
                {
                    // writeUTF accepts at most 65535 encoded bytes. Larger sheets fail here and
                    // surface as RecordStoreException.
                    dout.writeUTF( sxpr );
                }
                catch (java.io.IOException ioe)
                {
                    throw new javax.microedition.rms.RecordStoreException
                        ("writeUTF() error");
                }
            }
            finally
            {
                if (dout != null)
                {
                    try
                    {
                        dout.flush();
                        dout.close();
                    }
                    catch (java.io.IOException ioe)
                    {
                        logMessage("exception when closing DataOutputStream");
                    }
                }
                if (bout != null)
                {
                    try
                    {
                        bout.flush();
                        output = bout.toByteArray();
                        bout.close();
                    }
                    catch (java.io.IOException ioe)
                    {
                        logMessage("exception when closing ByteArrayOutputStream");
                    }
                }
            }
        }

        // 2.delete the record store if it exists
        try
        {
            // The store is recreated so that the sheet is always its only record, record 1, which
            // load reads. A missing store throws, and that is ignored.
            RecordStore.deleteRecordStore( recordName );
        }
        catch (javax.microedition.rms.RecordStoreException rse)
        {
            // don't care
        }

        // 3.open or create the record store
        RecordStore store
            = RecordStore.openRecordStore( recordName, true );
        try
        {
            store.addRecord(output, 0, output.length);
        }
        finally
        {
            if (store != null)
                store.closeRecordStore();
        }
    }

    public static Spreadsheet load(String recordName)
        throws javax.microedition.rms.RecordStoreException,
        SExpParseException, SExpException
    {
        RecordStore store
            = RecordStore.openRecordStore( recordName, false );

        byte[] record;

        try
        {
            // The store is opened without creating it, so a missing store throws
            // RecordStoreException.
            record = store.getRecord(1);
        }
        finally
        {
            if (store != null)
                store.closeRecordStore();
        }

        // read the stored text and parse it into a spreadsheet
        {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            String text;
            try
            {
                bais = new ByteArrayInputStream(record);
                dis = new DataInputStream(bais);

                try
                {
                    text = dis.readUTF();
                }
                catch (java.io.IOException ioe)
                {
                    throw new javax.microedition.rms.RecordStoreException
                        ("readUTF() error");
                }
            }
            finally
            {
                if (dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (java.io.IOException ioe)
                    {
                        // ignored
                    }
                }
                if (bais != null)
                {
                    try
                    {
                        bais.close();
                    }
                    catch (java.io.IOException ioe)
                    {
                        // ignored
                    }
                }
            }
            // fromTree assumes a well-formed tree, so a damaged record can fail with a cast
            // exception rather than SExpException.
            return Spreadsheet.fromTree( (Expression) SExpression.parseOne(text) );
        }
    }

    public static void deleteStore(String recordName)
        throws javax.microedition.rms.RecordStoreException
    {
        RecordStore.deleteRecordStore( recordName );
    }

    // RMS record store routines

    /** returns a ValueList containing sheer String-Atoms without any attrs */
    public static ValueList getStoresList()
    {
        String[] lsts = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, which yields an empty list.
        SExpression[] data = new SExpression[lsts==null ? 0 : lsts.length];
        for (int i=0; i<data.length; ++i)
        {
            data[i] = new StringAtom(lsts[i]);
        }
        return new ValueList(data);
    }
}
