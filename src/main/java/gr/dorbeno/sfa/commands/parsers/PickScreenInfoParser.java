/*
 * Builds a PickScreenInfo from the attributes of the current XML element, copying id into id and
 * file into filePath. Other attributes are ignored, and fields whose attribute is absent keep
 * their defaults. newInstance just creates a new parser.
 */
package gr.dorbeno.sfa.commands.parsers;

import gr.dorbeno.sfa.commands.appcommands.components.PickScreenInfo;
import gr.dorbeno.sfa.utils.XmlPullUtils;

class PickScreenInfoParser {

    public static PickScreenInfoParser newInstance() {
        return new PickScreenInfoParser();
    }

    public PickScreenInfo parse(XmlPullUtils xml) {
        PickScreenInfo info = new PickScreenInfo();
        int attrCount = xml.getAttributeCount();

        for (int i = 0; i < attrCount; i++) {
            String attrName = xml.getAttributeName(i);
            // Names are compared ignoring case, but each value is then fetched by its lowercase
            // name.
            if (attrName.equalsIgnoreCase("id")) {
                info.id = xml.getAttributeValue("id");
            } else if (attrName.equalsIgnoreCase("file")) {
                info.filePath = xml.getAttributeValue("file");
            }
        }
        return info;
    }
}
