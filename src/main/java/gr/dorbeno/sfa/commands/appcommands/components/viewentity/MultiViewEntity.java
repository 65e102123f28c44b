/*
 * Groups view entities in an ordered list, treats the first as the main entity, and loads their
 * data into a DataManager. Entities are added one by one after the no-arg constructor creates the
 * empty list, or the list is rebuilt from a Parcel. Iteration, forEach and spliterator all go
 * straight to that list.
 */
package gr.dorbeno.sfa.commands.appcommands.components.viewentity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.data.DataManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

public class MultiViewEntity implements Parcelable, Iterable<ViewEntity> {
    ArrayList<ViewEntity> mEntities;

    public MultiViewEntity() {
        initialize();
    }

    protected MultiViewEntity(Parcel in) {
        mEntities = in.createTypedArrayList(ViewEntity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mEntities);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MultiViewEntity> CREATOR = new Creator<MultiViewEntity>() {
        @Override
        public MultiViewEntity createFromParcel(Parcel in) {
            return new MultiViewEntity(in);
        }

        @Override
        public MultiViewEntity[] newArray(int size) {
            return new MultiViewEntity[size];
        }
    };

    private void initialize() {
        mEntities = new ArrayList<>();
    }

    public void add(ViewEntity ve) {
        mEntities.add(ve);
    }

    public void fillDataManager(Context context, DataManager dataManager) {
        for (ViewEntity entity : mEntities) {
            // Entities marked dontLoad are skipped, and a null load result stores nothing, so such
            // aliases get no data from this call.
            if (!entity.dontLoad) {
                CursorRow cursorRow = entity.load(context, dataManager);
                if (cursorRow != null) {
                    dataManager.setData(entity.alias, cursorRow);
                }
            }
        }
    }

    public ViewEntity getMainEntity() {
        // The order of add decides the main entity; on an empty list this throws
        // IndexOutOfBoundsException.
        return mEntities.get(0);
    }

    @NonNull
    @Override
    public Iterator<ViewEntity> iterator() {
        // A list iterator over the live list, so removing through it changes this object.
        return mEntities.listIterator();
    }

    @Override
    public void forEach(@NonNull Consumer<? super ViewEntity> action) {
        mEntities.forEach(action);
    }

    @Override
    public Spliterator<ViewEntity> spliterator() {
        return mEntities.spliterator();
    }
}
