/*
 * Stand-in for the app's web server (http://app.example, images at http://sjb.example), which can't
 * be had here, nor its recognition (OCR) step or its sign-in. It keeps the chances in memory,
 * starting from the JSON records file given, and answers the requests that the app makes:
 * uploads, the four lists, the edit page, the update by POST with _method=patch and the uploaded
 * images. Recognition is not rebuilt: an uploaded chance turns "recognized" after a delay
 * (-Drecognize.seconds, 5 by default) with its fields as they are. auth_token and the session
 * cookie are not checked.
 *
 * Run: java [-Drecognize.seconds=N] [-Dport=N] stubs/ChanceServer.java [records.json]
 * It listens on 127.0.0.1, port 80 by default; stubs/hosts maps the app's host names there.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChanceServer {
    static final String[] FIELDS = {"desc", "area", "city", "address", "total_size", "jiafang", "zhongbao",
            "fenbao", "jianli", "shejian", "intro", "hope"};
    static final List<Map<String, Object>> records = new ArrayList<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static final ScheduledExecutorService recognizer = Executors.newSingleThreadScheduledExecutor();
    static final Pattern EDIT = Pattern.compile("/chances/(\\d+)[^/]*/edit");
    static final Pattern UPDATE = Pattern.compile("/chances/(\\d+)[^/]*");
    static final Pattern LIST = Pattern.compile("/chances_list_(new|recognized|completed|special)\\.json");

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            for (Object record : (List<Object>) new Json(Files.readString(Path.of(args[0]))).value()) {
                records.add((Map<String, Object>) record);
            }
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.getInteger("port", 80)), 0);
        server.createContext("/", ChanceServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ChanceServer listening on " + server.getAddress());
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            Matcher m;
            Map<String, Object> chance;
            if (post && path.equals("/chances.json")) {
                upload(ex);
            } else if (!post && (m = LIST.matcher(path)).matches()) {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> r : records) {
                    Object state = r.get("workflow_state");
                    if (state.equals(m.group(1))
                            || m.group(1).equals("special") && (state.equals("new") || state.equals("recognized"))) {
                        list.add(r);
                    }
                }
                send(ex, 200, "application/json; charset=utf-8", Json.write(list));
            } else if (!post && (m = EDIT.matcher(path)).matches() && (chance = find(m.group(1))) != null) {
                send(ex, 200, "text/html; charset=utf-8", editPage(chance));
            } else if (post && (m = UPDATE.matcher(path)).matches() && (chance = find(m.group(1))) != null) {
                update(ex, chance);
            } else if (!post && images.containsKey(path)) {
                send(ex, 200, "image/jpeg", images.get(path));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    static Map<String, Object> find(String id) {
        for (Map<String, Object> r : records) {
            if (String.valueOf(r.get("id")).equals(id)) {
                return r;
            }
        }
        return null;
    }

    static void upload(HttpExchange ex) throws IOException {
        Map<String, Object> parts = multipart(ex);
        if (!(parts.get("chance[image]") instanceof byte[])) {
            send(ex, 200, "application/json", "{\"success\":false}");
            return;
        }
        long id = 1;
        for (Map<String, Object> r : records) {
            id = Math.max(id, ((Number) r.get("id")).longValue() + 1);
        }
        String url = "/uploads/chance/image/" + id + "/photo.jpg";
        images.put(url, (byte[]) parts.get("chance[image]"));
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", id);
        record.put("workflow_state", "new");
        record.put("image", Map.of("url", url));
        record.put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        record.put("opportunity_serial", null);
        record.put("lat", parts.containsKey("chance[lat]") ? Double.valueOf((String) parts.get("chance[lat]")) : null);
        record.put("lng", parts.containsKey("chance[lng]") ? Double.valueOf((String) parts.get("chance[lng]")) : null);
        for (String field : FIELDS) {
            record.put(field, "");
        }
        record.put("expect_date", null);
        records.add(record);
        recognizer.schedule(() -> {
            synchronized (ChanceServer.class) {
                if (record.get("workflow_state").equals("new")) {
                    record.put("workflow_state", "recognized");
                }
            }
        }, Long.getLong("recognize.seconds", 5), TimeUnit.SECONDS);
        send(ex, 200, "application/json; charset=utf-8", "{\"success\":true,\"chance\":" + Json.write(record) + "}");
    }

    /** The parts of a multipart/form-data body: a file part as its bytes, any other as its text. */
    static Map<String, Object> multipart(HttpExchange ex) throws IOException {
        Map<String, Object> parts = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        // ISO-8859-1 maps each byte to one char and back, so file contents survive the split.
        String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("; name=\"([^\"]*)\"");
        for (String part : body.split(Pattern.quote("\r\n--" + type.substring(at + 9).replace("\"", "")))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find()) {
                byte[] content = part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(m.group(1), part.substring(0, head).contains("filename=")
                        ? content : new String(content, StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    static String editPage(Map<String, Object> r) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>chance ")
                .append(r.get("id")).append("</title></head><body>\n<form action=\"/chances/").append(r.get("id"))
                .append("\" method=\"post\">\n<input type=\"hidden\" name=\"_method\" value=\"patch\">\n");
        for (String field : FIELDS) {
            html.append("<input type=\"text\" id=\"chance_").append(field).append("\" name=\"chance[").append(field)
                    .append("]\" value=\"").append(escape(r.get(field))).append("\">\n");
        }
        LocalDate date = r.get("expect_date") == null ? null : LocalDate.parse((String) r.get("expect_date"));
        int year = LocalDate.now().getYear();
        int[][] ranges = {
                {Math.min(year, date == null ? year : date.getYear()) - 5, Math.max(year, date == null ? year : date.getYear()) + 5},
                {1, 12}, {1, 31}};
        for (int i = 0; i < 3; i++) {
            int chosen = date == null ? -1 : i == 0 ? date.getYear() : i == 1 ? date.getMonthValue() : date.getDayOfMonth();
            html.append("<select id=\"chance_expect_date_").append(i + 1).append("i\" name=\"chance[expect_date(")
                    .append(i + 1).append("i)]\">\n<option value=\"\"></option>\n");
            for (int v = ranges[i][0]; v <= ranges[i][1]; v++) {
                html.append("<option value=\"").append(v).append(v == chosen ? "\" selected=\"selected\">" : "\">")
                        .append(v).append("</option>\n");
            }
            html.append("</select>\n");
        }
        return html.append("<input type=\"submit\" value=\"Update Chance\">\n</form></body></html>\n").toString();
    }

    static String escape(Object text) {
        return text == null ? "" : text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    static void update(HttpExchange ex, Map<String, Object> r) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"patch".equals(form.get("_method"))) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        for (String field : FIELDS) {
            if (form.containsKey("chance[" + field + "]")) {
                r.put(field, form.get("chance[" + field + "]"));
            }
        }
        String y = form.get("chance[expect_date(1i)]"), mo = form.get("chance[expect_date(2i)]"),
                d = form.get("chance[expect_date(3i)]");
        if (y != null && mo != null && d != null) {
            r.put("expect_date", y.isEmpty() || mo.isEmpty() || d.isEmpty() ? null
                    : LocalDate.of(Integer.parseInt(y), Integer.parseInt(mo), Integer.parseInt(d)).toString());
        }
        if ("confirm".equals(form.get("chance[move]")) && "recognized".equals(r.get("workflow_state"))) {
            r.put("workflow_state", "completed");
            r.put("opportunity_serial", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + r.get("id"));
        }
        send(ex, 200, "text/html; charset=utf-8", editPage(r));
    }

    static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Just enough JSON for the records: objects, arrays, strings, numbers, true, false and null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else {
                            ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                        }
                    }
                    out.append(ch);
                }
                i++;
                return out.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("null") || word.equals("true") || word.equals("false")) {
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        char skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return out.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object e : (List<?>) v) {
                    out.append(out.length() > 1 ? "," : "").append(write(e));
                }
                return out.append(']').toString();
            }
            if (v instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return out.append('"').toString();
            }
            return String.valueOf(v);
        }
    }
}
