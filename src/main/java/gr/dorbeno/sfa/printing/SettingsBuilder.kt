/*
 * Turns XML printer configuration into Settings objects, and also offers a fluent builder for
 * making one Settings in code. The companion parses a file or an in-memory string with a
 * restricted DOM parser, then walks the root's child elements, turning each named setting into a
 * Settings with defaults for missing values. Parsing fails with InvalidObjectException when the
 * root is wrong, no usable setting is found, a packet size is not positive, or a duplicate
 * appears. The builder instance keeps mutable fields that setters overwrite in any order, and
 * build() copies them into a new Settings.
 */
package gr.dorbeno.sfa.printing

import gr.dorbeno.sfa.printing.Printer.Settings
import gr.dorbeno.sfa.printing.enums.Encoding
import gr.dorbeno.sfa.printing.enums.NewLine

import java.io.File
import java.io.InvalidObjectException
import java.io.StringReader
import java.util.Locale

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Document
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Each instance builds settings for the one fixed name given at construction; only the other
 * fields can be changed through the setters.
 */
internal class SettingsBuilder(private val mName: String) : ISettingBuilder {

    companion object {

        @JvmStatic
        internal fun fromFile(file: File): List<Settings> {
            val factory = newDocumentBuilderFactory()
            val builder = factory.newDocumentBuilder()
            val document: Document = builder.parse(file)
            return parseDocument(document = document)
        }

        @JvmStatic
        internal fun fromFile(fileData: String): List<Settings> {
            val factory = newDocumentBuilderFactory()
            val builder = factory.newDocumentBuilder()
            val document: Document = builder.parse(InputSource(StringReader(fileData)))
            return parseDocument(document = document)
        }

        private fun newDocumentBuilderFactory(): DocumentBuilderFactory {
            // Turns off external entities, external DTD loading, XInclude and entity expansion, so
            // parsing a settings document does not read any other resources.
            val factory = DocumentBuilderFactory.newInstance()
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            factory.isXIncludeAware = false
            factory.isExpandEntityReferences = false
            return factory
        }

        private fun parseDocument(document: Document): List<Settings> {
            val result = mutableListOf<Settings>()

            val rootNode = document.firstChild
            // The root name is compared in lower case, so "Settings" or "SETTINGS" pass, while any
            // other root aborts the whole parse.
            if (rootNode.nodeName.toLowerCase(Locale.ENGLISH) != "settings") {
                throw InvalidObjectException("Invalid root name:'settings' expected , but got ${rootNode.nodeName.toLowerCase(Locale.ENGLISH)} ")
            }

            // childNodes also holds whitespace text and comment nodes; only elements whose
            // lower-cased name is "setting" are kept.
            val children: List<Node> =
                rootNode.childNodes.let { list -> (0 until list.length).map { list.item(it) } }
            val settingsNodes =
                children.filter { node -> node.nodeName.toLowerCase(Locale.ENGLISH) == "setting" }

            if (settingsNodes.isEmpty()) {
                throw InvalidObjectException("Could not find any settings in the provided file ")
            }

            settingsNodes.forEach { node ->
                val name = node.attributes
                    .let { list -> (0 until list.length).map { node.attributes.item(it) } }
                    .find { it.nodeName.toLowerCase(Locale.ENGLISH) == "name" }
                    ?.nodeValue

                name?.let { nameValue ->
                    val dataMap: Map<String, String?> = node.childNodes
                        .let { list -> (0 until list.length).map { node.childNodes.item(it) } }
                        .map { it.nodeName.toLowerCase(Locale.ENGLISH) to it.childNodes?.item(0)?.nodeValue }
                        .toMap()

                    // Missing tags, and values that parse() turns into null, fall back to Cp1253
                    // and CRLF.
                    val encoding = Encoding.parse(dataMap["encoding"]) ?: Encoding.Cp1253
                    val newLine = NewLine.parse(dataMap["newline"]) ?: NewLine.CRLF
                    // A non-numeric number tag throws NumberFormatException from toInt/toLong
                    // rather than using the default.
                    val maxPacketSize = dataMap["maxpacketsize"]?.toInt() ?: 500
                    val sleepTime = dataMap["sleeptime"]?.toLong() ?: 0L
                    val init = dataMap["init"] ?: ""
                    val setupNormal = readCharOrString(dataMap["normal"])
                    val setupNormalCols = dataMap["normalcols"]?.toInt() ?: 0
                    val setupCondensed = readCharOrString(dataMap["condensed"])
                    val setupCondensedCols = dataMap["condensedcols"]?.toInt() ?: 0
                    val formFeed = readCharOrString(dataMap["formfeed"])
                    // Flags are true only for "true" in any case or for "1"; "yes", "0" and absent
                    // tags all give false.
                    val nbsp = dataMap["nbsp"]?.toLowerCase(Locale.ENGLISH) == "true"
                            || dataMap["nbsp"] == "1"
                    val secure = dataMap["secure"]?.toLowerCase(Locale.ENGLISH) == "true"
                            || dataMap["secure"] == "1"
                    val debug = dataMap["debug"]?.toLowerCase(Locale.ENGLISH) == "true"
                            || dataMap["debug"] == "1"

                    when {
                        // A packet size of 0 or below, e.g. <maxpacketsize>0</maxpacketsize>,
                        // rejects the whole document.
                        maxPacketSize <= 0 -> throw InvalidObjectException("Invalid max packet size $maxPacketSize")
                    }

                    val printerSettings = Settings(
                        name = nameValue,
                        encoding = encoding,
                        newLine = newLine,
                        maxPacketSize = maxPacketSize,
                        sleepTime = sleepTime,
                        init = init,
                        normal = setupNormal,
                        normalCols = setupNormalCols,
                        condensed = setupCondensed,
                        condensedCols = setupCondensedCols,
                        formFeed = formFeed,
                        nbsp = nbsp,
                        secure = secure,
                        debug = debug
                    )

                    // contains() relies on Settings' equals, so whether two entries with the same
                    // name count as duplicates depends on that equality.
                    if (result.contains(printerSettings)) {
                        throw InvalidObjectException("Duplicate setting found:${printerSettings.name}")
                    }
                    result.add(printerSettings)
                }
            }

            // Reached when setting elements exist but none has a name attribute.
            if (result.isEmpty()) {
                throw InvalidObjectException("Could not find any valid settings in the provided file ")
            }

            return result
        }

        // A numeric value is taken as a character code, anything else is used as is.
        private fun readCharOrString(text: String?): String {
            val target = text ?: ""
            // "27" becomes the one-character string with code 27, "ESC" stays as is, and null or
            // "" gives "".
            return target.toIntOrNull()?.toChar()?.toString() ?: target
        }
    }

    /**
     * Defaults used by build() when no setter is called; they match the parser's defaults except
     * sleep time, which is 50 here and 0 in parseDocument.
     */
    private var mEncoding: Encoding = Encoding.Cp1253
    private var mNewLine: NewLine = NewLine.CRLF
    private var mMaxPacketSize: Int = 500
    private var mSleepTime: Long = 50
    private var mInit: String = ""
    private var mNormal: String = ""
    private var mNormalCols: Int = 0
    private var mCondensed: String = ""
    private var mCondensedCols: Int = 0
    private var mFormFeed: String = ""
    private var mNbsp: Boolean = false
    private var mSecure: Boolean = false
    private var mDebug: Boolean = false

    /**
     * Every setter stores its value unchecked and returns this for chaining; unlike the parser, a
     * non-positive packet size is accepted.
     */
    override fun setEncoding(encoding: Encoding): ISettingBuilder {
        mEncoding = encoding
        return this
    }

    override fun setNewLine(newLine: NewLine): ISettingBuilder {
        mNewLine = newLine
        return this
    }

    override fun setMaxPacketSize(maxPacketSize: Int): ISettingBuilder {
        mMaxPacketSize = maxPacketSize
        return this
    }

    override fun setSleepTime(sleepTime: Long): ISettingBuilder {
        mSleepTime = sleepTime
        return this
    }

    override fun setInit(init: String): ISettingBuilder {
        mInit = init
        return this
    }

    override fun setNormal(normal: String): ISettingBuilder {
        mNormal = normal
        return this
    }

    override fun setNormalCols(normalCols: Int): ISettingBuilder {
        mNormalCols = normalCols
        return this
    }

    override fun setCondensed(condensed: String): ISettingBuilder {
        mCondensed = condensed
        return this
    }

    override fun setCondensedCols(condensedCols: Int): ISettingBuilder {
        mCondensedCols = condensedCols
        return this
    }

    override fun setFormFeed(formFeed: String): ISettingBuilder {
        mFormFeed = formFeed
        return this
    }

    override fun setNbsp(nbsp: Boolean): ISettingBuilder {
        mNbsp = nbsp
        return this
    }

    override fun setSecure(secure: Boolean): ISettingBuilder {
        mSecure = secure
        return this
    }

    override fun setDebug(debug: Boolean): ISettingBuilder {
        mDebug = debug
        return this
    }

    /**
     * Builds a new Settings from the current field values, so build() can be called again after
     * further setter calls.
     */
    override fun build(): Settings {
        return Settings(
            name = mName,
            encoding = mEncoding,
            newLine = mNewLine,
            maxPacketSize = mMaxPacketSize,
            sleepTime = mSleepTime,
            init = mInit,
            normal = mNormal,
            normalCols = mNormalCols,
            condensed = mCondensed,
            condensedCols = mCondensedCols,
            formFeed = mFormFeed,
            nbsp = mNbsp,
            secure = mSecure,
            debug = mDebug
        )
    }
}
