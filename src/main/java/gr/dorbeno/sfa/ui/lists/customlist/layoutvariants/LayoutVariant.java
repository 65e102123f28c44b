/*
 * Describes one layout option for a list: id, title, icon, source file, row or grid mode with a
 * column count, orientation and named parameters. It is passed between Android components as a
 * Parcelable, and getParamsRow exposes the parameters as a ColumnDataBrowser row so they can be
 * read like column values.
 */
package gr.dorbeno.sfa.ui.lists.customlist.layoutvariants;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.databindings.columnbrowser.ColumnDataBrowser;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.CustomDataBrowser;

import java.util.ArrayList;

public class LayoutVariant implements Parcelable {

    public static final String ORIENTATION_VERTICAL = "vertical";
    public static final String ORIENTATION_HORIZONTAL = "horizontal";
    public static final String MODE_GRID = "grid";
    public static final String MODE_ROWS = "rows";
    public String id;
    public String title;
    public String iconSource;
    public String filePath;
    /**
     * Defaults to rows only for the no-argument constructor; the Parcel constructor replaces it
     * with whatever was written.
     */
    public String mode = MODE_ROWS;
    public int columns;
    public String orientation;
    public ArrayList<LayoutVariantParameter> parameters = new ArrayList<>();

    /**
     * Reads id, title, filePath, mode, columns, iconSource, orientation, parameters, the exact
     * order writeToParcel writes them, which differs from declaration order; changing one side
     * alone shifts every later value.
     */
    protected LayoutVariant(final Parcel in) {
        id = in.readString();
        title = in.readString();
        filePath = in.readString();
        mode = in.readString();
        columns = in.readInt();
        iconSource = in.readString();
        orientation = in.readString();
        parameters = in.createTypedArrayList(LayoutVariantParameter.CREATOR);
    }

    public LayoutVariant() {
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeString(mode);
        dest.writeInt(columns);
        dest.writeString(iconSource);
        dest.writeString(orientation);
        dest.writeTypedList(parameters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LayoutVariant> CREATOR = new Creator<LayoutVariant>() {
        @Override
        public LayoutVariant createFromParcel(final Parcel in) {
            return new LayoutVariant(in);
        }

        @Override
        public LayoutVariant[] newArray(final int size) {
            return new LayoutVariant[size];
        }
    };

    /**
     * Copies each parameter's name and value into a new CustomDataBrowser in list order;
     * parameters color=red and size=12 give a row with both, and an empty list gives an empty row.
     */
    public ColumnDataBrowser getParamsRow() {
        final CustomDataBrowser customDataBrowser = new CustomDataBrowser();
        for (final LayoutVariantParameter parameter : parameters) {
            customDataBrowser.addValue(parameter.name, parameter.value);
        }

        return customDataBrowser;
    }

}
