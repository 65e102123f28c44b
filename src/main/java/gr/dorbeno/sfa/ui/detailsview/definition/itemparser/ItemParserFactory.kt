/*
 * Maps an item element name to a new parser instance. Names match case-insensitively, so "combo"
 * and "Combo-Item" both give a ComboItemParser. The text, numeric, place and barcode parsers
 * receive their edit type here.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

object ItemParserFactory {
    fun getItemParser(elementName: String?): ItemParser? {
        // Null or blank names give null, as does any name that no branch below matches.
        if (elementName == null || elementName.isBlank()) {
            return null
        }

        if (elementName.equals("TextBox", true) ||
            elementName.equals("text-item", true)) {
            // Each call builds a new parser, so no two items share a parser or its definition.
            return TextItemParser("TYPE_TEXT")
        } else if (elementName.equals("numeric-item", true)) {
            return TextItemParser("TYPE_NUMERIC")
        } else if (elementName.equals("Combo", true) ||
            elementName.equals("combo-item", true)) {
            return ComboItemParser()
        } else if (elementName.equals("Date", true) ||
            elementName.equals("date-item", true)) {
            return DateItemParser()
        } else if (elementName.equals("Place", true)) {
            return PlaceItemParser("TYPE_TEXT")
        } else if (elementName.equals("Barcode", true)) {
            return BarcodeItemParser("TYPE_TEXT")
        } else if (elementName.equals("Switch", true)) {
            return SwitchItemParser()
        } else if (elementName.equals("Button", true)) {
            return ButtonItemParser()
        } else if (elementName.equals("Message",true)) {
            return MessageItemParser()
        }

        return null
    }
}
