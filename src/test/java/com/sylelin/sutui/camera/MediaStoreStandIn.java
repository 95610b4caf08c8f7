// Stand-in for Android's media store provider (authority "media") under Robolectric: pictures and videos put in by tests and the example host.
package com.sylelin.sutui.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the images and video collections; each row's file is a small one-colour JPEG (for a video,
 * its poster frame), which is also what a thumbnail request opens.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Rows in insertion order; a row's _id is its position plus one, which row() relies on to map
     * an id back to its entry.
     */
    private static final List<JSONObject> ROWS = new ArrayList<>();
    /**
     * The application the rows belong to; a different one means a new test, so the rows are
     * dropped and the provider is registered again.
     */
    private static Context sApp;

    /** Puts an item in: {type: image|video, name, date (s), durationMs, color}; returns its content URI. */
    public static Uri add(Context context, JSONObject item) throws IOException {
        // Robolectric makes a new application (and provider table) for each test.
        if (sApp != context.getApplicationContext()) {
            sApp = context.getApplicationContext();
            ROWS.clear();
            Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        }
        boolean video = "video".equals(item.getString("type"));
        String name = item.getString("name");
        File dir = new File(context.getCacheDir(), "media-store");
        dir.mkdirs();
        // A video's file is its poster JPEG, named with a .poster.jpg suffix; an image's file
        // takes the name as given.
        File file = new File(dir, name + (video ? ".poster.jpg" : ""));
        Bitmap b = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        // The fill colour comes from the item, or is opaque 0xff3366cc when none is given.
        b.eraseColor(item.containsKey("color") ? item.getIntValue("color") : 0xff3366cc);
        try (FileOutputStream os = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The row is built from the item's fields, with _id and the file's absolute path added.
        JSONObject row = new JSONObject(item);
        row.put("_id", (long) ROWS.size() + 1);
        row.put("file", file.getAbsolutePath());
        ROWS.add(row);
        // The returned URI is the collection's content URI with the id appended, so the first row
        // is .../images/media/1 or .../video/media/1.
        return Uri.withAppendedPath(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(row.getLongValue("_id")));
    }

    private static boolean isVideo(Uri uri) {
        return uri.getPathSegments().contains("video");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : ROWS) {
            // Keeps rows whose type matches the collection: video rows for a video URI, every
            // non-video row for any other.
            if (isVideo(uri) == "video".equals(r.getString("type"))) rows.add(r);
        }
        // The order the caller asks for: "<column> [ASC|DESC]" on date_modified.
        if (sortOrder != null) {
            // Only a trailing DESC matters: whatever column is named, rows are ordered by their
            // date, and the stable List.sort keeps equal dates in insertion order.
            boolean desc = sortOrder.toUpperCase().endsWith("DESC");
            rows.sort((a, b) -> desc ? Long.compare(b.getLongValue("date"), a.getLongValue("date"))
                    : Long.compare(a.getLongValue("date"), b.getLongValue("date")));
        }
        // Columns follow the projection, one value per requested column.
        MatrixCursor c = new MatrixCursor(projection);
        for (JSONObject r : rows) {
            Object[] v = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns._ID: v[i] = r.getLongValue("_id"); break;
                    case MediaStore.MediaColumns.DATA: v[i] = r.getString("file"); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: v[i] = r.getString("name"); break;
                    // The MIME type comes from getType on the item's own URI, so a row's mime
                    // field wins over the default for its type.
                    case MediaStore.MediaColumns.MIME_TYPE: v[i] = getType(uri.buildUpon().appendPath(r.getString("_id")).build()); break;
                    case MediaStore.MediaColumns.DATE_MODIFIED: v[i] = r.getLongValue("date"); break;
                    case MediaStore.Video.VideoColumns.DURATION: v[i] = r.getLongValue("durationMs"); break;
                    default: v[i] = null;
                }
            }
            c.addRow(v);
        }
        return c;
    }

    private static JSONObject row(Uri uri) {
        long id = Long.parseLong(uri.getLastPathSegment());
        // Ids outside 1..ROWS.size() find no row.
        return id >= 1 && id <= ROWS.size() ? ROWS.get((int) id - 1) : null;
    }

    @Override
    public String getType(Uri uri) {
        JSONObject r = row(uri);
        if (r == null) return null;
        if (r.containsKey("mime")) return r.getString("mime");
        // Without an explicit mime, videos report video/mp4 and images image/jpeg.
        return "video".equals(r.getString("type")) ? "video/mp4" : "image/jpeg";
    }

    /** A thumbnail request (ContentResolver.loadThumbnail) opens the item's JPEG. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeFilter, Bundle opts, CancellationSignal signal)
            throws java.io.FileNotFoundException {
        JSONObject r = row(uri);
        // An unknown id fails the way a missing file would.
        if (r == null) throw new java.io.FileNotFoundException(uri.toString());
        File f = new File(r.getString("file"));
        final FileInputStream in = new FileInputStream(f);
        // Closed through the stream: closing a plain descriptor needs java.io opened to Robolectric.
        ParcelFileDescriptor pfd = new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            @Override
            public FileDescriptor getFileDescriptor() {
                try {
                    return in.getFD();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
        // The asset spans the whole JPEG, from offset 0 to the file's length.
        return new AssetFileDescriptor(pfd, 0, f.length());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Items enter only through add; writes through the resolver are refused.
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("update");
    }
}
