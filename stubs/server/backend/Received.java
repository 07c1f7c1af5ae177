// Stand-in for the app's backend (not the real service), written from the client's calls.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request as the server received it: GET query strings, POST application/json bodies (an
 * object of string values), x-www-form-urlencoded bodies and multipart/form-data (text fields and
 * file parts), all decoded as UTF-8. Tests read these through BackendServer.received()/last().
 */
public final class Received {

    /** A file part of a multipart body. */
    public static final class Upload {
        public final String field;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        Upload(String field, String filename, String contentType, byte[] bytes) {
            this.field = field;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    public final String host;
    public final String path;
    /** The body's content type without parameters ("" for none). */
    public final String contentType;
    /** Query, form, JSON or multipart text fields; a repeated name keeps its last value. */
    public final Map<String, String> params;
    public final List<Upload> files;
    /** The request's "cookie" header ("" for none). */
    public final String cookie;
    /** The request's "user-agent" header ("" for none). */
    public final String userAgent;

    private Received(String method, String host, String path, String contentType,
                     Map<String, String> params, List<Upload> files, String cookie, String userAgent) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.contentType = contentType;
        this.params = Collections.unmodifiableMap(params);
        this.files = Collections.unmodifiableList(files);
        this.cookie = cookie;
        this.userAgent = userAgent;
    }

    /** The parameter's value, or "" when it was not sent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The file parts sent under this field name, in order. */
    public List<Upload> files(String field) {
        List<Upload> out = new ArrayList<>();
        for (Upload u : files) {
            if (u.field.equals(field)) out.add(u);
        }
        return out;
    }

    @Override
    public String toString() {
        return method + " " + host + path + " " + params + (files.isEmpty() ? "" : " files=" + files.size());
    }

    static Received parse(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "";
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        Map<String, String> params = new LinkedHashMap<>();
        List<Upload> files = new ArrayList<>();
        decodeForm(ex.getRequestURI().getRawQuery(), params);

        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase();
        if (mime.equals("application/json")) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                    if (!e.getValue().isJsonNull()) {
                        params.put(e.getKey(), e.getValue().isJsonPrimitive()
                                ? e.getValue().getAsString() : e.getValue().toString());
                    }
                }
            }
        } else if (mime.equals("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.ISO_8859_1), params);
        } else if (mime.equals("multipart/form-data")) {
            parseMultipart(body, boundary(type), params, files);
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String userAgent = ex.getRequestHeaders().getFirst("User-Agent");
        return new Received(ex.getRequestMethod(), host, ex.getRequestURI().getPath(), mime, params, files,
                cookie == null ? "" : cookie, userAgent == null ? "" : userAgent);
    }

    private static void decodeForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring(9);
                return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new IllegalArgumentException("multipart body without a boundary");
    }

    /** Splits the body on "--boundary" lines; each part is headers, a blank line, then its bytes. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, List<Upload> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start = skipLineEnd(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            readPart(body, start, end, params, files);
            pos = next;
        }
    }

    private static void readPart(byte[] body, int start, int end, Map<String, String> params, List<Upload> files) {
        String name = null, filename = null, type = "";
        int p = start;
        while (p < end) {
            int eol = p;
            while (eol < end && body[eol] != '\n') eol++;
            String line = new String(body, p, eol - p, StandardCharsets.UTF_8).replace("\r", "");
            p = Math.min(eol + 1, end);
            if (line.isEmpty()) break;
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String header = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (header.equals("content-disposition")) {
                name = attribute(value, "name");
                filename = attribute(value, "filename");
            } else if (header.equals("content-type")) {
                type = value;
            }
        }
        if (name == null) return;
        byte[] data = new byte[Math.max(0, end - p)];
        System.arraycopy(body, p, data, 0, data.length);
        if (filename != null) files.add(new Upload(name, filename, type, data));
        else params.put(name, new String(data, StandardCharsets.UTF_8));
    }

    private static String attribute(String header, String attr) {
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(attr + "=")) {
                String v = p.substring(attr.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
