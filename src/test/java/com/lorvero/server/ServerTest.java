/*
 * Exercises the server's HTTP routes end to end over loopback. Before each test a NasServer is
 * started on port 8080, and after each test it is stopped. The helpers send requests through
 * HttpURLConnection and read the reply from either the normal or the error stream. Tests put files
 * straight into the NAS folder under external storage, call a route, then check the JSON reply and
 * what changed on disk. The PROPFIND check writes raw HTTP on a socket instead.
 */
package com.lorvero.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** NasServer's routes on a real socket on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private NasServer server;
    private File root;

    @Before
    public void start() throws IOException {
        server = new NasServer(8080, RuntimeEnvironment.getApplication());
        server.start();
        // Tests assume the server resolves paths against this same folder; pageInfoAndStorage
        // confirms it through rootPath.
        root = new File(Environment.getExternalStorageDirectory(), "NAS");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Status, headers and body of one request to 127.0.0.1:8080. */
    static HttpURLConnection call(String method, String path, String type, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // Asking for the status sends the request and reads the reply headers. It does not throw
        // on 4xx or 5xx, so callers can still check error codes.
        connection.getResponseCode();
        return connection;
    }

    static String text(HttpURLConnection connection) throws IOException {
        // getInputStream throws on statuses of 400 and above, so error bodies are read from the
        // error stream instead.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(text(call("GET", path, null, null)));
    }

    private static HttpURLConnection post(String path, String json) throws IOException {
        return call("POST", path, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private File write(String path, String content) throws IOException {
        File file = new File(root, path);
        // Creates missing parent folders so nested paths like "Cdir/in.txt" can be written
        // directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pageInfoAndStorage() throws Exception {
        HttpURLConnection page = call("GET", "/", null, null);
        assertEquals("text/html; charset=utf-8", page.getContentType());
        assertTrue(text(page).contains("/api/list?path="));

        JSONObject info = get("/api/info");
        assertEquals("\u65e7\u673aNAS", info.getString("name"));
        assertEquals(8080, info.getInt("port"));
        assertEquals(root.getAbsolutePath(), info.getString("rootPath"));

        // The expected 4096000 total implies 4096 bytes per block. Used is then (1000 - 250) ×
        // 4096 = 3072000, and 750 of 1000 blocks gives 75%.
        ShadowStatFs.registerStats(root, 1000, 250, 250);
        JSONObject storage = get("/api/storage");
        assertEquals(4096000L, storage.getLong("total"));
        assertEquals(3072000L, storage.getLong("used"));
        assertEquals("75%", storage.getString("percent"));
    }

    @Test
    public void listPutsFoldersFirstThenNamesIgnoringCase() throws Exception {
        write("b.txt", "bb");
        write("A.txt", "a");
        new File(root, "zdir").mkdirs();
        write("Cdir/in.txt", "");
        JSONObject list = get("/api/list?path=");
        JSONArray items = list.getJSONArray("items");
        assertEquals(4, list.getInt("total"));
        // Folders come first and the rest sort by name ignoring case, so "A.txt" comes before
        // "b.txt" and "Cdir" before "zdir".
        String[] names = {"Cdir", "zdir", "A.txt", "b.txt"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], items.getJSONObject(i).getString("name"));
        }
        JSONObject b = items.getJSONObject(3);
        assertFalse(b.getBoolean("isDir"));
        assertEquals(2, b.getLong("size"));
        // A two-byte file is shown as "2B", and its path is relative to the root with no leading
        // slash.
        assertEquals("2B", b.getString("sizeText"));
        assertEquals("b.txt", b.getString("path"));
        assertTrue(items.getJSONObject(0).getBoolean("isDir"));
        assertEquals("in.txt", get("/api/list?path=Cdir").getJSONArray("items").getJSONObject(0).getString("name"));

        // A missing folder answers 404 with a JSON body whose error field holds the message.
        HttpURLConnection missing = call("GET", "/api/list?path=nothing", null, null);
        assertEquals(404, missing.getResponseCode());
        assertEquals("\u76ee\u5f55\u4e0d\u5b58\u5728", new JSONObject(text(missing)).getString("error"));
    }

    /**
     * Arguments alternate filename and content. Each pair becomes one part named file0, file1 and
     * so on (i / 2), separated by the boundary XyZ. For example, ("a.txt", "new") gives a single
     * part file0.
     */
    private static byte[] multipart(String... namesAndContents) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"file").append(i / 2)
                    .append("\"; filename=\"").append(namesAndContents[i])
                    .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .append(namesAndContents[i + 1]).append("\r\n");
        }
        // The closing delimiter is the boundary followed by "--".
        return body.append("--XyZ--\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void uploadStoresEachFileAndReplacesOldOnes() throws Exception {
        File old = write("docs/a.txt", "old");
        HttpURLConnection upload = call("POST", "/api/upload?path=docs", "multipart/form-data; boundary=XyZ",
                multipart("a.txt", "new", "b.txt", "second"));
        assertEquals(2, new JSONObject(text(upload)).getInt("count"));
        // The upload overwrites the file that was already at docs/a.txt rather than renaming the
        // new one.
        assertEquals("new", read(old));
        assertEquals("second", read(new File(root, "docs/b.txt")));

        // A filename that climbs two levels up from docs is answered 500, and no file appears next
        // to the NAS folder.
        HttpURLConnection escape = call("POST", "/api/upload?path=docs", "multipart/form-data; boundary=XyZ",
                multipart("../../evil.txt", "x"));
        assertEquals(500, escape.getResponseCode());
        assertFalse(new File(root.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void downloadGivesBytesTypeAndName() throws Exception {
        write("docs/report.pdf", "%PDF-1");
        HttpURLConnection download = call("GET", "/api/download?path=docs/report.pdf", null, null);
        // The type comes from the .pdf extension, and the header names only the file, without its
        // folder.
        assertEquals("application/pdf", download.getContentType());
        assertEquals("attachment; filename=\"report.pdf\"", download.getHeaderField("Content-Disposition"));
        assertEquals("%PDF-1", text(download));
        assertEquals(404, call("GET", "/api/download?path=docs/none.pdf", null, null).getResponseCode());
    }

    @Test
    public void mkdirRenameAndDelete() throws Exception {
        assertTrue(new JSONObject(text(post("/api/mkdir", "{\"path\":\"x/y/z\"}"))).getBoolean("success"));
        assertTrue(new File(root, "x/y/z").isDirectory());
        // Calling mkdir on a folder that already exists still reports success.
        assertTrue(new JSONObject(text(post("/api/mkdir", "{\"path\":\"x/y\"}"))).getBoolean("success"));

        write("x/y/z/f.txt", "f");
        // Renaming a folder keeps its contents, so f.txt moves from x/y/z to x/w/z.
        assertTrue(new JSONObject(text(post("/api/rename", "{\"oldPath\":\"x/y\",\"newName\":\"w\"}"))).getBoolean("success"));
        assertTrue(new File(root, "x/w/z/f.txt").exists());
        // A new name containing "../" is refused with 400 and the folder stays where it was.
        assertEquals(400, post("/api/rename", "{\"oldPath\":\"x/w\",\"newName\":\"../../w\"}").getResponseCode());
        assertTrue(new File(root, "x/w").exists());

        assertTrue(new JSONObject(text(post("/api/delete", "{\"path\":\"x\"}"))).getBoolean("success"));
        assertFalse(new File(root, "x").exists());
        // The first delete removed x along with its subfolders, so deleting it again gives 404.
        assertEquals(404, post("/api/delete", "{\"path\":\"x\"}").getResponseCode());
    }

    @Test
    public void propfindListsItemAndChildren() throws Exception {
        write("dav/a&b.txt", "12345");
        new File(root, "dav/sub").mkdirs();
        // HttpURLConnection does not accept PROPFIND as a request method, so the request is
        // written by hand on a raw socket.
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            // Connection: close makes the server close the socket after replying, which lets
            // readAllBytes return.
            socket.getOutputStream().write("PROPFIND /dav HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(reply.startsWith("HTTP/1.1 207"));
            assertTrue(reply.contains("<D:href>/dav</D:href>"));
            assertTrue(reply.contains("<D:href>/dav/sub</D:href>"));
            // The 207 reply escapes "&" in names as "&amp;" and gives the byte length of "12345"
            // as 5.
            assertTrue(reply.contains("<D:displayname>a&amp;b.txt</D:displayname><D:getcontentlength>5<"));
        }
    }

    @Test
    public void unknownRouteIs404AndFailureIs500() throws Exception {
        HttpURLConnection unknown = call("GET", "/api/nothing", null, null);
        assertEquals(404, unknown.getResponseCode());
        assertEquals("/api/nothing", new JSONObject(text(unknown)).getString("path"));
        // A body without a path key is reported as a 500 whose error text mentions "path".
        HttpURLConnection failure = post("/api/delete", "{}");
        assertEquals(500, failure.getResponseCode());
        assertTrue(new JSONObject(text(failure)).getString("error").contains("path"));
    }

    @Test
    public void pathsStayInsideTheNasFolder() throws Exception {
        write("inside.txt", "in");
        File outside = new File(root.getParentFile(), "secret.txt");
        Files.write(outside.toPath(), "s".getBytes(StandardCharsets.UTF_8));
        // Climbing with "../.." from the root stays at the root, so the listing shows inside.txt.
        assertEquals("inside.txt", get("/api/list?path=../..").getJSONArray("items").getJSONObject(0).getString("name"));
        // Both a relative and a leading-slash climb to a file beside the root are answered 404.
        assertEquals(404, call("GET", "/api/download?path=../secret.txt", null, null).getResponseCode());
        assertEquals(404, call("GET", "/api/download?path=/../secret.txt", null, null).getResponseCode());
        // The reply is ignored; the check is that the file beside the root still exists
        // afterwards.
        post("/api/delete", "{\"path\":\"../secret.txt\"}");
        assertTrue(outside.exists());
    }
}
