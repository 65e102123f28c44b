/*
 * Holds one side-view definition (layout path, ignoreFilter and visible flags, and an optional
 * entity) read from XML and passed between Android components as a Parcelable. The XML constructor
 * reads the attributes first, then walks the child elements, parsing an "entity" child through
 * CommandEntityParser and skipping any other. writeToParcel and the Parcel constructor must keep
 * the same field order: layoutPath, ignoreFilters, entity, visible.
 */
package gr.dorbeno.sfa.commands.parsers.listsideviews;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.parsers.CommandEntityParser;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SideViewDefinition implements Parcelable {

    public boolean ignoreFilters = false;
    public boolean visible = true;
    public String layoutPath;
    public ViewEntity entity;

    /**
     * Reads the fields in the exact order writeToParcel writes them; each boolean travels as one
     * byte where 1 means true.
     */
    protected SideViewDefinition(Parcel in) {
        layoutPath = in.readString();
        ignoreFilters = in.readByte() == 1;
        entity = in.readParcelable(ViewEntity.class.getClassLoader());
        visible = in.readByte() == 1;
    }

    /**
     * Expects the parser on the element's start tag; a missing ignoreFilter attribute defaults to
     * false and a missing visible attribute defaults to true.
     */
    public SideViewDefinition(XmlPullUtils parser) throws IOException, XmlPullParserException {
        layoutPath = parser.getAttributeValue("layout");
        ignoreFilters = parser.getBoolAttributeValue("ignoreFilter", false);
        visible = parser.getBoolAttributeValue("visible", true);
        // Stops at the first END_TAG the loop sees, so each child element has to be fully consumed
        // by the entity parser or by skip.
        while(parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }

            if("entity".equals(parser.getName())){
                entity = CommandEntityParser.parse(parser);
                // Moves one event past the point where CommandEntityParser.parse stops, before the
                // loop condition calls next again.
                parser.next();
            } else {
                parser.skip();
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(layoutPath);
        dest.writeByte((byte) (ignoreFilters ? 1 : 0));
        dest.writeParcelable(entity, flags);
        dest.writeByte((byte) (visible ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SideViewDefinition> CREATOR = new Creator<SideViewDefinition>() {
        @Override
        public SideViewDefinition createFromParcel(Parcel in) {
            return new SideViewDefinition(in);
        }

        @Override
        public SideViewDefinition[] newArray(int size) {
            return new SideViewDefinition[size];
        }
    };
}
