/*
 * Turns a JSON array of records into an on-screen Android table, and also writes the same records
 * to a PDF file and an HTML file. Setting metadata rebuilds the list of visible columns (mHeaders)
 * from the schema. fillTable then parses source and uses those columns for the header row, for
 * every data row and for both exported files. So metadata must be set and source filled before
 * fillTable is called. Errors raised while parsing, building rows or writing files reach
 * fillTable's catch, which reports them through ErrorReporter instead of rethrowing.
 */
package gr.dorbeno.sfa.screens.dynamicviews

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import gr.dorbeno.sfa.data.api.entities.DynamicViewSchema
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.toDP
import gr.dorbeno.sfa.utils.toLower
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

class DynamicViewSourceHandler {


    /**
     * Assigning this clears and rebuilds mHeaders through processMetadata. Assigning null leaves
     * no columns, so every table built afterwards has no cells.
     */
    var metadata: DynamicViewSchema? = null
        set(value) {
            field =  value
            processMetadata(value)
        }

    /**
     * Parsed in fillTable as a JSONArray of objects; null or non-array text makes the constructor
     * throw, and fillTable's catch handles it.
     */
    var source: String? = null


    /**
     * Visible columns in schema order, shared by the screen rows, the PDF and the HTML, so all
     * three show the same columns in the same order.
     */
    private val mHeaders = ArrayList<TableHeader>()

    var timeStamp: String? = null

    /**
     * filePath is a base path without extension, e.g. "/x/report" gives "/x/report.pdf" and
     * "/x/report.html". header is only cleared here; the header row goes into table itself.
     */
    fun fillTable(table: TableLayout, header: TableLayout, activity_title: String, filePath:String) {

        table.removeAllViews()
        header.removeAllViews()

        val context = table.context

        table.addView(
            createHeadersRow(context),
            TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        val filePath_HTML: String = filePath + ".html"
        val filePath_PDF: String = filePath + ".pdf"
        // A record without one of the column keys makes getString throw. The loop stops partway,
        // both exports are skipped, and the rows added so far stay on screen.
        try {
            val data = JSONArray(source)

            for (i in 0 until data.length()) {
                table.addView(
                    createDataRow(table.context, data.getJSONObject(i)),
                    TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }



            //Create PDF and HTML files

            createPDF(data, activity_title, filePath_PDF)

            // Runs only if createPDF returned normally; an I/O error while writing the PDF
            // propagates here and skips the HTML.
            createHTML(data, activity_title, filePath_HTML)


        } catch (e: Exception) {
            // The user sees a message about the view's configuration, while the exception itself
            // goes to reportError.
            ErrorReporter.showMessage("Παρακαλώ ελέγξτε την παραμετροποίηση της δυναμικής προβολής")
            ErrorReporter.reportError(e)
        }

    }


    /**
     * columnNames holds the JSON keys in the same order as the titles in mHeaders, so each value
     * cell lands under its header cell.
     */
    private fun createPDF(allRows: JSONArray, activity_title:String, filePath: String){

        val columnNames: MutableList<String> = ArrayList()
        for (header in mHeaders) {
            columnNames.add(header.name)
        }

        // The font is loaded on first use, inside the try block below
        val baseFont by lazy {
            val font = BaseFont.createFont("assets/print_font.ttf", BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED)
            font.setSubset(true)
            font
        }

        // Page size depends on the column count. Margins are 0 on left, right and bottom, and 10
        // on top.
        val document = Document(getPageSize(columnNames.size), 0f, 0f, 10f, 0f)

        try {

            // The writer must be attached before open(). FileOutputStream creates the file or
            // overwrites an existing one.
            PdfWriter.getInstance(document, FileOutputStream(filePath))
            document.open()
            val table = PdfPTable(columnNames.size)



            val titleParagraph = Paragraph(activity_title, Font(baseFont, 33f, Font.BOLD))
            titleParagraph.font=Font(baseFont, 33f, Font.BOLD)
            titleParagraph.setAlignment(Element.ALIGN_CENTER);
            document.add(titleParagraph)

            mHeaders.forEach(){
                val phrase = Phrase(it.title,
                    Font(baseFont, 14f, Font.NORMAL))
                var cell = PdfPCell(phrase)
                cell.paddingBottom = 4f
                cell.paddingTop = 4f
                cell.horizontalAlignment = Element.ALIGN_CENTER
                cell.isUseBorderPadding = true
                cell.paddingBottom = 4f
                cell.paddingTop = 20f
                table.addCell(cell)
            }

            // completeRow fills any missing cells in the current row, so the first record starts
            // on a new line.
            table.completeRow()

            for (i in 0 until allRows.length()) {

                for (columnName in columnNames) {

                    // Each value is read as text; a JSON number such as 3.5 becomes "3.5".
                    val cellValue:String = allRows.getJSONObject(i).getString(columnName)

                    val phrase = Phrase(cellValue,
                        Font(baseFont, 12f, Font.NORMAL))
                    // Leading is 0 fixed plus 1.0 times the font size, so lines are spaced 12pt
                    // apart.
                    phrase.setLeading(0.0f, 1.0f)
                    var cell = PdfPCell(phrase)
                    if (isNumericData(cellValue))
                        cell.horizontalAlignment = Element.ALIGN_RIGHT
                    cell.paddingBottom = 4f
                    cell.paddingTop = 4f
                    table.addCell(cell)
                }
                table.completeRow()
            }

            document.add(table)
            document.close()

        } catch (de: DocumentException) {
            de.printStackTrace()
        } finally {
            document.close()
        }

    }

    /**
     * Builds the whole page as one string in memory, then writes it in a single call. The title
     * and every cell pass through htmlEncode, so characters such as < and & show as text.
     */
    private fun createHTML(allRows: JSONArray, activity_title:String, filePath:String){

        val columnNames: MutableList<String> = ArrayList()
        for (header in mHeaders) {
            columnNames.add(header.name)
        }

        val html_start = "<!DOCTYPE html >\n" +
                " <html lang=\"el\">\n " +
                "\n<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "<style>\n" +
                "#customers {\n" +
                "  font-family: Arial, Helvetica, Inter, sans-serif;\n" +
                "  border-collapse: collapse;\n" +
                "  width: 100%;\n" +
                "}\n" +
                "\n" +
                "#customers td, #customers th {\n" +
                "  border: 1px solid #ddd;\n" +
                "  padding: 8px;\n" +
                "}\n" +
                "\n" +
                "#customers tr:nth-child(even){background-color: #f2f2f2;}\n" +
                "\n" +
                "#customers tr:hover {background-color: #ddd;}\n" +
                "\n" +
                "#customers th {\n" +
                "  padding-top: 12px;\n" +
                "  padding-bottom: 12px;\n" +
                "  text-align: left;\n" +
                "  background-color:#E0E0E0;\n" +
                "  color: black;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "<h2>" + TextUtils.htmlEncode(activity_title) + "</h2>\n" +
                "<table style=\"width:100%\" id=\"customers\">\n" +
                "<tr>\n"
        // Closes only the table; the closing body and html tags are appended when html_file is
        // assembled.
        val html_end = "\n" + "</table>"

        // Put headers

        var html_thead:String = ""

        mHeaders.forEach(){
            html_thead = html_thead + "\n<th>" + TextUtils.htmlEncode(it.title) + "</th><br>"
        }

        var html_data:String = ""

        // Each record becomes one tr with one td per column. Numeric values get an inline right
        // alignment, using the same rule as the PDF.
        for (i in 0 until allRows.length()) {
            html_data+="<tr>\n"
            for (columnName in columnNames) {

                val cellValue:String = allRows.getJSONObject(i).getString(columnName)

                if (isNumericData(cellValue))
                    html_data+="\n<td style=\"text-align:right\">" + TextUtils.htmlEncode(cellValue)+ "</td>"
                else
                    html_data+="\n<td>" + TextUtils.htmlEncode(cellValue)+ "</td>"

            }
            html_data+="\n</tr>\n"
        }

        var html_tds = ""

        html_tds += html_data + html_end

        val html_file = html_start +
                        html_thead +
                        "\n</tr>" +
                        html_tds +
                        "\n</body>\n" +
                        "</html>"

        // writeText uses UTF-8 by default and replaces any existing file at this path.
        File(filePath).writeText(html_file)



    }

    /**
     * Ten or more columns switch to the larger A2 sheet, and both sizes are rotated to landscape.
     * For example, 9 columns give A4 and 10 give A2.
     */
    private fun getPageSize(columns: Int): Rectangle {
        return if (columns >= 10) {
            PageSize.A2.rotate()
        } else {
            PageSize.A4.rotate()
        }
    }

    private fun isNumericData(numStr: String) : Boolean {
        try {
            numStr.toDouble()
        } catch(e: NumberFormatException) {
            return false
        }
        return true
    }

    /**
     * Header cells show the titles at 18sp on light grey, against 16sp for data, so the header row
     * stands out. The padding values are passed through toDP.
     */
    private fun createHeadersRow(context: Context): TableRow {
        val row = TableRow(context)

        row.layoutParams = TableRow.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        mHeaders.forEach {
            val txt = TextView(context)

            txt.text = it.title
            txt.layoutParams = TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            txt.setPadding(8.toDP(context), 4.toDP(context), 4.toDP(context), 8.toDP(context))
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            txt.setBackgroundColor(Color.LTGRAY)

            row.addView(txt)

        }

        return row
    }

    /**
     * Screen alignment comes from the column's alignEnd flag, which is set from the schema data
     * type. The exports instead test each value.
     */
    private fun createDataRow(context: Context, jsonObject: JSONObject): TableRow {
        val row = TableRow(context)

        row.layoutParams = TableRow.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        mHeaders.forEach {
            val txt = TextView(context)

            txt.text = jsonObject.getString(it.name)
            txt.layoutParams = TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            txt.setPadding(8.toDP(context), 4.toDP(context), 4.toDP(context), 8.toDP(context))
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            if (it.alignEnd)
                txt.gravity = Gravity.END

            row.addView(txt)

        }

        return row
    }

    /**
     * Only visible fields become columns; a null schema or null fields leaves mHeaders empty.
     * alignEnd is true when the lowercased dataType contains "decimal" or "int", e.g. "Int32" or
     * "Decimal".
     */
    private fun processMetadata(schema: DynamicViewSchema?) {
        mHeaders.clear()

        if (schema == null)
            return

        val fields = schema.fields ?: return

        fields.forEach {
            if (it.visible)
                mHeaders.add(TableHeader(it.name, it.caption, (it.dataType.toLower().contains( "decimal")||it.dataType.toLower().contains("int"))))
        }
    }

    /**
     * name is the JSON key read from each record, title is the caption shown, and alignEnd
     * right-aligns the on-screen cells.
     */
    class TableHeader(val name: String, val title: String, val alignEnd: Boolean)
}
