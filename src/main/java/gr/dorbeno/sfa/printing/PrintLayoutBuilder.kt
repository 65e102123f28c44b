/*
 * Turns layout XML into a list of Printer.Layout values, and also serves as a chained builder for
 * one layout. Both fromFile overloads parse with the same restricted factory and pass the DOM tree
 * to parseDocument. parseDocument checks the root, reads each named layout element's child
 * elements and rejects duplicates. The builder instance holds the constructor fields plus values
 * set through its setters. Its setters return the builder for chaining, and build reads all of
 * these values when it is called.
 */
package gr.dorbeno.sfa.printing

import gr.dorbeno.sfa.data.xml.attributeNamed
import gr.dorbeno.sfa.data.xml.childrenNamed
import gr.dorbeno.sfa.utils.toLower
import java.io.File
import java.io.InvalidObjectException
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.InputSource

class PrintLayoutBuilder internal constructor(private val mName: String,
                                              private val mCompanyId: String,
                                              private val mHeader: String,
                                              private val mDetail: String,
                                              private var mFooter: String) : IPrintLayoutBuilder {
    private val mHeaderAlts = mutableMapOf<String, String>()
    private var mLines: Int = 0
    private var mHeaderAlways: Boolean = false
    private var mFooterAlways: Boolean = false

    companion object {
        @JvmStatic
        fun fromFile(fileData: String): List<Printer.Layout> {
            val builderFactory = newDocumentBuilderFactory()
            val docBuilder = builderFactory.newDocumentBuilder()
            val doc = docBuilder.parse(InputSource(StringReader(fileData)))
            return parseDocument(doc)
        }

        @JvmStatic
        internal fun fromFile(file: File): List<Printer.Layout> {
            val builderFactory = newDocumentBuilderFactory()
            val docBuilder = builderFactory.newDocumentBuilder()
            val doc = docBuilder.parse(file)
            return parseDocument(doc)
        }

        /**
         * Turns off external general and parameter entities, external DTD loading and entity
         * expansion, so the parser does not resolve content from outside the given input.
         */
        private fun newDocumentBuilderFactory(): DocumentBuilderFactory {
            val factory = DocumentBuilderFactory.newInstance()
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            factory.isExpandEntityReferences = false
            return factory
        }

        private fun parseDocument(doc: Document): List<Printer.Layout> {
            val layouts = mutableListOf<Printer.Layout>()
            // Takes the document's first child node, so a comment or processing instruction placed
            // before the root element also fails the name check below.
            val root = doc.firstChild
            val rootName = root.nodeName
            // The comparison ignores case, so "Layouts" and "LAYOUTS" both pass.
            if (rootName.toLower() != "layouts") {
                throw InvalidObjectException("Invalid root name:'layouts' expected , but got ${root.nodeName.toLower()} ")
            }
            val layoutNodeList = root.childrenNamed("layout")
            if (layoutNodeList.isEmpty()) {
                throw InvalidObjectException("Could not find any layouts in the provided file ")
            }
            layoutNodeList.forEach { layoutNode ->
                val name = layoutNode.attributeNamed("name")?.nodeValue
                // A layout without a name attribute is skipped silently. If every layout is
                // skipped, the check after the loop throws.
                if (name != null) {
                    val companyId = layoutNode.attributeNamed("companyId")?.nodeValue
                    // Lowercased child element name -> text content of that element
                    val childNodes = layoutNode.childNodes
                    // Each child element's value is the value of its first child node, so an empty
                    // element maps to null. A repeated child name keeps only the last occurrence.
                    // Whitespace text nodes map to "#text", which no lookup below uses.
                    val map = (0 until childNodes.length).asSequence()
                            .map { layoutNode.childNodes.item(it) }
                            .map {
                                it.nodeName.toLower() to it.childNodes?.item(0)?.nodeValue
                            }.toMap()

                    // A missing or empty header, detail or footer element aborts the whole parse.
                    val header = map["header"] ?: throw InvalidObjectException("Invalid value for header : '${map["header"]}'  ")
                    val detail = map["detail"] ?: throw InvalidObjectException("Invalid value for detail : '${map["detail"]}'  ")
                    val footer = map["footer"] ?: throw InvalidObjectException("Invalid value for footer : '${map["footer"]}'  ")
                    // An absent lines element gives 0. A non-numeric value makes toInt throw
                    // NumberFormatException.
                    val lines = map["lines"]?.toInt() ?: 0
                    // "True" and "TRUE" give true, and so does exactly "1". Any other value, such
                    // as "yes", or an absent element gives false.
                    val headerAlways = "true" == map["headeralways"]?.toLower() || "1" == map["headeralways"]
                    val footerAlways = "true" == map["footeralways"]?.toLower() || "1" == map["footeralways"]
                    val layout = Printer.Layout(name, companyId, header, detail, footer, lines, headerAlways, footerAlways)
                    // Duplicates are judged by Printer.Layout's equality, so one repeat fails the
                    // whole file.
                    if (layouts.contains(layout)) {
                        throw InvalidObjectException("Duplicate layout found:${layout.name}")
                    }
                    layouts.add(layout)
                }
            }
            if (layouts.isEmpty()) {
                throw InvalidObjectException("Could not find any valid layouts in the provided file ")
            }
            return layouts
        }
    }


    /**
     * Creates a new layout from the current field values. Lines stays 0 and both flags stay false
     * unless their setters were called first.
     */
    override fun build(): Printer.Layout {
        return Printer.Layout(mName, mCompanyId, mHeader, mDetail, mFooter, mLines,
                mHeaderAlways, mFooterAlways)
    }

    override fun setLines(lines: Int): IPrintLayoutBuilder {
        this.mLines = lines
        return this
    }

    override fun setHeaderAlways(headerAlways: Boolean): IPrintLayoutBuilder {
        this.mHeaderAlways = headerAlways
        return this
    }

    override fun setFooterAlways(footerAlways: Boolean): IPrintLayoutBuilder {
        this.mFooterAlways = footerAlways
        return this
    }

    override fun addHeaderAlt(key: String, altKey: String): IPrintLayoutBuilder {
        mHeaderAlts[key] = altKey
        return this
    }

    override fun addDetailAlt(key: String, altKey: String): IPrintLayoutBuilder {
        mHeaderAlts[key] = altKey
        return this
    }
}
