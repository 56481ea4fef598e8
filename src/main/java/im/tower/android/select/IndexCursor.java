package im.tower.android.select;

import android.database.AbstractCursor;

/**
 * A one-column cursor over the rows of a PinnerHeaderAdapter, so an AlphabetIndexer can read each
 * row's header letter. The adapter is read on every call, since the indexer is built before the
 * adapter has filled its rows.
 */
public class IndexCursor extends AbstractCursor {

    private static final String[] COLUMNS = new String[] { "header" };

    private final PinnerHeaderAdapter<?> mAdapter;

    public IndexCursor(PinnerHeaderAdapter<?> adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public String[] getColumnNames() {
        return COLUMNS;
    }

    /**
     * The header of the row at the current position, whatever the column.
     */
    @Override
    public String getString(int column) {
        // AbstractCursor moves the position; the column is ignored because the single column is
        // the header.
        return mAdapter.getItem(getPosition()).header;
    }

    @Override
    public short getShort(int column) {
        // The indexer only reads strings; the numeric getters are not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getInt(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getLong(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getFloat(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getDouble(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNull(int column) {
        // Headers are always reported as present.
        return false;
    }
}
