/*
 * Supplies the shared parts of an in-memory cursor. Every relative move and position test is
 * computed from the subclass's getCount, getPosition and moveToPosition. The observers, the
 * notification uri and the extras are held here. Data-set observers are told of invalidation on
 * deactivate and of a change on requery. Content observers are only registered and unregistered,
 * because nothing in this class notifies them.
 */
package gr.dorbeno.sfa.db.memorycursor;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

/**
 * Base of the cursors that keep their rows in memory. Unlike android.database.AbstractCursor the
 * navigation (count, position and the moves) is left to the subclass, which keeps its own rows;
 * this class derives the relative moves and position checks from them and keeps the observers,
 * the notification uri and the extras.
 */
public abstract class AbstractCursor implements Cursor {
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    private final ContentObservable mContentObservable = new ContentObservable();
    private Uri mNotifyUri;
    private Bundle mExtras = Bundle.EMPTY;

    @Override
    public boolean move(int offset) {
        // A relative move becomes an absolute one. For example, from position 2 an offset of -3
        // asks for moveToPosition(-1), so every range check is left to the subclass.
        return moveToPosition(getPosition() + offset);
    }

    @Override
    public boolean moveToLast() {
        // On an empty cursor this asks for moveToPosition(-1).
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean isFirst() {
        return getCount() != 0 && getPosition() == 0;
    }

    @Override
    public boolean isLast() {
        int count = getCount();
        return count != 0 && getPosition() == count - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty cursor counts as both before-first and after-last, whatever position it
        // reports.
        return getCount() == 0 || getPosition() == -1;
    }

    @Override
    public boolean isAfterLast() {
        int count = getCount();
        return count == 0 || getPosition() == count;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    /** Values are kept as text, so a blob is the UTF-8 bytes of the column's text. */
    @Override
    public byte[] getBlob(int columnIndex) {
        String value = getString(columnIndex);
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        // Reuses the buffer's array when it is long enough and otherwise replaces it with a new
        // one. A null value leaves the array alone and reports zero characters copied.
        String result = getString(columnIndex);
        if (result != null) {
            char[] data = buffer.data;
            if (data == null || data.length < result.length()) {
                buffer.data = result.toCharArray();
            } else {
                result.getChars(0, result.length(), data, 0);
            }
            buffer.sizeCopied = result.length();
        } else {
            buffer.sizeCopied = 0;
        }
    }

    @Override
    public void deactivate() {
        mDataSetObservable.notifyInvalidated();
    }

    @Override
    public boolean requery() {
        mDataSetObservable.notifyChanged();
        // Nothing is reloaded here: data-set observers are notified, and the result only tells
        // whether the cursor is still open.
        return !isClosed();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        mContentObservable.registerObserver(observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        mContentObservable.unregisterObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // The resolver is ignored and only the uri is kept; nothing here registers with it.
        mNotifyUri = uri;
    }

    @Override
    public Uri getNotificationUri() {
        return mNotifyUri;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public void setExtras(Bundle extras) {
        // A null bundle is stored as the empty bundle, so getExtras never returns null.
        mExtras = extras == null ? Bundle.EMPTY : extras;
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    @Override
    public Bundle respond(Bundle extras) {
        // No request is understood, so every call gets the empty bundle back.
        return Bundle.EMPTY;
    }
}
