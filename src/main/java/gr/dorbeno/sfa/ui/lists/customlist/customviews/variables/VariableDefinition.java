/*
 * Holds a named variable and the selector-group evaluator that computes it, built from XML, from
 * both values directly, or back from an Android Parcel. The Parcel constructor reads name then
 * evaluator, the order writeToParcel writes them, so the two must change together.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.variables;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.valueselectors.EvaluatorParser;
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition;

public class VariableDefinition implements Parcelable {

    public final String name;
    public final SelectorsGroupDefinition evaluator;


    protected VariableDefinition(final Parcel in) {
        name = in.readString();
        // The class loader of SelectorsGroupDefinition is passed so the nested Parcelable can be
        // recreated.
        evaluator = in.readParcelable(gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition.class.getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeParcelable(evaluator, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VariableDefinition> CREATOR = new Creator<VariableDefinition>() {
        @Override
        public VariableDefinition createFromParcel(final Parcel in) {
            return new VariableDefinition(in);
        }

        @Override
        public VariableDefinition[] newArray(final int size) {
            return new VariableDefinition[size];
        }
    };

    /**
     * Takes the name from the current element's "name" attribute, then builds the evaluator with
     * the shared EvaluatorParser instance from the same parser.
     */
    public VariableDefinition(final XmlPullUtils xmlPullUtils) {
        name = xmlPullUtils.getAttributeValue("name");
        evaluator = EvaluatorParser.getInstance().parse(xmlPullUtils);
    }

    public VariableDefinition(final String name, final SelectorsGroupDefinition evaluator) {
        this.name = name;
        this.evaluator = evaluator;
    }
}
