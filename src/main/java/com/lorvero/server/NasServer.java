/*
 * Runs an embedded NanoHTTPD server that exposes a directory tree under a lazily provided root. It
 * offers a JSON file API, an HTML front page read from the app assets, and a one-level WebDAV
 * PROPFIND listing. serve is the single entry point: it matches the exact URI and HTTP method,
 * delegates to one handler, and turns any exception a handler throws into a 500 JSON body. Each
 * handler that takes a client path maps it through resolvePath, and the upload and rename handlers
 * also check the final location with isInsideRoot. jsonResponse and jsonError build the replies.
 */
package com.lorvero.server;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FileAlreadyExistsException;
import kotlin.io.FileSystemException;
import kotlin.io.FilesKt;
import kotlin.io.NoSuchFileException;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NAS HTTP服务器
 * 提供文件管理API，WebDAV协议支持
 */
public final class NasServer extends NanoHTTPD {
    private static final String TAG = "NasServer";
    public static final Companion Companion = new Companion();

    private final Context context;
    /**
     * Computed by RootDirProvider on first access and then reused. Every path resolution,
     * canonical check, relative path and storage query reads the root through getRootDir.
     */
    private final Lazy<File> rootDirLazy;
    /**
     * Shared by all listFiles calls for the modified field and uses the device's default locale,
     * so its pattern output is not fixed to one locale.
     */
    private final SimpleDateFormat dateFormat;

    private final File getRootDir() {
        return rootDirLazy.getValue();
    }

    /**
     * Calling getRootDir here forces the lazy root to be evaluated at construction. The root is
     * created up front so that later handlers find the directory in place; the mkdirs result is
     * not checked.
     */
    public NasServer(int port, Context context) {
        super(port);
        this.context = context;
        this.rootDirLazy = LazyKt.lazy(RootDirProvider.INSTANCE);
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if (!getRootDir().exists()) {
            getRootDir().mkdirs();
        }
    }

    /**
     * Dispatches on exact URI plus method, so "/api/list" with POST or "/api/list/" with GET does
     * not reach listFiles.
     */
    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        String uri = session.getUri();
        fi.iki.elonen.NanoHTTPD.Method method = session.getMethod();

        try {
            fi.iki.elonen.NanoHTTPD.Response response;
            if ("/".equals(uri) && method == fi.iki.elonen.NanoHTTPD.Method.GET) {
                response = serveIndex();
            } else {
                // Defaults to the root when the query has no path value. For example, "/api/list"
                // lists the root, while "/api/download" with no path resolves to the root
                // directory and returns 404.
                String path = "";
                if ("/api/list".equals(uri) && method == fi.iki.elonen.NanoHTTPD.Method.GET) {
                    List<String> paths = session.getParameters().get("path");
                    if (paths != null) {
                        String first = CollectionsKt.firstOrNull(paths);
                        if (first != null) {
                            path = first;
                        }
                    }
                    response = listFiles(path);
                } else if ("/api/upload".equals(uri) && method == fi.iki.elonen.NanoHTTPD.Method.POST) {
                    response = uploadFile(session);
                } else if ("/api/download".equals(uri) && method == fi.iki.elonen.NanoHTTPD.Method.GET) {
                    List<String> paths = session.getParameters().get("path");
                    if (paths != null) {
                        String first = CollectionsKt.firstOrNull(paths);
                        if (first != null) {
                            path = first;
                        }
                    }
                    response = downloadFile(path);
                } else if ("/api/delete".equals(uri) && method == fi.iki.elonen.NanoHTTPD.Method.POST) {
                    response = deleteFile(session);
                } else if ("/api/mkdir".equals(uri) && method == fi.iki.elonen.NanoHTTPD.Method.POST) {
                    response = mkdir(session);
                } else if ("/api/rename".equals(uri) && method == fi.iki.elonen.NanoHTTPD.Method.POST) {
                    response = rename(session);
                } else if ("/api/storage".equals(uri) && method == fi.iki.elonen.NanoHTTPD.Method.GET) {
                    response = storageInfo();
                } else if ("/api/info".equals(uri) && method == fi.iki.elonen.NanoHTTPD.Method.GET) {
                    response = serverInfo();
                } else if (method == fi.iki.elonen.NanoHTTPD.Method.PROPFIND) {
                    response = webdavPropfind(session);
                } else {
                    // Echoes the requested uri inside the JSON text as it was received.
                    response = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND, "application/json",
                            "{\"error\":\"Not found\",\"path\":\"" + uri + "\"}");
                }
            }
            return response;
        } catch (Exception e) {
            fi.iki.elonen.NanoHTTPD.Response.Status status = fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR;
            String message = e.getMessage();
            // Double quotes in the message are backslash-escaped so the hand-built JSON stays
            // parseable. A null message becomes the text null, giving {"error":"null"}.
            return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, "application/json",
                    "{\"error\":\"" + (message != null ? message.replace("\"", "\\\"") : null) + "\"}");
        }
    }

    /**
     * Reads the whole index.html asset into a string in 8192-char chunks and returns it as UTF-8
     * HTML.
     */
    private final fi.iki.elonen.NanoHTTPD.Response serveIndex() throws IOException {
        InputStream inputStream = context.getAssets().open("index.html");
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
        BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
        String content;
        try {
            StringWriter stringWriter = new StringWriter();
            char[] buffer = new char[8192];
            for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                stringWriter.write(buffer, 0, read);
            }
            content = stringWriter.toString();
        } catch (Throwable e) {
            try {
                // On failure the reader is closed with the original exception as context and the
                // exception is rethrown. On success it is closed once below.
                throw e;
            } finally {
                CloseableKt.closeFinally(reader, e);
            }
        }

        CloseableKt.closeFinally(reader, null);
        return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", content);
    }

    private final fi.iki.elonen.NanoHTTPD.Response listFiles(String path) throws JSONException {
        File file = resolvePath(path);
        if (!(file.exists() && file.isDirectory())) {
            return jsonError("目录不存在", 404);
        }

        // listFiles yields null when the directory cannot be read, and this is reported as an
        // empty listing with success true.
        File[] listFiles = file.listFiles();
        List<File> list;
        if (listFiles != null) {
            DirectoriesFirstComparator directoriesFirst = new DirectoriesFirstComparator();
            ThenByNameComparator comparator = new ThenByNameComparator(directoriesFirst);
            if (listFiles.length != 0) {
                // Sorts a copy using the comparator chain built above; a single entry is left
                // unsorted because it needs no ordering.
                listFiles = Arrays.copyOf(listFiles, listFiles.length);
                if (listFiles.length > 1) {
                    Arrays.sort(listFiles, comparator);
                }
            }
            list = Arrays.asList(listFiles);
        } else {
            list = CollectionsKt.emptyList();
        }
        ArrayList<JSONObject> items = new ArrayList<>(list.size());
        for (File child : list) {
            JSONObject item = new JSONObject();

            item.put("name", child.getName());
            item.put("isDir", child.isDirectory());
            // Directories report size 0, while sizeText is formatted from length() for every
            // entry.
            item.put("size", child.isFile() ? child.length() : 0L);
            item.put("sizeText", formatSize(child.length()));
            // NanoHTTPD serves each connection on its own thread; SimpleDateFormat is not thread-safe.
            synchronized (dateFormat) {
                item.put("modified", dateFormat.format(new Date(child.lastModified())));
            }

            // Relative to the root as a URI path, e.g. child root/docs/a.txt gives "docs/a.txt";
            // an existing directory's URI ends in "/", so root/docs gives "docs/".
            item.put("path", getRelativePath(child));
            items.add(item);
        }

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("path", path);
        result.put("items", new JSONArray(items));
        result.put("total", list.size());

        return jsonResponse(result);
    }

    /**
     * Saves every multipart field whose name starts with "file" into the folder named by the path
     * parameter, replacing existing files, and lists the saved names.
     */
    private final fi.iki.elonen.NanoHTTPD.Response uploadFile(fi.iki.elonen.NanoHTTPD.IHTTPSession session) throws fi.iki.elonen.NanoHTTPD.ResponseException, IOException, JSONException {
        ArrayList<String> uploaded = new ArrayList<>();
        HashMap<String, String> files = new HashMap<>();
        // NanoHTTPD writes each uploaded part to a temporary file and maps field name to temp
        // path. Body form fields, including the path and the original file names, are read only
        // after this call.
        session.parseBody(files);

        List<String> paths = session.getParameters().get("path");
        String folderPath = paths != null ? CollectionsKt.firstOrNull(paths) : null;
        if (folderPath == null) {
            folderPath = "";
        }

        File folder = resolvePath(folderPath);
        if (!folder.exists()) {
            // The target folder is created even when the request carries no files.
            folder.mkdirs();
        }

        for (Map.Entry<String, String> entry : files.entrySet()) {
            String field = entry.getKey();
            String tempPath = entry.getValue();

            if (field.startsWith("file")) {
                File tempFile = new File(tempPath);
                // NanoHTTPD stores the client's original file name under the field name; when it
                // is absent, the temporary file's own name is used instead.
                List<String> nameValues = session.getParameters().get(field);
                String fileName = nameValues != null ? CollectionsKt.firstOrNull(nameValues) : null;
                if (fileName == null) {
                    fileName = tempFile.getName();
                }

                File target = new File(folder, fileName);
                // Checked on canonical paths, so a name such as "../x" that leaves the root aborts
                // the whole request with an IOException, which serve turns into a 500. Files
                // already copied in this loop stay in place.
                if (!isInsideRoot(target)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                // copy the temporary upload over any existing target, then remove the temporary file
                if (!tempFile.exists()) {
                    throw new NoSuchFileException(tempFile, null, "The source file doesn't exist.");
                }
                if (target.exists() && !target.delete()) {
                    throw new FileAlreadyExistsException(tempFile, target, "Tried to overwrite the destination, but failed to delete it.");
                }
                // A temporary path that is a directory is recreated as an empty directory instead
                // of copied.
                if (!tempFile.isDirectory()) {
                    File parentFile = target.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    FileInputStream input = new FileInputStream(tempFile);
                    try {
                        FileOutputStream output = new FileOutputStream(target);
                        try {
                            byte[] buffer = new byte[8192];
                            for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                                output.write(buffer, 0, read);
                            }
                        } catch (Throwable e) {
                            try {
                                throw e;
                            } finally {
                                CloseableKt.closeFinally(output, e);
                            }
                        }
                        output.close();
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CloseableKt.closeFinally(input, e);
                        }
                    }
                    input.close();
                } else if (!target.mkdirs()) {
                    throw new FileSystemException(tempFile, target, "Failed to create target directory.");
                }
                // Reached only after a complete copy. If copying throws, the temporary file is
                // left behind and the name is not reported.
                tempFile.delete();
                uploaded.add(fileName);
            }
        }

        JSONObject json = new JSONObject();
        json.put("success", true);
        json.put("uploaded", new JSONArray(uploaded));
        json.put("count", uploaded.size());

        return jsonResponse(json);
    }

    private final fi.iki.elonen.NanoHTTPD.Response downloadFile(String path) throws FileNotFoundException, JSONException {
        File file = resolvePath(path);
        if (!file.exists() || !file.isFile()) {
            return jsonError("文件不存在", 404);
        }

        // The stream is not closed here; it is handed to the response, which reads exactly
        // file.length() bytes from it while sending.
        FileInputStream fileInputStream = new FileInputStream(file);
        fi.iki.elonen.NanoHTTPD.Response response = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.OK, getMimeType(file), fileInputStream, file.length());
        // The raw file name goes into the quoted filename so browsers save under the same name.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");

        return response;
    }

    /**
     * Deletes the file or directory named by the "path" field of a JSON body. success is false
     * when any part could not be removed.
     */
    private final fi.iki.elonen.NanoHTTPD.Response deleteFile(fi.iki.elonen.NanoHTTPD.IHTTPSession session) throws fi.iki.elonen.NanoHTTPD.ResponseException, IOException, JSONException {
        HashMap<String, String> body = new HashMap<>();
        session.parseBody(body);

        // For a non-multipart POST, NanoHTTPD keeps the raw body under "postData". An empty body
        // becomes "{}", and getString then throws for the missing key, which serve returns as a
        // 500.
        String path = new JSONObject(body.get("postData") != null ? body.get("postData") : "{}").getString("path");

        File file = resolvePath(path);
        if (!file.exists()) {
            return jsonError("文件不存在", 404);
        }

        boolean deleteRecursively;
        if (file.isDirectory()) {
            // Bottom-up order visits children before their parent, so each directory is already
            // empty when its own delete runs.
            Iterator<File> walk = FilesKt.walkBottomUp(file).iterator();

            // true only if every walked entry ended up deleted or missing
            boolean acceptAll = true;
            while (walk.hasNext()) {
                File it = walk.next();
                // Counts an entry as done if it was deleted or had already vanished. For example,
                // deleting a/x.txt, then a/, with x.txt undeletable leaves a/ too, and success
                // becomes false.
                boolean deleted = it.delete() || !it.exists();
                acceptAll = acceptAll && deleted;
            }
            deleteRecursively = acceptAll;
        } else {
            deleteRecursively = file.delete();
        }

        JSONObject json = new JSONObject();
        json.put("success", deleteRecursively);
        json.put("path", path);

        return jsonResponse(json);
    }

    private final fi.iki.elonen.NanoHTTPD.Response mkdir(fi.iki.elonen.NanoHTTPD.IHTTPSession session) throws fi.iki.elonen.NanoHTTPD.ResponseException, IOException, JSONException {
        HashMap<String, String> body = new HashMap<>();
        session.parseBody(body);

        String path = new JSONObject(body.get("postData") != null ? body.get("postData") : "{}").getString("path");

        File file = resolvePath(path);
        boolean mkdirs = file.mkdirs();

        JSONObject json = new JSONObject();
        // Reports success when the path exists after the call, so an existing directory, or an
        // existing regular file at that path, also yields true.
        json.put("success", mkdirs || file.exists());
        json.put("path", path);

        return jsonResponse(json);
    }

    private final fi.iki.elonen.NanoHTTPD.Response rename(fi.iki.elonen.NanoHTTPD.IHTTPSession session) throws fi.iki.elonen.NanoHTTPD.ResponseException, IOException, JSONException {
        HashMap<String, String> body = new HashMap<>();
        session.parseBody(body);

        JSONObject request = new JSONObject(body.get("postData") != null ? body.get("postData") : "{}");
        String oldPath = request.getString("oldPath");
        String newName = request.getString("newName");

        File file = resolvePath(oldPath);
        // The new name is placed in the same parent as the old path, so a rename cannot move an
        // entry between folders unless newName contains separators.
        File target = new File(file.getParentFile(), newName);
        // Canonical check rejects names that climb out of the root, e.g. newName "../../x" yields
        // a 400 before anything is renamed.
        if (!isInsideRoot(target)) {
            return jsonError("无效的文件名", 400);
        }
        // renameTo reports failure as false, for instance when the target already exists on some
        // file systems or the source is missing.
        boolean renameTo = file.renameTo(target);

        JSONObject json = new JSONObject();
        json.put("success", renameTo);
        json.put("oldPath", oldPath);
        json.put("newName", newName);

        return jsonResponse(json);
    }

    /**
     * Answers PROPFIND with one entry for the requested resource plus its direct children; no
     * Depth header is read. A missing resource still yields an empty 207 multistatus.
     */
    private final fi.iki.elonen.NanoHTTPD.Response webdavPropfind(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        String childPath;
        String uri = session.getUri();

        // Only one leading slash is removed here; resolvePath strips any further ones.
        String path = uri.startsWith("/")
                ? uri.substring("/".length())
                : uri;

        File file = resolvePath(path);
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");

        if (file.exists()) {
            appendPropfindEntry(xml, file, path);
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File child : listFiles) {
                        // At the root the child path is just the name, avoiding a leading "/" that
                        // would otherwise give "/name" before the href is built.
                        if (path.length() == 0) {
                            childPath = child.getName();
                        } else {
                            childPath = path + "/" + child.getName();
                        }

                        appendPropfindEntry(xml, child, childPath);
                    }
                }
            }
        }

        xml.append("</D:multistatus>");

        return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.MULTI_STATUS,
                "application/xml; charset=utf-8", xml.toString());
    }

    private final void appendPropfindEntry(StringBuilder builder, File file, String path) {
        String trimmed = StringsKt.trimStart(path, '/');
        // escape markup characters so names cannot break the XML document
        String href = ("/" + trimmed).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // & is replaced before < and > so that the &lt; and &gt; produced afterwards are not
        // escaped a second time.
        String displayName = file.getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

        builder.append("<D:response><D:href>" + href + "</D:href><D:propstat><D:prop>");
        builder.append("<D:displayname>" + displayName + "</D:displayname>");

        // Directories report length 0 and are marked with D:collection below, which is how WebDAV
        // clients tell folders from files.
        long length = file.isDirectory() ? 0L : file.length();

        builder.append("<D:getcontentlength>" + length + "</D:getcontentlength>");

        builder.append("<D:resourcetype>" + (file.isDirectory() ? "<D:collection/>" : "") + "</D:resourcetype>");
        // A new formatter per entry, fixed to Locale.US so the day and month names are English, as
        // HTTP dates expect.
        builder.append("<D:getlastmodified>" + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).format(new Date(file.lastModified())) + "</D:getlastmodified>");
        builder.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    private final fi.iki.elonen.NanoHTTPD.Response serverInfo() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("success", true);
        json.put("name", "旧机NAS");
        json.put("version", "1.0.0");
        // getListeningPort reports the port the socket is actually bound to, which is useful when
        // the server was started on port 0.
        json.put("port", getListeningPort());
        json.put("rootPath", getRootDir().getAbsolutePath());
        json.put("device", Build.MODEL);
        json.put("android", Build.VERSION.RELEASE);

        return jsonResponse(json);
    }

    /**
     * Reports the totals of the file system holding the root. Used space is total minus free, so
     * it includes space taken by other data on the same volume.
     */
    private final fi.iki.elonen.NanoHTTPD.Response storageInfo() throws JSONException {
        StatFs statFs = new StatFs(getRootDir().getPath());
        long totalBytes = statFs.getTotalBytes();
        long freeBytes = statFs.getFreeBytes();
        long usedBytes = totalBytes - freeBytes;

        JSONObject json = new JSONObject();
        json.put("success", true);
        json.put("total", totalBytes);
        json.put("used", usedBytes);
        json.put("free", freeBytes);
        json.put("totalText", formatSize(totalBytes));
        json.put("usedText", formatSize(usedBytes));
        json.put("freeText", formatSize(freeBytes));
        // Integer percentage rounded down, e.g. total 1000 and free 250 give used 750 and "75%". A
        // zero total gives "0%" without dividing.
        json.put("percent", totalBytes > 0 ? (usedBytes * 100) / totalBytes + "%" : "0%");

        return jsonResponse(json);
    }

    private final fi.iki.elonen.NanoHTTPD.Response jsonResponse(JSONObject json) {
        return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", json.toString());
    }

    private final fi.iki.elonen.NanoHTTPD.Response jsonError(String message, int status) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("success", false);
        json.put("error", message);
        // Only 400 and 404 map to their own statuses; any other code, such as 403, is sent as 500
        // INTERNAL_ERROR.
        return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(
                status != 400 ? status != 404 ? fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR : fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND : fi.iki.elonen.NanoHTTPD.Response.Status.BAD_REQUEST,
                "application/json; charset=utf-8", json.toString());
    }

    private final File resolvePath(String path) {
        // Removes every ".." and then leading slashes before resolving under the root. For
        // example, "/docs/../a.txt" becomes "docs//a.txt", which File treats as docs/a.txt, and
        // "...." becomes the empty string, which is the root.
        return new File(getRootDir(), StringsKt.trimStart(path.replace("..", ""), '/'));
    }

    /**
     * Canonical paths resolve symlinks and "." segments before comparing. The separator is
     * appended so that a sibling such as /data/root2 does not count as inside /data/root.
     */
    private boolean isInsideRoot(File file) throws IOException {
        String root = getRootDir().getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(root) || target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
    }

    private final String getRelativePath(File file) {
        return getRootDir().toURI().relativize(file.toURI()).getPath();
    }

    private final String getMimeType(File file) {
        String name = file.getName();
        // Takes the text after the last dot in lower case, so "Photo.JPG" gives "jpg" and
        // image/jpeg. A name without a dot gives an empty extension and falls through to
        // application/octet-stream.
        String extension = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html":
            case "htm":
                return "text/html";
            case "css":
                return "text/css";
            case "js":
                return "application/javascript";
            case "json":
                return "application/json";
            case "xml":
                return "application/xml";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "svg":
                return "image/svg+xml";
            case "webp":
                return "image/webp";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "mp4":
                return "video/mp4";
            case "pdf":
                return "application/pdf";
            case "doc":
            case "docx":
                return "application/msword";
            case "xls":
            case "xlsx":
                return "application/vnd.ms-excel";
            case "ppt":
            case "pptx":
                return "application/vnd.ms-powerpoint";
            case "zip":
                return "application/zip";
            case "rar":
                return "application/x-rar-compressed";
            case "7z":
                return "application/x-7z-compressed";
            case "txt":
            case "md":
                return "text/plain";
            case "apk":
                return "application/vnd.android.package-archive";
            case "avi":
                return "video/x-msvideo";
            case "mkv":
                return "video/x-matroska";
            case "flac":
                return "audio/flac";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Uses 1024-based units; KB is rounded down, e.g. 1536 gives "1KB", while MB and GB keep one
     * decimal, e.g. 1572864 gives "1.5MB". The decimal separator follows the default locale.
     */
    private final String formatSize(long bytes) {
        return bytes < 1024 ? bytes + "B"
                : bytes < 1048576 ? (bytes / 1024) + "KB"
                : bytes < 1073741824 ? String.format(Locale.getDefault(), "%.1fMB", bytes / 1024.0 / 1024)
                : String.format(Locale.getDefault(), "%.1fGB", bytes / 1024.0 / 1024 / 1024);
    }

    /**
     * Holds no members; its private constructor leaves the static Companion field as the only
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
