/*
 * Serves local files read-only through content URIs whose path is /apk/ followed by a URL-encoded
 * absolute file path. fileOf is the one decoding step that openFile, getType and query all share,
 * and it returns null when the prefix is missing or decoding fails. openFile accepts only an
 * existing regular file. query reports the name and length without checking that the file exists.
 * Insert, delete and update change nothing and return null or 0.
 */
package com.termux.assistant.user;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;

/**
 * Отдаёт файлы по content://com.termux.assistant.user.apk/apk/&lt;URL-кодированный абсолютный путь&gt;
 * только для чтения (APK для установщика, .md для просмотра и отправки).
 */
public class ApkProvider extends ContentProvider {

    /**
     * The encoded path is read so that a %2F inside the file path stays escaped until URLDecoder
     * runs, and substring(5) drops the five characters of "/apk/". For example,
     * "/apk/%2Fsdcard%2Fa.apk" becomes the file /sdcard/a.apk.
     */
    static File fileOf(Uri uri) {
        String p = uri.getEncodedPath();
        if (p == null || !p.startsWith("/apk/")) return null;
        try {
            return new File(URLDecoder.decode(p.substring(5), "UTF-8"));
        } catch (Exception e) {
            // A malformed percent escape makes URLDecoder throw, and null then makes openFile
            // report not found and getType fall back to the generic type.
            return null;
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(uri);
        if (f == null || !f.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        File f = fileOf(uri);
        // Lowercasing lets "App.APK" match the package-archive type, and a null file falls through
        // to application/octet-stream.
        String n = f == null ? "" : f.getName().toLowerCase();
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".md")) return "text/markdown";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f = fileOf(uri);
        // For a path that decodes but names no file, a row is still returned, because
        // File.length() gives 0 for a missing file.
        if (f == null) return null;
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
