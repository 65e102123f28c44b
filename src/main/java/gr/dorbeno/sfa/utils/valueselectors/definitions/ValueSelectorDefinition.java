/*
 * One selector definition, read from an evaluate element or restored from a Parcel: a type, an
 * operator, source and value attributes, an optional result text and nested definitions. The XML
 * constructor reads the attributes first, then walks the children. It reads the result text,
 * recurses into nested evaluate elements and skips anything else, stopping on the element's own
 * end tag. writeToParcel and the Parcel constructor must handle the fields in the same order:
 * type, operator, source, value, sub-selectors, result.
 */
package gr.dorbeno.sfa.utils.valueselectors.definitions;

import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ValueSelectorDefinition implements Parcelable {
     public ValueSelectorType type;
     /**
      * Null when the operator attribute is missing or not recognized.
      */
     public ValueOperator operator;
     public String source;
     public String value;
     /**
      * Nested definitions in document order, read recursively from nested evaluate elements.
      */
     public ArrayList<ValueSelectorDefinition> subSelectors;
     /**
      * If several result children are present, the last one wins, since each one overwrites this
      * field.
      */
     public String result;

     public ValueSelectorDefinition() {
          type = ValueSelectorType.COLUMN; // default type is column
          subSelectors = new ArrayList<ValueSelectorDefinition>();
     }

     /**
      * Read an evaluate line
      */
     public ValueSelectorDefinition(XmlPullUtils reader) throws IOException, XmlPullParserException {
          // Sets the COLUMN default and an empty sub-list before any attributes are read.
          this();

          // A missing or unknown type attribute keeps the COLUMN default.
          ValueSelectorType parsedType = ValueSelectorType.fromString(reader.getAttributeValue("type"));
          if (parsedType != null) {
               type = parsedType;
          }
          operator = ValueOperator.fromString(reader.getAttributeValue("operator"));
          this.source = reader.getAttributeValue("source");
          this.value = reader.getAttributeValue("value");

          // The reader must be on this evaluate start tag. Nested elements consume their own end
          // tags, so the first END_TAG seen here is this element's own.
          while (reader.next() != XmlPullParser.END_TAG) {
               if (reader.getEventType() != XmlPullParser.START_TAG) {
                    continue;
               }

               String name = reader.getName();
               if ("result".equals(name)) {
                    // Reads the text of the result element and stops on its end tag, which the loop
                    // moves past.
                    this.result =  reader.getElementTextStarted("result");
               }
               else if ("evaluate".equals(name)) {
                    // The nested definition reads to its own end tag, which this loop then moves
                    // past; nesting depth follows the XML.
                    subSelectors.add(new ValueSelectorDefinition(reader));
               }
               else {
                    reader.skip();
               }
          }
     }

     protected ValueSelectorDefinition(Parcel in) {
          // A null name stands for a null type or operator.
          String typeName = in.readString();
          // valueOf needs the exact constant name, such as COLUMN, not the XML name "column".
          // writeToParcel writes constant names, so renaming a constant breaks reading parcels
          // written before the rename.
          type = typeName == null ? null : ValueSelectorType.valueOf(typeName);
          String operatorName = in.readString();
          operator = operatorName == null ? null : ValueOperator.valueOf(operatorName);
          source = in.readString();
          value = in.readString();
          // Read at the same position that writeToParcel writes the sub-selectors, between value
          // and result.
          subSelectors = in.createTypedArrayList(ValueSelectorDefinition.CREATOR);
          result = in.readString();
     }

     @Override
     public void writeToParcel(Parcel dest, int flags) {
          // A null type or operator is written as a null name.
          dest.writeString(type == null ? null : type.name());
          dest.writeString(operator == null ? null : operator.name());
          dest.writeString(source);
          dest.writeString(value);
          dest.writeTypedList(subSelectors);
          dest.writeString(result);
     }

     @Override
     public int describeContents() {
          return 0;
     }

     public static final Creator<ValueSelectorDefinition> CREATOR = new Creator<ValueSelectorDefinition>() {
          @Override
          public ValueSelectorDefinition createFromParcel(Parcel in) {
               return new ValueSelectorDefinition(in);
          }

          @Override
          public ValueSelectorDefinition[] newArray(int size) {
               return new ValueSelectorDefinition[size];
          }
     };
}
