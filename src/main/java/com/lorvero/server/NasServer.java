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
import kotlin.jvm.internal.Intrinsics;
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
    private final Lazy<File> rootDirLazy;
    private final SimpleDateFormat dateFormat;

    private final File getRootDir() {
        return rootDirLazy.getValue();
    }

    public NasServer(int port, Context context) {
        super(port);
        this.context = context;
        this.rootDirLazy = LazyKt.lazy(RootDirProvider.INSTANCE);
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if (!getRootDir().exists()) {
            getRootDir().mkdirs();
        }
    }

    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        String uri = session.getUri();
        fi.iki.elonen.NanoHTTPD.Method method = session.getMethod();

        try {
            fi.iki.elonen.NanoHTTPD.Response response;
            if (Intrinsics.areEqual(uri, "/") && method == fi.iki.elonen.NanoHTTPD.Method.GET) {
                response = serveIndex();
            } else {
                boolean isList = Intrinsics.areEqual(uri, "/api/list");
                String path = "";
                if (isList && method == fi.iki.elonen.NanoHTTPD.Method.GET) {
                    List<String> paths = session.getParameters().get("path");
                    if (paths != null) {
                        String first = (String) CollectionsKt.firstOrNull(paths);
                        if (first != null) {
                            path = first;
                        }
                    }
                    response = listFiles(path);
                } else if (Intrinsics.areEqual(uri, "/api/upload") && method == fi.iki.elonen.NanoHTTPD.Method.POST) {
                    response = uploadFile(session);
                } else if (Intrinsics.areEqual(uri, "/api/download") && method == fi.iki.elonen.NanoHTTPD.Method.GET) {
                    List<String> paths = session.getParameters().get("path");
                    if (paths != null) {
                        String first = (String) CollectionsKt.firstOrNull(paths);
                        if (first != null) {
                            path = first;
                        }
                    }
                    response = downloadFile(path);
                } else if (Intrinsics.areEqual(uri, "/api/delete") && method == fi.iki.elonen.NanoHTTPD.Method.POST) {
                    response = deleteFile(session);
                } else if (Intrinsics.areEqual(uri, "/api/mkdir") && method == fi.iki.elonen.NanoHTTPD.Method.POST) {
                    response = mkdir(session);
                } else if (Intrinsics.areEqual(uri, "/api/rename") && method == fi.iki.elonen.NanoHTTPD.Method.POST) {
                    response = rename(session);
                } else if (Intrinsics.areEqual(uri, "/api/storage") && method == fi.iki.elonen.NanoHTTPD.Method.GET) {
                    response = storageInfo();
                } else if (Intrinsics.areEqual(uri, "/api/info") && method == fi.iki.elonen.NanoHTTPD.Method.GET) {
                    response = serverInfo();
                } else if (method == fi.iki.elonen.NanoHTTPD.Method.PROPFIND) {
                    response = webdavPropfind(session);
                } else {
                    response = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND, "application/json",
                            "{\"error\":\"Not found\",\"path\":\"" + uri + "\"}");
                }
            }
            return response;
        } catch (Exception e) {
            fi.iki.elonen.NanoHTTPD.Response.Status status = fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR;
            String message = e.getMessage();
            return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, "application/json",
                    "{\"error\":\"" + (message != null ? message.replace("\"", "\\\"") : null) + "\"}");
        }
    }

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

        File[] listFiles = file.listFiles();
        List list;
        if (listFiles != null) {
            DirectoriesFirstComparator directoriesFirst = new DirectoriesFirstComparator();
            ThenByNameComparator comparator = new ThenByNameComparator(directoriesFirst);
            if (listFiles.length != 0) {
                listFiles = Arrays.copyOf(listFiles, listFiles.length);
                if (listFiles.length > 1) {
                    Arrays.sort(listFiles, comparator);
                }
            }
            list = Arrays.asList(listFiles);
        } else {
            list = CollectionsKt.emptyList();
        }
        int size = list.size();

        ArrayList arrayList = new ArrayList(list.size());
        for (File file1 : (List<File>) list) {
            JSONObject item = new JSONObject();

            item.put("name", file1.getName());
            item.put("isDir", file1.isDirectory());
            item.put("size", file1.isFile() ? file1.length() : 0L);
            item.put("sizeText", formatSize(file1.length()));
            // NanoHTTPD serves each connection on its own thread; SimpleDateFormat is not thread-safe.
            synchronized (dateFormat) {
                item.put("modified", dateFormat.format(new Date(file1.lastModified())));
            }

            item.put("path", getRelativePath(file1));
            arrayList.add(item);
        }

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("path", path);
        result.put("items", new JSONArray(arrayList));
        result.put("total", size);

        return jsonResponse(result);
    }

    private final fi.iki.elonen.NanoHTTPD.Response uploadFile(fi.iki.elonen.NanoHTTPD.IHTTPSession session) throws fi.iki.elonen.NanoHTTPD.ResponseException, IOException, JSONException {
        ArrayList arrayList = new ArrayList();
        HashMap<String, String> hashMap1 = new HashMap<>();
        session.parseBody(hashMap1);

        List<String> paths = session.getParameters().get("path");
        String string = paths != null ? (String) CollectionsKt.firstOrNull(paths) : null;
        if (string == null) {
            string = "";
        }

        File file = resolvePath(string);
        if (!file.exists()) {
            file.mkdirs();
        }

        for (Map.Entry<String, String> entry : hashMap1.entrySet()) {
            String str = entry.getKey();
            String str2 = entry.getValue();

            if (str.startsWith("file")) {
                File file2 = new File(str2);
                List<String> nameValues = session.getParameters().get(str);
                String string2 = nameValues != null ? (String) CollectionsKt.firstOrNull(nameValues) : null;
                if (string2 == null) {
                    string2 = file2.getName();
                }

                File file3 = new File(file, string2);
                if (!isInsideRoot(file3)) {
                    throw new IOException("Invalid file name: " + string2);
                }
                // copy the temporary upload over any existing target, then remove the temporary file
                if (!file2.exists()) {
                    throw new NoSuchFileException(file2, null, "The source file doesn't exist.");
                }
                if (file3.exists() && !file3.delete()) {
                    throw new FileAlreadyExistsException(file2, file3, "Tried to overwrite the destination, but failed to delete it.");
                }
                if (!file2.isDirectory()) {
                    File parentFile = file3.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    FileInputStream input = new FileInputStream(file2);
                    try {
                        FileOutputStream output = new FileOutputStream(file3);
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
                } else if (!file3.mkdirs()) {
                    throw new FileSystemException(file2, file3, "Failed to create target directory.");
                }
                file2.delete();
                arrayList.add(string2);
            }
        }

        JSONObject json = new JSONObject();
        json.put("success", true);
        json.put("uploaded", new JSONArray(arrayList));
        json.put("count", arrayList.size());

        return jsonResponse(json);
    }

    private final fi.iki.elonen.NanoHTTPD.Response downloadFile(String path) throws FileNotFoundException, JSONException {
        File file = resolvePath(path);
        if (!file.exists() || !file.isFile()) {
            return jsonError("文件不存在", 404);
        }

        FileInputStream fileInputStream = new FileInputStream(file);
        fi.iki.elonen.NanoHTTPD.Response response = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.OK, getMimeType(file), fileInputStream, file.length());
        response.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");

        return response;
    }

    private final fi.iki.elonen.NanoHTTPD.Response deleteFile(fi.iki.elonen.NanoHTTPD.IHTTPSession session) throws fi.iki.elonen.NanoHTTPD.ResponseException, IOException, JSONException {
        HashMap<String, String> hashMap = new HashMap<>();
        session.parseBody(hashMap);

        String path = new JSONObject(hashMap.get("postData") != null ? hashMap.get("postData") : "{}").getString("path");

        File file = resolvePath(path);
        if (!file.exists()) {
            return jsonError("文件不存在", 404);
        }

        boolean deleteRecursively;
        if (file.isDirectory()) {
            Iterator<File> walk = FilesKt.walkBottomUp(file).iterator();

            // true only if every walked entry ended up deleted or missing
            boolean acceptAll = true;
            while (walk.hasNext()) {
                File it = (File) walk.next();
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
        HashMap<String, String> hashMap = new HashMap<>();
        session.parseBody(hashMap);

        String path = new JSONObject(hashMap.get("postData") != null ? hashMap.get("postData") : "{}").getString("path");

        File file = resolvePath(path);
        boolean mkdirs = file.mkdirs();

        JSONObject json = new JSONObject();
        json.put("success", mkdirs || file.exists());
        json.put("path", path);

        return jsonResponse(json);
    }

    private final fi.iki.elonen.NanoHTTPD.Response rename(fi.iki.elonen.NanoHTTPD.IHTTPSession session) throws fi.iki.elonen.NanoHTTPD.ResponseException, IOException, JSONException {
        HashMap<String, String> hashMap = new HashMap<>();
        session.parseBody(hashMap);

        JSONObject request = new JSONObject(hashMap.get("postData") != null ? hashMap.get("postData") : "{}");
        String oldPath = request.getString("oldPath");
        String newName = request.getString("newName");

        File file = resolvePath(oldPath);
        File file2 = new File(file.getParentFile(), newName);
        if (!isInsideRoot(file2)) {
            return jsonError("无效的文件名", 400);
        }
        boolean renameTo = file.renameTo(file2);

        JSONObject json = new JSONObject();
        json.put("success", renameTo);
        json.put("oldPath", oldPath);
        json.put("newName", newName);

        return jsonResponse(json);
    }

    private final fi.iki.elonen.NanoHTTPD.Response webdavPropfind(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        String childPath;
        String uri = session.getUri();

        String replacePrefix = uri.startsWith("/")
                ? uri.substring("/".length())
                : uri;

        File resolvePath = resolvePath(replacePrefix);
        StringBuilder stringBuilder3 = new StringBuilder();
        stringBuilder3.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");

        if (resolvePath.exists()) {
            appendPropfindEntry(stringBuilder3, resolvePath, replacePrefix);
            if (resolvePath.isDirectory()) {
                File[] listFiles = resolvePath.listFiles();
                if (listFiles != null) {
                    for (File resolvePath2 : listFiles) {
                        if (replacePrefix.length() == 0) {
                            childPath = resolvePath2.getName();
                        } else {
                            StringBuilder stringBuilder4 = new StringBuilder();
                            stringBuilder4.append(replacePrefix);
                            stringBuilder4.append("/");
                            stringBuilder4.append(resolvePath2.getName());
                            childPath = stringBuilder4.toString();
                        }

                        appendPropfindEntry(stringBuilder3, resolvePath2, childPath);
                    }
                }
            }
        }

        stringBuilder3.append("</D:multistatus>");

        return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.MULTI_STATUS,
                "application/xml; charset=utf-8", stringBuilder3.toString());
    }

    private final void appendPropfindEntry(StringBuilder builder, File file, String path) {
        StringBuilder stringBuilder;
        String trimmed = StringsKt.trimStart(path, '/');
        boolean z = true;
        stringBuilder = new StringBuilder();
        stringBuilder.append("/");
        stringBuilder.append(trimmed);
        // escape markup characters so names cannot break the XML document
        String str = stringBuilder.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String displayName = file.getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

        builder.append("<D:response><D:href>" + str + "</D:href><D:propstat><D:prop>");
        builder.append("<D:displayname>" + displayName + "</D:displayname>");

        long length = file.isDirectory() ? 0L : file.length();

        builder.append("<D:getcontentlength>" + length + "</D:getcontentlength>");

        if (!file.isDirectory()) {
            z = false;
        }

        builder.append("<D:resourcetype>" + (z ? "<D:collection/>" : "") + "</D:resourcetype>");
        builder.append("<D:getlastmodified>" + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).format(new Date(file.lastModified())) + "</D:getlastmodified>");
        builder.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    private final fi.iki.elonen.NanoHTTPD.Response serverInfo() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("success", true);
        json.put("name", "旧机NAS");
        json.put("version", "1.0.0");
        json.put("port", getListeningPort());
        json.put("rootPath", getRootDir().getAbsolutePath());
        json.put("device", Build.MODEL);
        json.put("android", Build.VERSION.RELEASE);

        return jsonResponse(json);
    }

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
        return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(
                status != 400 ? status != 404 ? fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR : fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND : fi.iki.elonen.NanoHTTPD.Response.Status.BAD_REQUEST,
                "application/json; charset=utf-8", json.toString());
    }

    private final File resolvePath(String path) {
        return new File(getRootDir(), StringsKt.trimStart(path.replace("..", ""), '/'));
    }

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
        String lowerCase = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
        switch (lowerCase) {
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

    private final String formatSize(long bytes) {
        return bytes < 1024 ? bytes + "B"
                : bytes < 1048576 ? (bytes / 1024) + "KB"
                : bytes < 1073741824 ? String.format(Locale.getDefault(), "%.1fMB", bytes / 1024.0 / 1024)
                : String.format(Locale.getDefault(), "%.1fGB", bytes / 1024.0 / 1024 / 1024);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
