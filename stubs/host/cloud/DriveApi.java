// Stand-in for the Google Drive v3 REST API (part of the local cloud server, see CloudServer): files
// and folders with ids, names, MIME types and parents; list with the query language's terms the app
// sends (name, mimeType, trashed, 'id' in parents, joined with and/or/not), create (metadata only,
// multipart, resumable or media upload), get (metadata or alt=media), export (a Google Sheet as CSV),
// update (rename, move, new content), delete. Kept in <dir>/drive: <id>.json (metadata) and <id>.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DriveApi {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    public static final String SHEET = "application/vnd.google-apps.spreadsheet";

    static File store() {
        File f = new File(CloudServer.dir(), "drive");
        f.mkdirs();
        return f;
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        if (CloudServer.googleAccount(ex) == null) {
            error(ex, 401, "authError", "Invalid Credentials");
            return;
        }
        String path = CloudServer.path(ex);
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        Map<String, String> q = CloudServer.query(ex);
        boolean upload = path.startsWith("/upload/");
        if (upload) path = path.substring("/upload".length());
        if (!path.startsWith("/drive/v3/files")) {
            error(ex, 404, "notFound", "Not found: " + path);
            return;
        }
        String rest = path.substring("/drive/v3/files".length());
        String id = rest.length() > 1 ? rest.substring(1).split("/")[0] : null;
        if (q.containsKey("upload_id")) {
            resumeUpload(ex, q.get("upload_id"));
        } else if (id == null && method.equals("GET")) {
            list(ex, q);
        } else if (id == null && method.equals("POST")) {
            write(ex, q, null, upload);
        } else if (meta(id) == null) {
            error(ex, 404, "notFound", "File not found: " + id + ".");
        } else if (method.equals("GET") && rest.endsWith("/export")) {
            export(ex, id, q.get("mimeType"));
        } else if (method.equals("GET")) {
            if ("media".equals(q.get("alt"))) {
                // The stored bytes come back for any type here, Google Sheets and folders
                // included. Drive refuses alt=media on Docs Editors files and asks for export
                // instead.
                CloudServer.send(ex, 200, meta(id).get("mimeType").getAsString(), content(id));
            } else {
                CloudServer.sendJson(ex, 200, view(meta(id)));
            }
        } else if (method.equals("PATCH") || method.equals("PUT")) {
            write(ex, q, id, upload);
        } else if (method.equals("DELETE")) {
            deleteTree(id);
            CloudServer.send(ex, 204, null, new byte[0]);
        } else {
            error(ex, 405, "methodNotAllowed", method);
        }
    }

    // Create (id == null) or update a file: metadata from the body (or the multipart's first part),
    // content from the multipart's second part or the whole body (media), or a resumable session.
    private static void write(HttpExchange ex, Map<String, String> q, String id, boolean upload) throws IOException {
        byte[] body = CloudServer.body(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String uploadType = upload ? q.getOrDefault("uploadType", "media") : null;
        JsonObject given = new JsonObject();
        byte[] content = null;
        if ("multipart".equals(uploadType)) {
            List<byte[]> parts = multipart(body, type);
            given = JsonParser.parseString(new String(parts.get(0), StandardCharsets.UTF_8)).getAsJsonObject();
            content = parts.get(1);
        } else if ("media".equals(uploadType)) {
            content = body;
        } else if (body.length > 0) {
            given = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if ("resumable".equals(uploadType)) {
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            JsonObject session = new JsonObject();
            String contentType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (!given.has("mimeType") && contentType != null && id == null) given.addProperty("mimeType", contentType);
            session.add("metadata", given);
            if (id != null) session.addProperty("id", id);
            Files.write(new File(store(), "upload-" + uploadId + ".json").toPath(),
                    session.toString().getBytes(StandardCharsets.UTF_8));
            Files.write(new File(store(), "upload-" + uploadId).toPath(), new byte[0]);
            ex.getResponseHeaders().set("Location", "https://www.googleapis.com" + ex.getRequestURI().getPath()
                    .substring("/www.googleapis.com".length()) + "?uploadType=resumable&upload_id=" + uploadId);
            CloudServer.send(ex, 200, null, new byte[0]);
            return;
        }
        JsonObject m = save(id, given, content, q.get("addParents"), q.get("removeParents"));
        CloudServer.sendJson(ex, 200, view(m));
    }

    // A PUT of (a chunk of) the content of a resumable session; the last chunk makes the file.
    private static void resumeUpload(HttpExchange ex, String uploadId) throws IOException {
        File sessionFile = new File(store(), "upload-" + uploadId + ".json");
        File part = new File(store(), "upload-" + uploadId);
        if (!sessionFile.exists()) {
            error(ex, 404, "notFound", "No upload session " + uploadId);
            return;
        }
        byte[] chunk = CloudServer.body(ex);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(Files.readAllBytes(part.toPath()));
        all.write(chunk);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? String.valueOf(all.size()) : range.substring(range.lastIndexOf('/') + 1);
        if (total.equals("*") || Long.parseLong(total) > all.size()) {
            Files.write(part.toPath(), all.toByteArray());
            if (all.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (all.size() - 1));
            CloudServer.send(ex, 308, null, new byte[0]);
            return;
        }
        JsonObject session = JsonParser.parseString(Files.readString(sessionFile.toPath())).getAsJsonObject();
        sessionFile.delete();
        part.delete();
        String id = session.has("id") ? session.get("id").getAsString() : null;
        JsonObject m = save(id, session.getAsJsonObject("metadata"), all.toByteArray(), null, null);
        CloudServer.sendJson(ex, 200, view(m));
    }

    /** Creates (id == null) or updates a file from the given metadata and content (null: keep). */
    public static synchronized JsonObject save(String id, JsonObject given, byte[] content, String addParents,
                                               String removeParents) throws IOException {
        JsonObject m = id == null ? new JsonObject() : meta(id);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            m.addProperty("id", id);
            m.addProperty("name", "Untitled");
            m.addProperty("mimeType", "application/octet-stream");
            m.addProperty("trashed", false);
            JsonArray parents = new JsonArray();
            parents.add("root");
            m.add("parents", parents);
        }
        for (String key : new String[]{"name", "mimeType", "trashed", "parents"}) {
            if (given.has(key) && !given.get(key).isJsonNull()) m.add(key, given.get(key));
        }
        JsonArray parents = m.getAsJsonArray("parents");
        if (removeParents != null) for (String p : removeParents.split(",")) parents.remove(new com.google.gson.JsonPrimitive(p));
        if (addParents != null) for (String p : addParents.split(",")) parents.add(p);
        if (content != null) Files.write(new File(store(), id).toPath(), content);
        if (!new File(store(), id).exists() && !FOLDER.equals(m.get("mimeType").getAsString())) {
            Files.write(new File(store(), id).toPath(), new byte[0]);
        }
        Files.write(new File(store(), id + ".json").toPath(), m.toString().getBytes(StandardCharsets.UTF_8));
        return m;
    }

    static JsonObject meta(String id) throws IOException {
        File f = new File(store(), id + ".json");
        if (id.startsWith("upload-") || !f.exists()) return null;
        return JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject();
    }

    static byte[] content(String id) throws IOException {
        File f = new File(store(), id);
        return f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
    }

    static List<JsonObject> all() throws IOException {
        List<JsonObject> list = new ArrayList<>();
        File[] files = store().listFiles((d, n) -> n.endsWith(".json") && !n.startsWith("upload-"));
        if (files != null) {
            java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File f : files) list.add(JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject());
        }
        return list;
    }

    /**
     * The fields parameter is never read, so every stored property plus kind and size comes back.
     * Drive returns only kind, id, name and mimeType unless fields asks for more.
     */
    private static JsonObject view(JsonObject m) throws IOException {
        JsonObject v = m.deepCopy();
        v.addProperty("kind", "drive#file");
        if (!FOLDER.equals(m.get("mimeType").getAsString())) {
            v.addProperty("size", String.valueOf(new File(store(), m.get("id").getAsString()).length()));
        }
        return v;
    }

    private static void list(HttpExchange ex, Map<String, String> q) throws IOException {
        DriveQuery query = new DriveQuery(q.getOrDefault("q", ""));
        List<JsonObject> found = new ArrayList<>();
        try {
            for (JsonObject m : all()) if (query.matches(m)) found.add(m);
        } catch (RuntimeException e) {
            error(ex, 400, "invalid", "Invalid Value");
            return;
        }
        // The page token here is only the start index as a decimal string, where Drive's tokens
        // are opaque. A token that is not a number makes parseInt throw instead of returning an
        // error response.
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int size = q.containsKey("pageSize") && Integer.parseInt(q.get("pageSize")) > 0
                ? Math.min(1000, Integer.parseInt(q.get("pageSize"))) : 100;
        JsonObject out = new JsonObject();
        out.addProperty("kind", "drive#fileList");
        JsonArray files = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + size); i++) files.add(view(found.get(i)));
        out.add("files", files);
        if (from + size < found.size()) out.addProperty("nextPageToken", String.valueOf(from + size));
        CloudServer.sendJson(ex, 200, out);
    }

    private static void export(HttpExchange ex, String id, String mimeType) throws IOException {
        // Only a Google Sheet exported as text/csv is accepted here, and the stored bytes are sent
        // unchanged. Drive also exports Docs, Sheets and Slides to many other formats.
        if (!SHEET.equals(meta(id).get("mimeType").getAsString()) || !"text/csv".equals(mimeType)) {
            error(ex, 403, "fileNotExportable", "Export only supports Docs Editors files.");
            return;
        }
        CloudServer.send(ex, 200, "text/csv", content(id));
    }

    private static void deleteTree(String id) throws IOException {
        for (JsonObject m : all()) {
            if (m.getAsJsonArray("parents").contains(new com.google.gson.JsonPrimitive(id))) {
                deleteTree(m.get("id").getAsString());
            }
        }
        new File(store(), id).delete();
        new File(store(), id + ".json").delete();
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        JsonObject e = new JsonObject();
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonArray errors = new JsonArray();
        JsonObject one = new JsonObject();
        one.addProperty("domain", "global");
        one.addProperty("reason", reason);
        one.addProperty("message", message);
        errors.add(one);
        err.add("errors", errors);
        e.add("error", err);
        CloudServer.sendJson(ex, code, e);
    }

    // The parts of a multipart/related body (boundary from the Content-Type), without their headers.
    private static List<byte[]> multipart(byte[] body, String type) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        String[] pieces = s.split("--" + java.util.regex.Pattern.quote(boundary));
        for (int i = 1; i < pieces.length; i++) {
            String p = pieces[i];
            if (p.startsWith("--")) break;
            int start = p.indexOf("\r\n\r\n");
            String data = p.substring(start + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            parts.add(data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** The file at a path of names from My Drive (e.g. "Rubric Scorer/UserBackup/a.txt"), not trashed, or null. */
    public static File file(String path) throws IOException {
        String parent = "root";
        JsonObject found = null;
        for (String name : path.split("/")) {
            found = null;
            for (JsonObject m : all()) {
                if (m.get("name").getAsString().equals(name) && !m.get("trashed").getAsBoolean()
                        && m.getAsJsonArray("parents").contains(new com.google.gson.JsonPrimitive(parent))) {
                    found = m;
                }
            }
            if (found == null) return null;
            parent = found.get("id").getAsString();
        }
        File f = new File(store(), parent);
        return FOLDER.equals(found.get("mimeType").getAsString()) ? new File(store(), parent + ".json") : f;
    }

    /** The names of the files in a folder given by its path of names ("" is My Drive). */
    public static List<String> names(String folderPath) throws IOException {
        String parent = "root";
        if (!folderPath.isEmpty()) {
            File folder = file(folderPath);
            if (folder == null) return null;
            parent = folder.getName().replace(".json", "");
        }
        List<String> names = new ArrayList<>();
        for (JsonObject m : all()) {
            if (m.getAsJsonArray("parents").contains(new com.google.gson.JsonPrimitive(parent))
                    && !m.get("trashed").getAsBoolean()) names.add(m.get("name").getAsString());
        }
        return names;
    }

    /** Puts a file into the folder at a path of names (made if missing), as a user would on the web. */
    public static void put(String folderPath, String name, String mimeType, byte[] content) throws IOException {
        String parent = "root";
        String sofar = "";
        for (String f : folderPath.split("/")) {
            sofar = sofar.isEmpty() ? f : sofar + "/" + f;
            File folder = file(sofar);
            if (folder == null) {
                JsonObject m = new JsonObject();
                m.addProperty("name", f);
                m.addProperty("mimeType", FOLDER);
                JsonArray ps = new JsonArray();
                ps.add(parent);
                m.add("parents", ps);
                parent = save(null, m, null, null, null).get("id").getAsString();
            } else {
                parent = folder.getName().replace(".json", "");
            }
        }
        JsonObject m = new JsonObject();
        m.addProperty("name", name);
        m.addProperty("mimeType", mimeType);
        JsonArray ps = new JsonArray();
        ps.add(parent);
        m.add("parents", ps);
        save(null, m, content, null, null);
    }

    // The query language's terms the app sends: name = 'x', name != 'x', name contains 'x',
    // mimeType = / != 'x', trashed = true|false, 'id' in parents; joined by and / or, with not.
    static class DriveQuery {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        DriveQuery(String q) {
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < q.length() && q.charAt(i) != '\'') {
                        if (q.charAt(i) == '\\' && i + 1 < q.length()) i++;
                        sb.append(q.charAt(i++));
                    }
                    i++;
                    tokens.add(sb.toString());
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '=' || c == '!' || c == '<' || c == '>') {
                    int j = i + 1;
                    if (j < q.length() && q.charAt(j) == '=') j++;
                    tokens.add(q.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    while (j < q.length() && !Character.isWhitespace(q.charAt(j)) && "'()=!<>".indexOf(q.charAt(j)) < 0) j++;
                    tokens.add(q.substring(i, j));
                    i = j;
                }
            }
        }

        boolean matches(JsonObject m) {
            if (tokens.isEmpty()) return true;
            pos = 0;
            boolean r = or(m);
            if (pos != tokens.size()) throw new IllegalArgumentException("Invalid Value: " + tokens);
            return r;
        }

        private boolean or(JsonObject m) {
            boolean r = and(m);
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
                pos++;
                r |= and(m);
            }
            return r;
        }

        private boolean and(JsonObject m) {
            boolean r = term(m);
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
                pos++;
                r &= term(m);
            }
            return r;
        }

        private boolean term(JsonObject m) {
            String t = tokens.get(pos++);
            if (t.equalsIgnoreCase("not")) return !term(m);
            if (t.equals("(")) {
                boolean r = or(m);
                pos++;
                return r;
            }
            if (t.startsWith("'")) {
                String in = tokens.get(pos++);
                String field = tokens.get(pos++);
                if (!in.equalsIgnoreCase("in") || !field.equals("parents")) throw new IllegalArgumentException(t);
                return m.getAsJsonArray("parents").contains(new com.google.gson.JsonPrimitive(t.substring(1)));
            }
            // Only =, != and contains are handled; <, <=, >, >= and has get through the tokenizer
            // but end in a 400 here, although Drive accepts them on the fields that support them.
            // A field a file lacks compares as an empty string rather than being rejected.
            String op = tokens.get(pos++);
            String value = tokens.get(pos++);
            String actual = m.has(t) ? m.get(t).getAsString() : "";
            String expected = value.startsWith("'") ? value.substring(1) : value;
            switch (op) {
                case "=": return actual.equals(expected);
                case "!=": return !actual.equals(expected);
                // This is a plain substring test on any field. Drive's contains on name matches
                // only prefixes of the name, so 'ort' does not find "Report" there but does here.
                case "contains": return actual.contains(expected);
                default: throw new IllegalArgumentException(op);
            }
        }
    }
}
