// Stand-in for the app's backend (and the SMS gateway and WeChat's OAuth server): the report server's PDF and HTML pages, for the in-memory server of runs and tests.
package stubs.backend;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** A monitoring record's readings as a hand-written PDF 1.4 and as a plain HTML page. */
final class Reports {
    private static final int LINES_PER_PAGE = 50;

    private Reports() {
    }

    private static String time(JsonObject reading) {
        Long t = BackendServer.timeOf(reading);
        return t == null ? "?" : BackendServer.fmt(new Date(t), "yyyy-MM-dd HH:mm");
    }

    private static double value(JsonObject reading) {
        return reading.has("glucoseValue") ? reading.get("glucoseValue").getAsDouble() : 0;
    }

    /** Count, average, min and max in mmol/L. */
    private static String summary(List<JsonObject> readings) {
        DoubleSummaryStatistics st = readings.stream().mapToDouble(Reports::value).summaryStatistics();
        return readings.isEmpty() ? "No readings"
                : String.format(Locale.US, "%d readings, average %.1f, min %.1f, max %.1f mmol/L", st.getCount(), st.getAverage(), st.getMin(), st.getMax());
    }

    private static String span(JsonObject rec) {
        String end = BackendServer.first(BackendServer.str(rec, "endTime"), BackendServer.str(rec, "latestDataTime"));
        return BackendServer.str(rec, "startTime") + " - " + (end == null ? "" : end);
    }

    static byte[] html(JsonObject rec, List<JsonObject> readings) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>动态血糖报告</title></head><body>");
        sb.append("<h1>动态血糖报告</h1><p>记录：").append(esc(BackendServer.str(rec, "recordId"))).append("</p><p>时间：")
                .append(esc(span(rec))).append("</p><p>").append(esc(summary(readings))).append("</p>");
        sb.append("<table border=\"1\"><tr><th>时间</th><th>血糖 (mmol/L)</th></tr>");
        for (JsonObject r : readings) {
            sb.append("<tr><td>").append(time(r)).append("</td><td>").append(String.format(Locale.US, "%.1f", value(r))).append("</td></tr>");
        }
        return sb.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Text lines on A4 pages of Helvetica; object numbers: 1 catalog, 2 pages, 3 font, then page and content per page. */
    static byte[] pdf(JsonObject rec, List<JsonObject> readings) {
        List<String> lines = new ArrayList<>();
        lines.add("Glucose report");
        lines.add("Record: " + BackendServer.str(rec, "recordId"));
        lines.add("Span: " + span(rec));
        lines.add(summary(readings));
        lines.add("");
        for (JsonObject r : readings) lines.add(time(r) + "    " + String.format(Locale.US, "%.1f mmol/L", value(r)));
        int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
        object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(out, offsets, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        object(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
            for (String line : lines.subList(p * LINES_PER_PAGE, Math.min(lines.size(), (p + 1) * LINES_PER_PAGE))) {
                text.append('(').append(pdfText(line)).append(") Tj T*\n");
            }
            String stream = text.append("ET").toString();
            object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            object(out, offsets, "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, sb.toString());
        return out.toByteArray();
    }

    private static void object(ByteArrayOutputStream out, List<Integer> offsets, String body) {
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    /** ASCII only (Helvetica has no CJK glyphs), with the string delimiters escaped. */
    private static String pdfText(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') sb.append('\\').append(c);
            else sb.append(c >= 32 && c < 127 ? c : '?');
        }
        return sb.toString();
    }

    /** The WeChat stand-in's avatar: a 64x64 PNG (a white figure on WeChat green). */
    static byte[] avatarPng() {
        // Every call returns the same fixed image, whereas WeChat serves each user's own profile
        // picture.
        return Base64.getMimeDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAIAAAAlC+aJAAAArklEQVR42u3Y0RGDIBAAUf/SZlpNZZsK4mjg4O7cHQrgjYrA8fq8S49DgAABAg "
            + "QIEHAygHoAfpcdwLWSArhTOgD3SwTg31IAGEvA1tmPGwQI2AlgXj4BAQL8Ez8XUH432uE80OFE1uFM3OFWosm9kFeLAp77DVRdRgtvJQpvp5nd "
            + "UgAxLQIQWTiA+AIBrCoEwNomA9iRgK2zv2gQkB/A7gQIEDAAIEe+QgIE9AV8AVRpRl7Q56IRAAAAAElFTkSuQmCC");
    }
}
