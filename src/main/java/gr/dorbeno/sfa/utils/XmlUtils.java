/*
 * Reads XML in two ways: streaming, through an XmlPullParser held by the instance, and as a DOM
 * Document parsed from a string and queried by XPath or attribute name. Each parser-backed
 * instance method delegates to a static counterpart using the stored parser, and the static
 * versions also accept any parser the caller passes. With the no-arg constructor the parser is
 * null, and getAttributes then returns an empty map. escape prepares text for insertion into XML
 * markup.
 */
package gr.dorbeno.sfa.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility methods for handling XML documents.
 */
public class XmlUtils {
        /**
         * Null when the object is built with the no-arg constructor; fixed for the object's
         * lifetime.
         */
        private final XmlPullParser mParser;

        public XmlUtils() {
            this.mParser = null;
        }

        public XmlUtils(XmlPullParser parser) {
            this.mParser = parser;
        }

        public String getElementText(String tag) throws IOException, XmlPullParserException {
            return getElementText(mParser, tag);
        }

        public String getAttributeValue(String tag) {
            return getAttributeValue(mParser, tag);
        }

        /**
         * Missing, empty or non-numeric values all give 0, since a null value throws inside
         * parseInt and is caught. A value of " 7 " is trimmed first and gives 7.
         */
        public int getIntAttributeValue(String tag) {
            try {
                return Integer.parseInt(getAttributeValue(tag));
            } catch (Exception e) {
                return 0;
            }
        }

        public void skip() throws IOException, XmlPullParserException  {
            skip(mParser);
        }

        /**
         * Reads attributes only while the parser is on a START_TAG; at any other event the map is
         * empty. Values are stored raw, not trimmed as in getAttributeValue.
         */
        public Map<String, String> getAttributes() throws XmlPullParserException  {
            Map<String, String> attrs = new HashMap<>();
            if (null == mParser) {
                return attrs;
            }

            if (mParser.getEventType() == XmlPullParser.START_TAG) {
                for (int i = 0; i < mParser.getAttributeCount(); i++) {
                    attrs.put(mParser.getAttributeName(i), mParser.getAttributeValue(i));
                }
            }
            return attrs;
        }

        /**
         * Retrieves the text of the given element.
         * @param parser   Pull parser.
         * @param tag      Tag name.
         * @return Element text.
         */
        public static String getElementText(XmlPullParser parser, String tag)
                throws IOException, XmlPullParserException {
            // The parser must sit on the start tag of this element, and on return it sits on the
            // element's end tag. An element with no text gives "", and a child element inside
            // makes the end-tag check fail with XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, null, tag);
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                // nextTag moves past the text to the closing tag that is checked below.
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, tag);
            return result.trim();
        }

        /**
         * Retrieves the text of the given attribute.
         * @param parser   Pull parser.
         * @param name      attribute name.
         * @return trimmed attribute value or null if it does not exist.
         */
        public static String getAttributeValue(XmlPullParser parser, String name) {
            String value = parser.getAttributeValue(null, name);
            if (value != null) {
                value = value.trim();
            }
            return value;
        }

        /**
         * Skip to the end of the current element.
         * @param parser   Pull parser.
         */
        public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Counts nesting depth. For <a><b/></a> starting on a, b's start gives 2, b's end
            // gives 1 and a's end gives 0, so the loop stops on this element's own end tag.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
         }


    public String getAttr(Node node, String attributeName) {
        // Non-element nodes have no attribute map, so they give null, as does a null node.
        if (node != null && node.getAttributes() != null) {
            Node n = node.getAttributes().getNamedItem(attributeName);
            return n != null ? n.getNodeValue() : null;
        }
        return null;
    }

    public Node getNode(Node node, String xPathExpression) throws XPathExpressionException {
        // NODE yields the first match in document order, or null when nothing matches.
        return (Node) XPathFactory.newInstance().newXPath().compile(xPathExpression).evaluate(node, XPathConstants.NODE);
    }

    public NodeList getNodeList(Node node, String xPathExpression) throws XPathExpressionException {
        // NODESET yields an empty list, not null, when nothing matches.
        return (NodeList) XPathFactory.newInstance().newXPath().compile(xPathExpression).evaluate(node, XPathConstants.NODESET);
    }

    public Document getDocumentFromString(String xmlString) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Block external entities where the parser supports these features
        try {
            // Each feature is set in its own try, so a parser that rejects one feature still gets
            // the other.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlString)));
    }

    public static String escape(String in) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null input is returned
        // unchanged.
        if (in != null) {
            in = in.replace("&", "&amp;")
                    .replace("\"", "&quot;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;");

        }
        return in;
    }

}
