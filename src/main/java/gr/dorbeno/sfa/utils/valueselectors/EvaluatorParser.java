/*
 * Reads the children of the current XML element into a group of value selectors. Each evaluate
 * child becomes a definition read by ValueSelectorDefinition. Each defaultResult child becomes a
 * constant selector with no operator that holds its value attribute. Any other child is skipped.
 * Selectors are added in document order, and the group tries them in that order, so the position
 * of defaultResult among the evaluate children decides when it is tried.
 */
package gr.dorbeno.sfa.utils.valueselectors;

import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueOperator;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition;
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorType;

import org.xmlpull.v1.XmlPullParser;

public class EvaluatorParser {

    /**
     * Returns a new parser on every call; the parser keeps no state.
     */
    public static EvaluatorParser getInstance()
    {
        return new EvaluatorParser();
    }

    private EvaluatorParser (){}

    /**
     * Parse the child nodes of the current element into a group of selector definitions
     */
    public SelectorsGroupDefinition parse(XmlPullUtils reader) {
        SelectorsGroupDefinition selectorsGroupDefinition = new SelectorsGroupDefinition();

        try {
            // The reader must be on the parent element's start tag. The loop ends at that
            // element's end tag, because each child's end tag is consumed before the loop checks
            // again.
            while (reader.next() != XmlPullParser.END_TAG) {
                if (reader.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = reader.getName();
                if ("evaluate".equals(name)) {
                    // The definition leaves the reader on the child's end tag, which the loop moves past.
                    selectorsGroupDefinition.addSelectorDefinition(new ValueSelectorDefinition(reader));
                }
                else if ("defaultResult".equals(name)) {
                    // "defaultResult" is added as a constant selector without operator
                    ValueSelectorDefinition selectorDef = new ValueSelectorDefinition();
                    selectorDef.type = ValueSelectorType.CONSTANT;
                    selectorDef.operator = ValueOperator.NO_OPERATOR;
                    selectorDef.value = reader.getAttributeValue("value");

                    selectorsGroupDefinition.addSelectorDefinition(selectorDef);
                    // Moves onto the defaultResult end tag so that the loop's next call moves past
                    // it; this expects the element to have no content.
                    reader.next();
                }
                else {
                    reader.skip();
                }
            }
        } catch (Exception e) {
            // Any read error ends the loop, and the selectors read so far are still returned.
            e.printStackTrace();
        }

        return selectorsGroupDefinition;
    }

}
