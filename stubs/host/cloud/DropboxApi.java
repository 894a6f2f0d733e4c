// Stand-in for the Dropbox v2 API and its web sign-in (part of the local cloud server, see
// CloudServer): the sign-in page issues an access token for the account that signs in and sends the
// browser back to the app (db-<key>://1/connect, as Dropbox's AuthActivity expects); the API takes
// that token and does users/get_current_account, files/get_metadata, create_folder_v2, list_folder
// (and /continue), upload, download, delete_v2 and move_v2 on a folder tree in <dir>/dropbox.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

public class DropboxApi {

    static File store() {
        File f = new File(CloudServer.dir(), "dropbox");
        f.mkdirs();
        return f;
    }

    static File tokens() {
        File f = new File(CloudServer.dir(), "dropbox-tokens");
        f.mkdirs();
        return f;
    }

    /** The file or folder at a Dropbox path ("/UserBackup/a.txt"); as on Dropbox, case does not matter. */
    public static File file(String path) {
        File f = store();
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File next = new File(f, name);
            File[] children = f.listFiles();
            if (children != null) for (File c : children) if (c.getName().equalsIgnoreCase(name)) next = c;
            f = next;
        }
        return f;
    }

    // The web sign-in (https://www.dropbox.com/1/connect?k=<app key>&state=<nonce>&...): a POST of the
    // form's email signs that account in, issues a token and redirects back to the app with it.
    static void signInPage(HttpExchange ex) throws IOException {
        Map<String, String> q = CloudServer.query(ex);
        if (!CloudServer.path(ex).equals("/1/connect") || q.get("k") == null || q.get("state") == null) {
            CloudServer.send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String form = new String(CloudServer.body(ex), StandardCharsets.UTF_8);
        if (!ex.getRequestMethod().equals("POST") || !form.startsWith("email=") || form.length() < 7) {
            CloudServer.send(ex, 200, "text/html", "<form method=post><input name=email></form>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String email = java.net.URLDecoder.decode(form.substring(6), StandardCharsets.UTF_8);
        String token = issueToken(email);
        ex.getResponseHeaders().set("Location", "db-" + q.get("k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret="
                + token + "&uid=" + uid(email) + "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8));
        CloudServer.send(ex, 302, null, new byte[0]);
    }

    /** Signs the account in: a new access token for it. */
    public static String issueToken(String email) throws IOException {
        String token = "sl." + UUID.randomUUID().toString().replace("-", "");
        Files.write(new File(tokens(), token).toPath(), email.getBytes(StandardCharsets.UTF_8));
        return token;
    }

    static String uid(String email) {
        return String.valueOf(Math.abs((long) email.hashCode()) % 1000000000L);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String token = CloudServer.bearer(ex);
        File tokenFile = token == null ? null : new File(tokens(), token);
        byte[] body = CloudServer.body(ex);
        if (tokenFile == null || !tokenFile.isFile()) {
            JsonObject e = new JsonObject();
            e.addProperty("error_summary", "invalid_access_token/");
            e.add("error", tag("invalid_access_token"));
            CloudServer.sendJson(ex, 401, e);
            return;
        }
        String email = Files.readString(tokenFile.toPath());
        String route = CloudServer.path(ex);
        String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        String argText = argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8);
        JsonElement argElement = argText.isEmpty() ? null : JsonParser.parseString(argText);
        JsonObject arg = argElement != null && argElement.isJsonObject() ? argElement.getAsJsonObject() : new JsonObject();
        switch (route) {
            case "/2/users/get_current_account": {
                CloudServer.sendJson(ex, 200, account(email));
                return;
            }
            case "/2/files/get_metadata": {
                // An empty path resolves to the store folder itself, so root metadata is returned
                // here, where Dropbox rejects get_metadata on the root.
                File f = file(arg.get("path").getAsString());
                if (!f.exists()) {
                    pathError(ex, "path", "not_found");
                    return;
                }
                CloudServer.sendJson(ex, 200, metadata(f));
                return;
            }
            case "/2/files/create_folder_v2": {
                File f = file(arg.get("path").getAsString());
                if (f.exists()) {
                    pathError(ex, "path", "conflict");
                    return;
                }
                if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs() || !f.mkdir()) {
                    pathError(ex, "path", "no_write_permission");
                    return;
                }
                CloudServer.sendJson(ex, 200, wrap(metadata(f)));
                return;
            }
            case "/2/files/list_folder":
            case "/2/files/list_folder/continue": {
                // The cursor is just the path and has_more is always false, so continue lists the
                // whole folder again. Dropbox's cursor is opaque and continue returns only the
                // changes since it. The recursive argument is ignored.
                String path = arg.has("cursor") ? arg.get("cursor").getAsString() : arg.get("path").getAsString();
                File f = file(path);
                if (!f.isDirectory()) {
                    pathError(ex, "path", f.exists() ? "not_folder" : "not_found");
                    return;
                }
                JsonObject out = new JsonObject();
                JsonArray entries = new JsonArray();
                File[] children = f.listFiles();
                if (children != null) {
                    java.util.Arrays.sort(children);
                    for (File c : children) entries.add(metadata(c));
                }
                out.add("entries", entries);
                out.addProperty("cursor", path);
                out.addProperty("has_more", false);
                CloudServer.sendJson(ex, 200, out);
                return;
            }
            case "/2/files/upload": {
                File f = file(arg.get("path").getAsString());
                JsonElement mode = arg.get("mode");
                String modeTag = mode == null ? "add" : mode.isJsonObject() ? mode.getAsJsonObject().get(".tag").getAsString() : mode.getAsString();
                // autorename is never read, and any mode other than overwrite conflicts with an
                // existing file. A Dropbox update mode with a matching rev would replace the file,
                // but here it fails.
                if (f.isDirectory() || f.exists() && !modeTag.equals("overwrite")) {
                    JsonObject e = new JsonObject();
                    e.addProperty("error_summary", "path/conflict/file/");
                    JsonObject reason = tag("conflict");
                    reason.add("conflict", tag("file"));
                    JsonObject path = tag("path");
                    path.add("reason", reason);
                    path.addProperty("upload_session_id", "0");
                    e.add("error", path);
                    CloudServer.sendJson(ex, 409, e);
                    return;
                }
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body);
                CloudServer.sendJson(ex, 200, metadata(f));
                return;
            }
            case "/2/files/download": {
                File f = file(arg.get("path").getAsString());
                if (!f.isFile()) {
                    pathError(ex, "path", f.exists() ? "not_file" : "not_found");
                    return;
                }
                ex.getResponseHeaders().set("Dropbox-API-Result", metadata(f).toString());
                CloudServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            }
            case "/2/files/delete_v2": {
                File f = file(arg.get("path").getAsString());
                if (!f.exists()) {
                    pathError(ex, "path_lookup", "not_found");
                    return;
                }
                JsonObject m = metadata(f);
                CloudServer.deleteTree(f, true);
                CloudServer.sendJson(ex, 200, wrap(m));
                return;
            }
            case "/2/files/move_v2": {
                File from = file(arg.get("from_path").getAsString());
                File to = file(arg.get("to_path").getAsString());
                if (!from.exists()) {
                    pathError(ex, "from_lookup", "not_found");
                    return;
                }
                if (to.exists()) {
                    pathError(ex, "to", "conflict");
                    return;
                }
                to.getParentFile().mkdirs();
                if (!from.renameTo(to)) {
                    pathError(ex, "to", "no_write_permission");
                    return;
                }
                CloudServer.sendJson(ex, 200, wrap(metadata(to)));
                return;
            }
            default: {
                CloudServer.send(ex, 400, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static JsonObject tag(String tag) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", tag);
        return o;
    }

    private static JsonObject wrap(JsonObject metadata) {
        JsonObject o = new JsonObject();
        o.add("metadata", metadata);
        return o;
    }

    // A 409 route error such as {"error": {".tag": "path", "path": {".tag": "not_found"}}}.
    private static void pathError(HttpExchange ex, String field, String reason) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("error_summary", field + "/" + reason + "/");
        JsonObject err = tag(field);
        JsonObject r = tag(reason);
        if (reason.equals("conflict")) r.add("conflict", tag("folder"));
        err.add(field, r);
        e.add("error", err);
        CloudServer.sendJson(ex, 409, e);
    }

    private static JsonObject metadata(File f) throws IOException {
        String path = f.getCanonicalPath().substring(store().getCanonicalPath().length()).replace(File.separatorChar, '/');
        JsonObject m = tag(f.isDirectory() ? "folder" : "file");
        m.addProperty("name", f.getName());
        m.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()) + "AAAAAAAAAAA");
        m.addProperty("path_lower", path.toLowerCase());
        m.addProperty("path_display", path);
        // File metadata here carries no content_hash, which Dropbox includes for files.
        if (f.isFile()) {
            String time = Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
            m.addProperty("client_modified", time);
            m.addProperty("server_modified", time);
            m.addProperty("rev", String.format("%09x", f.lastModified()));
            m.addProperty("size", f.length());
        }
        return m;
    }

    private static JsonObject account(String email) {
        JsonObject a = new JsonObject();
        String id = String.format("dbid:%-35s", Integer.toHexString(email.hashCode())).replace(' ', 'A');
        a.addProperty("account_id", id);
        JsonObject name = new JsonObject();
        String user = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        name.addProperty("given_name", user);
        name.addProperty("surname", "");
        name.addProperty("familiar_name", user);
        name.addProperty("display_name", user);
        name.addProperty("abbreviated_name", user.substring(0, 1).toUpperCase());
        a.add("name", name);
        a.addProperty("email", email);
        a.addProperty("email_verified", true);
        a.addProperty("disabled", false);
        a.addProperty("locale", "en");
        a.addProperty("referral_link", "https://db.tt/stand-in");
        a.addProperty("is_paired", false);
        a.add("account_type", tag("basic"));
        JsonObject root = tag("user");
        root.addProperty("root_namespace_id", "1");
        root.addProperty("home_namespace_id", "1");
        a.add("root_info", root);
        return a;
    }
}
