// Part of the stand-in for the company's sync server (a small local replacement used for development and tests).
package sfaserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain PDF writer made by hand: A4 pages of monospaced text (Courier, WinAnsi). Greek letters
 * are written in Latin transliteration; other characters outside Latin-1 become '?'.
 */
final class Pdf {
    private static final int LINES_PER_PAGE = 62;
    private static final String GREEK = "αβγδεζηθικλμνξοπρσςτυφχψωάέήίόύώϊϋΐΰ";
    private static final String[] LATIN = {"a", "v", "g", "d", "e", "z", "i", "th", "i", "k", "l", "m", "n", "x", "o", "p", "r", "s", "s",
            "t", "y", "f", "ch", "ps", "o", "a", "e", "i", "i", "o", "y", "o", "i", "y", "i", "y"};

    private Pdf() { }

    /** Text lines split into pages; the first line is the title. */
    static byte[] text(List<String> lines) {
        List<List<String>> pages = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        for (String l : lines) {
            if (cur.size() == LINES_PER_PAGE) {
                pages.add(cur);
                cur = new ArrayList<>();
            }
            cur.add(l);
        }
        pages.add(cur);
        return pages(pages);
    }

    /** One PDF page per list of lines. */
    static byte[] pages(List<List<String>> pages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        // objects: 1 catalog, 2 pages, 3 font, then page / content pairs
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        offsets.add(out.size());
        write(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(out.size());
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        write(out, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n");
        offsets.add(out.size());
        write(out, "3 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>\nendobj\n");
        for (int i = 0; i < n; i++) {
            int pageObj = 4 + 2 * i;
            offsets.add(out.size());
            write(out, pageObj + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (pageObj + 1) + " 0 R >>\nendobj\n");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            write(content, "BT\n/F1 9 Tf\n11 TL\n36 806 Td\n");
            List<String> lines = pages.get(i);
            for (int k = 0; k < lines.size(); k++) {
                if (i == 0 && k == 0) write(content, "/F1 13 Tf\n");
                write(content, "(");
                content.writeBytes(escape(lines.get(k)));
                write(content, ") Tj T*\n");
                if (i == 0 && k == 0) write(content, "/F1 9 Tf\n");
            }
            if (n > 1) write(content, "T* (" + new String(escape("Page " + (i + 1) + " / " + n), StandardCharsets.ISO_8859_1) + ") Tj\n");
            write(content, "ET\n");
            offsets.add(out.size());
            write(out, (pageObj + 1) + " 0 obj\n<< /Length " + content.size() + " >>\nstream\n");
            out.writeBytes(content.toByteArray());
            write(out, "\nendstream\nendobj\n");
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, sb.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) { out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1)); }

    private static byte[] escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            char lc = Character.toLowerCase(c);
            int g = GREEK.indexOf(lc);
            if (g >= 0) {
                String t = LATIN[g];
                sb.append(Character.isUpperCase(c) ? Character.toUpperCase(t.charAt(0)) + t.substring(1) : t);
                continue;
            }
            if (c == '(' || c == ')' || c == '\\') sb.append('\\').append(c);
            else if (c == '\t') sb.append("    ");
            else if (c < 32) sb.append(' ');
            else if (c > 255) sb.append('?');
            else sb.append(c);
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
