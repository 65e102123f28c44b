/*
 * A name/value pair that QueryParts uses to replace [[name]] placeholders in query text. It is
 * Parcelable so it can travel in an Android Parcel alongside the query; name is always written and
 * read before value.
 */
package gr.dorbeno.sfa.utils.query;

import android.os.Parcel;
import android.os.Parcelable;

public class EntityQueryParam implements Parcelable {
    public String name;
    public String value;

    public EntityQueryParam() {
    }

    public EntityQueryParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    protected EntityQueryParam(Parcel in) {
        // Reads name and then value, the same order writeToParcel writes them; swapping either
        // side would exchange the two fields on the receiving end.
        this(in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<EntityQueryParam> CREATOR = new Creator<EntityQueryParam>() {
        @Override
        public EntityQueryParam createFromParcel(Parcel in) {
            return new EntityQueryParam(in);
        }

        @Override
        public EntityQueryParam[] newArray(int size) {
            return new EntityQueryParam[size];
        }
    };

    /**
     * Returns a new pair holding the same two String references, so reassigning a field on the
     * copy leaves this one unchanged.
     */
    public EntityQueryParam copy() {
        return new EntityQueryParam(name, value);
    }

}
