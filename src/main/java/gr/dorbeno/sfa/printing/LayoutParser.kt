/*
 * Fills printer text layouts: it expands condensed/normal style markers and \xHH escapes, then
 * replaces $…$, #…# and ~…~ placeholders with field values aligned left, right or centred within
 * the placeholder's own width. The entry parse strips alias prefixes from every key, builds the
 * header and footer once from the document map, and fills the detail template once per row,
 * splitting rows into pages of layout.lines. Any exception is stored in lastError and parse
 * returns null.
 */
package gr.dorbeno.sfa.printing

import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.toUpper
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Layout processor
 */
object LayoutParser {
    /**
     * Reset at the start of every parse call and set when it fails; it is shared by all callers of
     * this object.
     */
    @JvmStatic
    var lastError: Exception? = null
        private set

    private const val CONDENSED = "<<"
    private const val NORMAL = ">>"

    /**
     * The whole match, delimiters included, sets the output width, so "$name  $" yields exactly 8
     * characters; field names cannot contain spaces.
     */
    private val RX_LEFT_ALIGN: Regex by lazy {
        Regex("""\$\s*\S+?\s*\$""", RegexOption.IGNORE_CASE)
    }
    private val RX_RIGHT_ALIGN: Regex by lazy {
        Regex("""\#\s*\S+?\s*\#""", RegexOption.IGNORE_CASE)
    }
    private val RX_MIDDLE_ALIGN: Regex by lazy {
        Regex("""~\s*\S+?\s*~""", RegexOption.IGNORE_CASE)
    }
    /**
     * Each backslash, x and two hex digits becomes one character; for example, \x41 becomes the
     * character with code 0x41.
     */
    private val RX_HEX_VALUE: Regex by lazy {
        Regex("""\\[xX]([0-9A-Fa-f]){2}""", RegexOption.IGNORE_CASE)
    }

    /**
     * Prepare a [document][Printer.Layout] layout according to specific
     * [settings][Printer.Settings] using [data][document] for header/footer and
     * detail rows in [details].
     * @param layout    the printer layout
     * @param settings  The settings specific to the target printer
     * @param document  The parent record data as a aliased free list of field-value pairs
     * @param details   The list detail records
     * @return          The formatted text, or null on failure (see [lastError])
     */
    @JvmStatic
    fun parse(layout: Printer.Layout, settings: Printer.Settings,
        document: Map<String, Any?>, details: List<Map<String, Any?>>
    ): String? = try {
        lastError = null

        // Alias prefixes are dropped, so "t.name" becomes "name"; if two keys collapse to the same
        // name, mapKeys keeps the later value.
        val doc         = document.mapKeys{ it.key.removeAlias() }.toMutableMap()
        val detailList  = details.map { detail -> detail.mapKeys{ it.key.removeAlias() } }.toList()
        val header      = parse(parseStyles(layout.header, settings), doc)
        val footer      = parse(parseStyles(layout.footer, settings), doc)
        // Placeholders stay in the detail text here because they are filled separately for each
        // row inside the page loop.
        val detail      = parseHex(parseStyles(layout.detail, settings))
        val formFeed    = parseHex(settings.formFeed)

        // The form feed is added to the page separator only when the footer itself contains one,
        // so pages without a footer break the same way.
        val noFF        = formFeed.isBlank() || !footer.contains(formFeed)
        val hdrLF       = header.count{ it == '\n' }
        val ftrLF       = footer.count{ it == '\n' }

        // When the header is not repeated, it is replaced by as many blank lines as it has, which
        // keeps every page the same height.
        val headerSep   = if (layout.isContinuous) "" else "\r\n".repeat(hdrLF)
        val footerSep   = if (layout.isContinuous) "" else "\r\n".repeat(ftrLF) + if (noFF) "" else formFeed

        // With 25 rows and 10 lines per page, remLines is 5 and pageCount is 3. With no rows,
        // pageCount is 0 and nothing, not even the header, is output. If lines is 0, the division
        // throws and parse returns null.
        val remLines    = if (layout.isContinuous) 0 else detailList.size % layout.lines
        val pageCount   = if (layout.isContinuous) 1 else detailList.size / layout.lines + if (remLines == 0) 0 else 1

        var detailIndex = 0

        val document    = StringBuilder()

        for (pageNo in 0 until pageCount) {
            if (pageNo == 0 || layout.headerAlways) {
                document.append(header)
            } else {
                document.append(headerSep)
            }
            // The last page takes only the remainder, so when the row count divides evenly
            // remLines is 0 and the final page gets a full page of rows.
            val lines   = if (layout.isContinuous) detailList.size else if (pageNo == pageCount - 1 && remLines != 0) remLines else layout.lines
            for (line in 0 until lines) {
                val rec = parse(detail, detailList[detailIndex])
                // The first row of each page is forced to start on a new line after the header.
                document.append(if (line == 0 && !rec.startsWith("\n")) {"\n${rec}"} else {rec})
                detailIndex++
            }
            if (pageNo == pageCount - 1 || layout.footerAlways) {
                document.append(footer)
            } else {
                document.append(footerSep)
            }
        }

        document.toString()

    } catch (e: Exception) {
        lastError = e
        null
    }

    /**
     * Keeps the text after the last dot, so "a.b.c" becomes "c" and "a." becomes an empty string.
     */
    internal fun String.removeAlias(): String {
        val dot = this.lastIndexOf('.') + 1
        return if (dot > 0) this.substring(dot) else this
    }

    /**
     * Hex escapes are expanded first, then left, right and centre placeholders, in that order.
     */
    internal fun parse(text: String, data: Map<String, Any?>): String
        = parseMiddle(parseRight(parseLeft(parseHex(text), data), data), data)

    internal fun parseStyles(text: String, settings: Printer.Settings): String
        = text.replace(CONDENSED, settings.condensed).replace(NORMAL, settings.normal)

    internal fun parseLeft(line: String, data: Map<String, Any?>): String
        = parseRegEx(line, data, RX_LEFT_ALIGN) { placeholder, row ->
            val field = placeholder.replace("$", " ")
            val value = row[field.trim().toLower().removeAlias()]?.toString()
            // The value is padded or cut to the placeholder width; "Bob" in an 8-wide field gives
            // "Bob" plus five spaces, and a missing field becomes blanks.
            if (value != null)
                (value + " ".repeat((field.length - value.length).coerceAtLeast(0))).take(field.length)
            else
                " ".repeat(field.length)
        }

    internal fun parseRight(line: String, data: Map<String, Any?>): String
        = parseRegEx(line, data, RX_RIGHT_ALIGN) { placeholder, row ->
            val field = placeholder.replace("#", " ")
            val value = row[field.trim().toLower().removeAlias()]?.toString()
            // The value is padded on the left, so "42" in a 6-wide field gives four spaces then
            // "42".
            if (value != null)
                (" ".repeat((field.length - value.length).coerceAtLeast(0)) + value).take(field.length)
            else
                " ".repeat(field.length)
        }

    internal fun parseMiddle(line: String, data: Map<String, Any?>): String
        = parseRegEx(line, data, RX_MIDDLE_ALIGN) { placeholder, row ->
            val field = placeholder.replace("~", " ")
            val value = row[field.trim().toLower().removeAlias()]?.toString()
            if (value != null) {
                // Any odd leftover space goes to the right; "abc" in an 8-wide field gives left 2
                // and right 3.
                val left = ((field.length - value.length) / 2).coerceAtLeast(0)
                val right = (field.length - value.length - left).coerceAtLeast(0)
                (" ".repeat(left) + value + " ".repeat(right)).take(field.length)
            } else {
                " ".repeat(field.length)
            }
        }

    /**
     * Replaces every match of [regex] in [line] with the text produced by [replacer],
     * which receives the match and the data with lower-cased keys.
     */
    internal fun parseRegEx(line: String, data: Map<String, Any?>, regex: Regex,
                           replacer: (String, Map<String, Any?>) -> String): String {
        // Lower-cased keys match the lower-cased field names taken from placeholders.
        val dataMap = data.mapKeys { it.key.toLower() }
        var result = line
        var match = regex.find(line)
        while (match != null) {
            // Replacing by text fills every identical placeholder at once, while matches are still
            // searched in the original line.
            result = result.replace(match.value, replacer(match.value, dataMap))
            match = match.next()
        }
        return result
    }

    /**
     * The data map is ignored here; only the matched escape text is converted.
     */
    internal fun parseHex(line: String): String
        = parseRegEx(line, emptyMap(), RX_HEX_VALUE) { k, _ ->
            k.toUpper().replace("\\X", "").toInt(16).toChar().toString()
        }

}
