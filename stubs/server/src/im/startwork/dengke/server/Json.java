/*
 * Part of the stand-in for the app's learning service, router center and home router (the real
 * services can't be had here, and no registry serves them). A small JSON reader and writer over
 * plain Java values: objects are LinkedHashMap<String, Object>, arrays are ArrayList<Object>,
 * numbers are Long or Double, and JSON null is Json.NULL, so the server needs no library.
 */
package im.startwork.dengke.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    static final Object NULL = new Object() {
        @Override public String toString() { return "null"; }
    };

    private final String text;
    private int at;

    private Json(String text) { this.text = text; }

    /** Parses one JSON value; throws IllegalArgumentException on malformed text. */
    static Object parse(String text) {
        Json reader = new Json(text);
        reader.space();
        Object value = reader.value();
        reader.space();
        if (reader.at != text.length()) throw reader.error();
        return value;
    }

    /** Parses an object, or gives an empty one for blank or malformed text or another type. */
    static Map<String, Object> object(String text) {
        try {
            Object value = parse(text == null || text.isBlank() ? "{}" : text);
            return value instanceof Map ? cast(value) : new LinkedHashMap<>();
        } catch (RuntimeException error) {
            return new LinkedHashMap<>();
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object value) { return (Map<String, Object>) value; }

    private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + at); }

    private void space() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private Object value() {
        if (at >= text.length()) throw error();
        char c = text.charAt(at);
        switch (c) {
            case '{': return readObject();
            case '[': return readArray();
            case '"': return readString();
            case 't': return word("true", Boolean.TRUE);
            case 'f': return word("false", Boolean.FALSE);
            case 'n': return word("null", NULL);
            default: return readNumber();
        }
    }

    private Object word(String word, Object value) {
        if (!text.startsWith(word, at)) throw error();
        at += word.length();
        return value;
    }

    private Map<String, Object> readObject() {
        Map<String, Object> out = new LinkedHashMap<>();
        at++;
        space();
        if (at < text.length() && text.charAt(at) == '}') { at++; return out; }
        while (true) {
            space();
            if (at >= text.length() || text.charAt(at) != '"') throw error();
            String key = readString();
            space();
            if (at >= text.length() || text.charAt(at) != ':') throw error();
            at++;
            space();
            out.put(key, value());
            space();
            if (at >= text.length()) throw error();
            char c = text.charAt(at++);
            if (c == '}') return out;
            if (c != ',') throw error();
        }
    }

    private List<Object> readArray() {
        List<Object> out = new ArrayList<>();
        at++;
        space();
        if (at < text.length() && text.charAt(at) == ']') { at++; return out; }
        while (true) {
            space();
            out.add(value());
            space();
            if (at >= text.length()) throw error();
            char c = text.charAt(at++);
            if (c == ']') return out;
            if (c != ',') throw error();
        }
    }

    private String readString() {
        StringBuilder out = new StringBuilder();
        at++;
        while (true) {
            if (at >= text.length()) throw error();
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            // Characters other than a backslash are copied as they stand, control characters below
            // 0x20 included. JSON requires those to be escaped inside a string, but this reader
            // accepts them raw.
            if (c != '\\') { out.append(c); continue; }
            if (at >= text.length()) throw error();
            char e = text.charAt(at++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (at + 4 > text.length()) throw error();
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                    break;
                default: throw error();
            }
        }
    }

    private Object readNumber() {
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        // Any run of the characters + - 0-9 . e E is read as a number, so +5 and 007 give Long 5
        // and Long 7, and 1. gives Double 1.0; the JSON grammar allows no leading plus, no leading
        // zero and no trailing point. A run such as 1-2 fails both parsers and throws.
        String number = text.substring(start, at);
        if (number.isEmpty()) throw error();
        try {
            if (number.contains(".") || number.contains("e") || number.contains("E")) return Double.parseDouble(number);
            return Long.parseLong(number);
        } catch (NumberFormatException failure) {
            throw error();
        }
    }

    /** Writes a value as compact JSON. */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null || value == NULL) {
            out.append("null");
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append((long) d);
            else out.append(d);
        } else {
            out.append(value);
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    /** Deep copy through text, so later edits to the copy never reach the stored value. */
    static Map<String, Object> copy(Map<String, Object> value) { return cast(parse(write(value))); }

    // Readers with defaults, in the manner of the app's opt* calls.
    static String str(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null || value == NULL ? "" : value instanceof String ? (String) value : Json.write(value);
    }

    static long num(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try { return Long.parseLong((String) value); } catch (NumberFormatException ignored) { return 0; }
        }
        return 0;
    }

    static boolean bool(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    static Map<String, Object> obj(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? cast(value) : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    static List<Map<String, Object>> objects(Map<String, Object> map, String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : arr(map, key)) if (item instanceof Map) out.add(cast(item));
        return out;
    }

    static List<String> strings(Map<String, Object> map, String key) {
        List<String> out = new ArrayList<>();
        for (Object item : arr(map, key)) if (item instanceof String) out.add((String) item);
        return out;
    }

    /** Builds an object from key, value pairs. */
    static Map<String, Object> of(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1] == null ? NULL : pairs[i + 1]);
        return out;
    }
}
