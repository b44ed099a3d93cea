// Stand-in for the Dropbox API servers, which can't be reached here: a small HTTP server on
// 127.0.0.1 (port chosen at start) that serves the v2 routes the app calls (current account, token
// revoke, list folder and continue, upload, download) in the request and response shapes of the
// Dropbox Java SDK. Uploaded files are kept in memory; nothing is listed that was not uploaded.
// The app is pointed at it with the system property app.dropbox.DbxClientHolder.BASE_URL set to
// the URL start() returns. signIn() stands in for Dropbox's sign-in page.
package app.dropbox.server;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class LocalDropboxServer {

    public static final String ACCOUNT_ID = "dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    public static final String UID = "1";
    /** Entries per list_folder page; more are fetched with list_folder/continue. */
    public static int pageSize = 100;

    public final String email;
    public final String displayName;
    /** Uploaded files by lower-case path. */
    public final Map<String, StoredFile> files = new TreeMap<>();
    /** Tokens handed out by signIn and not revoked. */
    public final Set<String> tokens = new HashSet<>();
    public HttpServer server;
    public int revision = 0;

    public static class StoredFile {
        public String path;
        public String rev;
        public byte[] data;
    }

    public LocalDropboxServer(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    /** Starts on a free port and returns the base URL, e.g. "http://127.0.0.1:40123". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What a finished sign-in on Dropbox's page does: a new token that this server accepts, handed
     * to the app through the result the SDK reads with Auth.getOAuth2Token().
     */
    public synchronized String signIn() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        AuthActivity.result = new Intent()
                .putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token)
                .putExtra(AuthActivity.EXTRA_UID, UID);
        return token;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
            if (!tokens.contains(token)) {
                sendError(exchange, 401, new JSONObject().put(".tag", "invalid_access_token"));
                return;
            }
            String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            switch (exchange.getRequestURI().getPath()) {
                case "/2/users/get_current_account":
                    send(exchange, 200, "application/json", account().toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/2/auth/token/revoke":
                    tokens.remove(token);
                    send(exchange, 200, "application/json", "null".getBytes(StandardCharsets.UTF_8));
                    break;
                case "/2/files/list_folder": {
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    listFolder(exchange, request.getString("path"), request.optBoolean("recursive"), 0);
                    break;
                }
                case "/2/files/list_folder/continue": {
                    // The cursor is "<offset>:<recursive>:<path>".
                    String[] cursor = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("cursor").split(":", 3);
                    listFolder(exchange, cursor[2], Boolean.parseBoolean(cursor[1]), Integer.parseInt(cursor[0]));
                    break;
                }
                case "/2/files/upload":
                    // Any mode or autorename in Dropbox-API-Arg is ignored, and an upload always
                    // replaces the file at its path. Dropbox's default add mode does not overwrite
                    // a file with different content.
                    send(exchange, 200, "application/json", metadata(store(new JSONObject(arg).getString("path"), body))
                            .toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/2/files/download": {
                    StoredFile file = files.get(new JSONObject(arg).getString("path").toLowerCase(Locale.ROOT));
                    if (file == null) {
                        sendNotFound(exchange);
                        return;
                    }
                    exchange.getResponseHeaders().add("Dropbox-API-Result", ascii(metadata(file).toString()));
                    send(exchange, 200, "application/octet-stream", file.data);
                    break;
                }
                default:
                    send(exchange, 404, "text/plain", "Unknown route".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Every write replaces what is stored at the path. */
    public synchronized StoredFile store(String path, byte[] data) {
        StoredFile file = new StoredFile();
        file.path = path;
        file.rev = String.format(Locale.ROOT, "%09x", ++revision);
        file.data = data;
        files.put(path.toLowerCase(Locale.ROOT), file);
        return file;
    }

    /** Folders are those that uploaded paths pass through. */
    public void listFolder(HttpExchange exchange, String path, boolean recursive, int offset) throws Exception {
        String prefix = path.toLowerCase(Locale.ROOT) + "/";
        TreeMap<String, JSONObject> entries = new TreeMap<>();
        for (StoredFile file : files.values()) {
            if (!file.path.toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
            String[] names = file.path.substring(prefix.length()).split("/");
            int depth = recursive ? names.length : 1;
            String display = file.path.substring(0, prefix.length() - 1);
            for (int i = 0; i < depth; i++) {
                display += "/" + names[i];
                if (i == names.length - 1) {
                    entries.put(display.toLowerCase(Locale.ROOT), metadata(file));
                } else {
                    entries.put(display.toLowerCase(Locale.ROOT), new JSONObject().put(".tag", "folder")
                            .put("name", names[i]).put("id", "id:" + display.toLowerCase(Locale.ROOT))
                            .put("path_display", display));
                }
            }
        }
        // An account with no uploads, listed at the root path "", gives path/not_found in this
        // stub, whereas Dropbox answers with an empty entries list.
        if (entries.isEmpty()) {
            sendNotFound(exchange);
            return;
        }
        List<JSONObject> all = new java.util.ArrayList<>(entries.values());
        int end = Math.min(offset + pageSize, all.size());
        JSONObject result = new JSONObject()
                .put("entries", new JSONArray(all.subList(Math.min(offset, end), end)))
                .put("cursor", end + ":" + recursive + ":" + path)
                .put("has_more", end < all.size());
        send(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    public JSONObject account() throws Exception {
        return new JSONObject()
                .put("account_id", ACCOUNT_ID)
                .put("name", new JSONObject().put("given_name", displayName).put("surname", "")
                        .put("familiar_name", displayName).put("display_name", displayName)
                        .put("abbreviated_name", displayName.substring(0, 1)))
                .put("email", email)
                .put("email_verified", true)
                .put("disabled", false)
                .put("locale", "en")
                .put("referral_link", "https://www.dropbox.com/referrals/local")
                .put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user")
                        .put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    public JSONObject metadata(StoredFile file) throws Exception {
        // Both times are the moment of this call, so they change from one response to the next,
        // unlike Dropbox, which keeps the times set at upload.
        String time = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        return new JSONObject().put(".tag", "file")
                .put("name", file.path.substring(file.path.lastIndexOf('/') + 1))
                .put("id", "id:" + file.path.toLowerCase(Locale.ROOT))
                .put("client_modified", time)
                .put("server_modified", time)
                .put("rev", file.rev)
                .put("size", file.data.length)
                .put("path_display", file.path);
    }

    public void sendNotFound(HttpExchange exchange) throws Exception {
        sendError(exchange, 409, new JSONObject().put(".tag", "path")
                .put("path", new JSONObject().put(".tag", "not_found")));
    }

    public void sendError(HttpExchange exchange, int status, JSONObject error) throws Exception {
        JSONObject body = new JSONObject().put("error", error);
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** HTTP header values are ASCII: other characters go as JSON escapes. */
    public static String ascii(String json) {
        StringBuilder b = new StringBuilder();
        for (char c : json.toCharArray()) {
            b.append(c < 0x80 ? String.valueOf(c) : String.format(Locale.ROOT, "\\u%04x", (int) c));
        }
        return b.toString();
    }
}
