/*
 * Static helpers for MainActivity: dp-to-pixel conversion, asset access and the resource lookup
 * behind its WebView interception. checkLocal resolves a request by its last path segment through
 * a fallback chain: assets root, the assets images/ folder, a file in the external cache, then a
 * network download saved into that cache. getLang maps the default locale to a numeric code sent
 * in the apps page URL.
 */
package com.dravedex.shortvideos;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class Utils {

    /**
     * Base address of the apps page preloaded by MainActivity.
     */
    static final String apps_url = "https://assets.example/apps";

    /**
     * applyDimension multiplies by the display density and the cast truncates; 126 dp at density
     * 2.75 is 346.5, which becomes 346.
     */
    static int dip2px(Context context, float dipValue) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP ,dipValue ,r.getDisplayMetrics()) ;
        return (int)px;
    }

    static InputStream getAssetsFile(Activity activity, String name) throws IOException {
        return activity.getAssets().open(name);
    }

    /**
     * Turns only FileNotFoundException into null so checkLocal can try the next source; other
     * IOExceptions still propagate.
     */
    static InputStream findAssetsFile(Activity activity, String name) throws IOException {
        try {
            return getAssetsFile(activity, name);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Joins the external cache directory and the name, adding a separator only when the path lacks
     * one.
     */
    public static String getCacheName(Context context, String name) {
        String path = context.getExternalCacheDir().getPath();
        if (!path.endsWith("/"))
            path = path + "/";
        return path  + name;
    }

    /**
     * The extension match ignores case; a null path, as from a URL without segments, counts as no
     * file.
     */
    static boolean isFileRequest(String path) {
        if (path == null)
            return false;
        path = path.toLowerCase();
        return path.endsWith(".html") || path.endsWith(".css") || path.endsWith(".json") ||
                path.endsWith(".js") || path.endsWith(".ttf") || path.endsWith(".gif") ||
                path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".mp4");
    }

    static InputStream getDataFile(Activity activity, String name) {
        try {
            return new FileInputStream(getCacheName(activity, name));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Only the last path segment is used, so URLs with the same file name in different directories
     * resolve to the same asset or cache file. Returning null lets WebView fetch the request
     * itself; the "utf-8" encoding is passed for binary types too.
     */
    static WebResourceResponse checkLocal(Activity activity, Uri uri) {
        String path = uri.getLastPathSegment();
        if (!isFileRequest(path))
            return null;
        try {
            InputStream stream = findAssetsFile(activity, path);
            if (stream == null)
                stream = findAssetsFile(activity, "images/" + path);
            if (stream == null)
                stream = getDataFile(activity, path);
            if (stream == null)
                stream = loadRemote(activity, uri);
            if (stream != null) {
                return new WebResourceResponse(getMimeType(path), "utf-8", stream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps an extension to a MIME type without regard to case; unknown or null paths get
     * text/plain.
     */
    static String getMimeType(String path) {
        if (path == null)
            return "text/plain";
        path = path.toLowerCase();
        if (path.endsWith(".html")) {
            return "text/html";
        } else if (path.endsWith(".js")) {
            return "application/x-javascript";
        } else if (path.endsWith(".css")) {
            return "text/css";
        } else if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".gif")) {
            return "image/gif";
        } else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (path.endsWith(".mp4")) {
            return "video/mp4";
        } else if (path.endsWith(".ttf")) {
            return "application/x-font-truetype";
        } else if (path.endsWith(".json")) {
            return "application/json";
        }
        return "text/plain";
    }


    /**
     * Follows only 301 and 302, recursively through the Location header, and returns the first
     * connection with any other status.
     */
    static URLConnection reload(URLConnection conn) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) conn;
        int errCode = connection.getResponseCode();
        if (errCode == HttpURLConnection.HTTP_MOVED_TEMP || errCode == HttpURLConnection.HTTP_MOVED_PERM) {
            String newUrl = connection.getHeaderField("location");
            return reload(new URL(newUrl).openConnection());
        }
        return conn;
    }

    /**
     * Wraps the downloaded cache file in a stream, or returns null when the download failed.
     */
    static InputStream loadRemote(Context context, Uri uri) {
        InputStream input = null;
        try {
            String localFile = loadRemoteFile(context, uri, null);
            if (localFile != null)
                input = new FileInputStream(localFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Downloads the URL into the cache under its last path segment and returns the file path. It
     * returns null on any non-200 final status or any exception.
     */
    static String loadRemoteFile(Context context, Uri uri, DownloadingCallback callback) {
        try {
            String surl = uri.toString();
            // For a .gif request every ".gif" in the URL is removed, so "x/a.gif" is fetched as
            // "x/a", while the cache file keeps the original name "a.gif".
            if (surl.endsWith(".gif"))
                surl = surl.replace(".gif", "");
            URL url = new URL(surl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Accept-Encoding", "identity");//避免gzip压缩，防止文件长度错乱
            conn.connect();
            int errCode = conn.getResponseCode();
            if (errCode == HttpURLConnection.HTTP_MOVED_TEMP || errCode == HttpURLConnection.HTTP_MOVED_PERM) {
                conn = (HttpURLConnection)reload(conn);
                errCode = conn.getResponseCode();
            }
            if (errCode == HttpURLConnection.HTTP_OK) {
                InputStream input = conn.getInputStream();
                String outFile = getCacheName(context, uri.getLastPathSegment());
                OutputStream fo = new FileOutputStream(outFile + ".tmp");
                byte[] buffer = new byte[4096];
                int size;
                long sum = 0;
                // getContentLength returns -1 when the server sends no length, so callbacks may
                // receive -1 as the total.
                long count = conn.getContentLength();
                if (callback != null)
                    callback.updateProgress(0, count);
                while((size = input.read(buffer)) > 0) {
                    fo.write(buffer, 0 , size);
                    sum += size;
                    if (callback != null)
                        callback.updateProgress(sum, count);
                }
                if (callback != null)
                    callback.updateProgress(sum, count);
                fo.close();
                input.close();
                // Writing to ".tmp" and renaming only after the copy completes keeps a partial
                // download from being found under the final name that getDataFile opens.
                new File(outFile + ".tmp").renameTo(new File(outFile));
                return outFile;
            }
        } catch (Exception e) {
            Log.d("xxoo", "fails to download:" + uri);
        }
        return null;
    }

    /**
     * Uses the first locale of the default list on API 24 and later. A "zh" language with country
     * "cn" gives 2, any other "zh" (such as zh_TW) gives 1, and every other language gives 0.
     */
    static int getLang() {
        final int LANG_ZH = 1;
        final int LANG_ZH_CN = 2;
        final int LANG_EN = 0;

        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = LocaleList.getDefault();
            locale = localeList.get(0);
        } else {
            locale = Locale.getDefault();
        }
        String lang = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();
        if (lang.startsWith("zh")) {
            if (country.equals("cn")) {
                return LANG_ZH_CN;
            } else {
                return LANG_ZH;
            }
        } else {
            return LANG_EN;
        }
    }
}
