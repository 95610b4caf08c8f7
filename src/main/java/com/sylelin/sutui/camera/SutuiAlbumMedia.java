/*
 * Builds a newest-first list of gallery images and videos from MediaStore as fastjson objects, and
 * keeps a folder of JPEG thumbnails under the app cache, named by kind and media id. list() scans
 * both collections, merges and sorts them by modification date, attaches any thumbnail already
 * cached, and hands the missing ones to a four-thread background pool in slices of 40.
 * ensureThumbs() builds thumbnails on the calling thread for a batch the caller passes in, and
 * returns a map from item id to URL. Both paths use the same cache file names, so readCachedThumb
 * finds a thumbnail made by either one.
 */
package com.sylelin.sutui.camera;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 相册扫描 + 封面缓存。
 */
public final class SutuiAlbumMedia {
    private static final String TAG = "SutuiAlbumMedia";
    /**
     * Part of every cache file name. Lookups rebuild the name from it, so changing it makes
     * existing cached thumbnails unreachable.
     */
    private static final String THUMB_TAG = "h360";
    /**
     * Requested width and height in pixels, passed to ContentResolver.loadThumbnail on API 29 and
     * above.
     */
    private static final int THUMB_PX = 360;
    /**
     * JPEG quality, on the 0–100 scale, used for every thumbnail written to the cache.
     */
    private static final int JPEG_Q = 85;
    /** 首屏同步建缩略图条数（其余异步 / content 占位）；0=全部首屏后台预缓存 */
    private static final int EAGER_THUMB = 0;

    /**
     * Shared by every list() call for background thumbnail warming. Its threads are daemons, so
     * they do not keep the process alive, and they run one step below normal priority.
     */
    private static final ExecutorService WARM_POOL = Executors.newFixedThreadPool(4, new ThreadFactory() {
        // Numbers the threads in creation order for their names.
        private final AtomicInteger n = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "sutui-album-thumb-" + n.getAndIncrement());
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.setDaemon(true);
            return t;
        }
    });

    private SutuiAlbumMedia() {
    }

    /**
     * Returns {ok, count, items} on success. Errors are caught and reported as {ok:false, errMsg,
     * items:[]}. max is clamped to 40..400, and 0 or a negative value means 180: max=10 gives cap
     * 40, and max=1000 gives 400. Items with no cached thumbnail get thumb "" and thumbPending
     * true. Their thumbnails are built afterwards on the warm pool, and a later list() or
     * ensureThumbs() call picks them up.
     */
    public static JSONObject list(Context context, int max) {
        JSONObject out = new JSONObject();
        JSONArray arr = new JSONArray();
        final int cap = Math.max(40, Math.min(400, max <= 0 ? 180 : max));
        if (context == null) {
            out.put("ok", false);
            out.put("errMsg", "no-context");
            out.put("items", arr);
            return out;
        }
        try {
            // The application context is the one the warm tasks later capture. The given context
            // is used only when getApplicationContext() returns null.
            Context appCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            ContentResolver cr = appCtx.getContentResolver();
            File cacheDir = thumbDir(appCtx);

            List<JSONObject> raw = new ArrayList<JSONObject>();
            // Each kind is scanned up to cap rows, so the merged list holds the newest cap items
            // whatever the mix. With cap=180 this is up to 180 images plus 180 videos.
            final int perKind = cap;
            scanImages(cr, raw, perKind);
            scanVideos(cr, raw, perKind);

            // Sorts newest first by the date field, which holds MediaStore DATE_MODIFIED in
            // seconds. Each scan is already ordered by date, so this interleaves the two lists. A
            // missing date counts as 0 and sinks to the end.
            Collections.sort(raw, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    long da = a != null ? a.getLongValue("date") : 0L;
                    long db = b != null ? b.getLongValue("date") : 0L;
                    return Long.compare(db, da);
                }
            });

            // Only the first cap items after sorting are kept. With cap=180 and 180 images plus
            // 180 videos, the 180 newest of the 360 remain.
            int take = Math.min(cap, raw.size());
            List<WarmJob> warmJobs = new ArrayList<WarmJob>();
            for (int i = 0; i < take; i++) {
                JSONObject item = raw.get(i);
                // GIF items count as images here, because only the type "video" selects the video
                // path.
                boolean isImage = !"video".equals(item.getString("type"));
                // Recovers the numeric MediaStore id from ids such as i_123 or v_123.
                long mid = parseId(item.getString("id"));
                Uri content = parseContentUri(item.getString("path"));
                // With EAGER_THUMB at 0 this is false for every item, so list() never generates a
                // thumbnail itself. resolveThumb then returns a cached file, a legacy system
                // thumbnail below API 29, or the content URI.
                boolean eager = i < EAGER_THUMB;
                String thumb = resolveThumb(cr, content, mid, isImage, eager, cacheDir);
                // Only files inside the cache folder count as ready. A content URI or a legacy
                // system thumbnail path is replaced by an empty thumb plus thumbPending.
                if (isCachedFileUrl(thumb)) {
                    item.put("thumb", thumb);
                } else {
                    item.put("thumb", "");
                    item.put("thumbPending", true);
                }
                // Queues background work for each pending item that has a parsed id and a content
                // URI. Items whose id did not parse stay pending with no job.
                if (mid > 0L && content != null && !isCachedFileUrl(item.getString("thumb"))) {
                    warmJobs.add(new WarmJob(content, mid, isImage));
                }
            }
            // Copies only the kept items into the returned array, because raw can be longer than
            // take.
            JSONArray trim = new JSONArray();
            for (int i = 0; i < take; i++) {
                trim.add(raw.get(i));
            }
            out.put("ok", true);
            out.put("count", trim.size());
            out.put("items", trim);
            // Scheduled after the result is complete. The jobs only write cache files and never
            // change the returned items.
            scheduleWarm(appCtx, warmJobs);
        } catch (Throwable t) {
            Log.e(TAG, "list", t);
            out.put("ok", false);
            out.put("errMsg", t.getMessage() != null ? t.getMessage() : "list-fail");
            out.put("items", arr);
        }
        return out;
    }

    /** 同步补齐所给条目的缩略图（最多 48 条） */
    public static JSONObject ensureThumbs(Context context, JSONArray items) {
        JSONObject out = new JSONObject();
        JSONObject thumbs = new JSONObject();
        out.put("thumbs", thumbs);
        if (context == null || items == null || items.isEmpty()) {
            out.put("ok", true);
            out.put("count", 0);
            return out;
        }
        try {
            Context appCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            ContentResolver cr = appCtx.getContentResolver();
            File cacheDir = thumbDir(appCtx);
            int n = Math.min(48, items.size());
            int done = 0;
            for (int i = 0; i < n; i++) {
                JSONObject item = items.getJSONObject(i);
                if (item == null) continue;
                String id = item.getString("id");
                long mid = parseId(id);
                // String.valueOf turns a missing type into the string "null", which is then
                // treated as an image.
                String type = String.valueOf(item.getString("type"));
                boolean isImage = !"video".equals(type);
                Uri content = parseContentUri(item.getString("path"));
                // An item whose path is a plain file path gets a content URI rebuilt from its
                // numeric id and kind. This lets loadThumbnail run for it on API 29 and above.
                if (content == null && mid > 0L) {
                    content = ContentUris.withAppendedId(isImage
                        ? android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mid);
                }
                // hasEager is true here, so on API 29 and above a missing thumbnail is generated
                // and cached before this returns.
                String url = resolveThumb(cr, content, mid, isImage, true, cacheDir);
                // An empty url (no cache and no URI) or a missing id leaves the item out of both
                // thumbs and count.
                if (!url.isEmpty() && id != null) {
                    thumbs.put(id, url);
                    done++;
                }
            }
            out.put("ok", true);
            out.put("count", done);
        } catch (Throwable t) {
            Log.w(TAG, "ensureThumbs", t);
            out.put("ok", false);
            out.put("errMsg", t.getMessage() != null ? t.getMessage() : "ensure-fail");
        }
        return out;
    }

    /**
     * Splits jobs into slices of 40 and submits one task per slice, so up to four slices are built
     * at once. For example, 100 jobs become tasks for 0–40, 40–80 and 80–100. All tasks read the
     * same jobs list, so it must not change after this call.
     */
    private static void scheduleWarm(final Context appCtx, final List<WarmJob> jobs) {
        if (appCtx == null || jobs == null || jobs.isEmpty()) {
            return;
        }
        final int chunk = 40;
        for (int start = 0; start < jobs.size(); start += chunk) {
            final int from = start;
            final int to = Math.min(jobs.size(), start + chunk);
            WARM_POOL.execute(new Runnable() {
                @Override
                public void run() {
                    ContentResolver cr = appCtx.getContentResolver();
                    File cacheDir = thumbDir(appCtx);
                    int made = 0;
                    for (int i = from; i < to; i++) {
                        WarmJob job = jobs.get(i);
                        if (job == null || job.uri == null || job.id <= 0L) {
                            continue;
                        }
                        try {
                            // Checks the cache again, because ensureThumbs or another task may
                            // have built the same item since list() ran. A failure on one item is
                            // swallowed so the rest of the slice continues.
                            if (readCachedThumb(cacheDir, job.image, job.id).isEmpty()) {
                                makeThumbCache(cr, job.uri, cacheDir, job.image, job.id);
                                made++;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    // made counts build attempts, including attempts that produced no file.
                    Log.i(TAG, "warm thumbs chunk " + from + "-" + to + " made=" + made);
                }
            });
        }
    }

    /**
     * Creates the cache folder when it is missing. isCachedFileUrl looks for this folder name, so
     * the two must stay the same.
     */
    private static File thumbDir(Context context) {
        File dir = new File(context.getCacheDir(), "sutui_album_thumbs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static Uri parseContentUri(String path) {
        try {
            if (path != null && path.startsWith("content://")) {
                return Uri.parse(path);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean isCachedFileUrl(String thumb) {
        if (thumb == null) {
            return false;
        }
        return thumb.startsWith("file://") && thumb.contains("sutui_album_thumbs");
    }

    /**
     * Takes the text after the last underscore, so i_42 and v_42 both give 42, and a bare 42 also
     * works. Anything that does not parse, including an empty suffix, returns 0, which callers
     * treat as having no id.
     */
    private static long parseId(String id) {
        if (id == null) return 0L;
        int us = id.lastIndexOf('_');
        String tail = us >= 0 ? id.substring(us + 1) : id;
        try {
            return Long.parseLong(tail.trim());
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Appends up to max image rows to outList, newest modified first. An error is logged and keeps
     * whatever was already appended. A column missing from the cursor falls back to 0 or an empty
     * string.
     */
    private static void scanImages(ContentResolver cr, List<JSONObject> outList, int max) {
        Uri collection = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] proj = new String[]{
            android.provider.MediaStore.Images.Media._ID,
            android.provider.MediaStore.Images.Media.DATA,
            android.provider.MediaStore.Images.Media.DISPLAY_NAME,
            android.provider.MediaStore.Images.Media.MIME_TYPE,
            android.provider.MediaStore.Images.Media.DATE_MODIFIED
        };
        Cursor cursor = null;
        try {
            cursor = cr.query(collection, proj, null, null,
                android.provider.MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor == null) return;
            int idCol = cursor.getColumnIndex(android.provider.MediaStore.Images.Media._ID);
            int dataCol = cursor.getColumnIndex(android.provider.MediaStore.Images.Media.DATA);
            int nameCol = cursor.getColumnIndex(android.provider.MediaStore.Images.Media.DISPLAY_NAME);
            int mimeCol = cursor.getColumnIndex(android.provider.MediaStore.Images.Media.MIME_TYPE);
            int dateCol = cursor.getColumnIndex(android.provider.MediaStore.Images.Media.DATE_MODIFIED);
            int added = 0;
            // added grows only for appended rows, so rows skipped for having no path do not count
            // toward max.
            while (cursor.moveToNext() && added < max) {
                long mid = idCol >= 0 ? cursor.getLong(idCol) : 0L;
                String data = dataCol >= 0 ? safeStr(cursor.getString(dataCol)) : "";
                String mime = mimeCol >= 0 ? safeStr(cursor.getString(mimeCol)) : "";
                String name = nameCol >= 0 ? safeStr(cursor.getString(nameCol)) : "";
                long date = dateCol >= 0 ? cursor.getLong(dateCol) : 0L;
                // Prefers a content URI built from the id. The DATA file path is used only when
                // the id is 0.
                Uri uri = mid > 0 ? ContentUris.withAppendedId(collection, mid) : null;
                String path = uri != null ? uri.toString() : data;
                if (path == null || path.isEmpty()) {
                    continue;
                }
                // A GIF is recognised by its MIME type or a .gif file extension and tagged "gif",
                // but it still uses the image thumbnail path.
                boolean gif = mime.toLowerCase().contains("gif") || data.toLowerCase().endsWith(".gif");
                JSONObject item = new JSONObject();
                item.put("id", "i_" + mid);
                item.put("path", path);
                // thumb starts as the media path. list() later replaces it with a cached file URL
                // or an empty string.
                item.put("thumb", path);
                item.put("type", gif ? "gif" : "image");
                item.put("mime", mime);
                item.put("name", name);
                item.put("date", date);
                item.put("durationMs", 0);
                item.put("durationText", "");
                outList.add(item);
                added++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "scanImages", t);
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Same scan as scanImages but over the video collection. It also reads DURATION in
     * milliseconds and adds its mm:ss text.
     */
    private static void scanVideos(ContentResolver cr, List<JSONObject> outList, int max) {
        Uri collection = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] proj = new String[]{
            android.provider.MediaStore.Video.Media._ID,
            android.provider.MediaStore.Video.Media.DATA,
            android.provider.MediaStore.Video.Media.DISPLAY_NAME,
            android.provider.MediaStore.Video.Media.MIME_TYPE,
            android.provider.MediaStore.Video.Media.DATE_MODIFIED,
            android.provider.MediaStore.Video.Media.DURATION
        };
        Cursor cursor = null;
        try {
            cursor = cr.query(collection, proj, null, null,
                android.provider.MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            if (cursor == null) return;
            int idCol = cursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID);
            int dataCol = cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DATA);
            int nameCol = cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DISPLAY_NAME);
            int mimeCol = cursor.getColumnIndex(android.provider.MediaStore.Video.Media.MIME_TYPE);
            int dateCol = cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DATE_MODIFIED);
            int durCol = cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DURATION);
            int added = 0;
            while (cursor.moveToNext() && added < max) {
                long mid = idCol >= 0 ? cursor.getLong(idCol) : 0L;
                String data = dataCol >= 0 ? safeStr(cursor.getString(dataCol)) : "";
                String mime = mimeCol >= 0 ? safeStr(cursor.getString(mimeCol)) : "";
                String name = nameCol >= 0 ? safeStr(cursor.getString(nameCol)) : "";
                long date = dateCol >= 0 ? cursor.getLong(dateCol) : 0L;
                long durMs = durCol >= 0 ? cursor.getLong(durCol) : 0L;
                Uri uri = mid > 0 ? ContentUris.withAppendedId(collection, mid) : null;
                String path = uri != null ? uri.toString() : data;
                if (path == null || path.isEmpty()) {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("id", "v_" + mid);
                item.put("path", path);
                item.put("thumb", path);
                item.put("type", "video");
                item.put("mime", mime);
                item.put("name", name);
                item.put("date", date);
                item.put("durationMs", durMs);
                item.put("durationText", formatDur(durMs));
                outList.add(item);
                added++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "scanVideos", t);
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Tries four sources in order, and the first non-empty result wins. First, this cache's file.
     * Second, below API 29, the legacy system thumbnail: for images the path of the stored mini
     * thumbnail, for videos a bitmap written into the cache. Third, on API 29 and above with
     * hasEager, a newly generated cache file. Last, the content URI, or empty when there is none.
     */
    private static String resolveThumb(ContentResolver cr, Uri content, long mediaId,
                                       boolean isImage, boolean hasEager, File cacheDir) {
        String cached = readCachedThumb(cacheDir, isImage, mediaId);
        if (!cached.isEmpty()) {
            return cached;
        }
        // The legacy thumbnail APIs need the numeric id and are used only below API 29. Any
        // failure falls through to the later steps.
        if (mediaId > 0 && Build.VERSION.SDK_INT < 29) {
            try {
                if (isImage) {
                    Cursor mini = android.provider.MediaStore.Images.Thumbnails.queryMiniThumbnail(
                        cr, mediaId, android.provider.MediaStore.Images.Thumbnails.MINI_KIND, null);
                    if (mini != null) {
                        try {
                            if (mini.moveToFirst()) {
                                int dataCol = mini.getColumnIndex(android.provider.MediaStore.Images.Thumbnails.DATA);
                                if (dataCol >= 0) {
                                    String p = safeStr(mini.getString(dataCol));
                                    // This path lies outside the cache folder, so list() still
                                    // treats the item as pending.
                                    if (!p.isEmpty()) return toFileUrl(p);
                                }
                            }
                        } finally {
                            try { mini.close(); } catch (Throwable ignored) {}
                        }
                    }
                } else {
                    Bitmap bmp = android.provider.MediaStore.Video.Thumbnails.getThumbnail(
                        cr, mediaId, android.provider.MediaStore.Video.Thumbnails.MINI_KIND, null);
                    if (bmp != null) {
                        try {
                            // Saved under the name the cache lookup uses, so the next call finds
                            // it in the first step.
                            File out = thumbFile(cacheDir, false, mediaId);
                            FileOutputStream fos = new FileOutputStream(out);
                            bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_Q, fos);
                            fos.close();
                            return toFileUrl(out.getAbsolutePath());
                        } finally {
                            try { bmp.recycle(); } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Without hasEager, a cache miss on API 29 and above returns the content URI and leaves
        // generation to the warm pool.
        if (hasEager && content != null && Build.VERSION.SDK_INT >= 29) {
            String gen = makeThumbCache(cr, content, cacheDir, isImage, mediaId);
            if (!gen.isEmpty()) {
                return gen;
            }
        }
        return content != null ? content.toString() : "";
    }

    /**
     * Names files i_<id>_h360.jpg or v_<id>_h360.jpg, so an image and a video with the same id
     * number get separate files.
     */
    private static File thumbFile(File cacheDir, boolean isImage, long mediaId) {
        return new File(cacheDir, (isImage ? "i_" : "v_") + mediaId + "_" + THUMB_TAG + ".jpg");
    }

    /**
     * Returns a file URL only for a file larger than 32 bytes, so an empty or cut-off file counts
     * as absent. An id of 0 or a null folder always gives empty.
     */
    private static String readCachedThumb(File cacheDir, boolean isImage, long mediaId) {
        if (cacheDir == null || mediaId <= 0) {
            return "";
        }
        File out = thumbFile(cacheDir, isImage, mediaId);
        if (out.isFile() && out.length() > 32) {
            return toFileUrl(out.getAbsolutePath());
        }
        return "";
    }

    /**
     * Returns the cache file URL, generating the file with loadThumbnail when it is missing. Below
     * API 29 no bitmap is loaded, so it succeeds only when the file already exists. Any failure
     * returns empty and removes the temporary file.
     */
    private static String makeThumbCache(ContentResolver cr, Uri content, File cacheDir,
                                         boolean isImage, long mediaId) {
        if (cr == null || content == null || cacheDir == null || mediaId <= 0) {
            return "";
        }
        File out = thumbFile(cacheDir, isImage, mediaId);
        if (out.isFile() && out.length() > 32) {
            return toFileUrl(out.getAbsolutePath());
        }
        // Written to a file of this thread's own and renamed when whole, so a thread building the
        // same item at once never sees or deletes a partial file.
        File tmp = new File(cacheDir, out.getName() + "." + Thread.currentThread().getId() + ".tmp");
        Bitmap bmp = null;
        FileOutputStream fos = null;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                bmp = cr.loadThumbnail(content, new android.util.Size(THUMB_PX, THUMB_PX), null);
            }
            if (bmp == null) {
                return "";
            }
            fos = new FileOutputStream(tmp);
            bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_Q, fos);
            fos.flush();
            fos.close();
            // renameTo reports failure by returning false, so that case is turned into an
            // exception to reach the cleanup path.
            if (!tmp.renameTo(out)) throw new java.io.IOException("rename " + tmp);
            return toFileUrl(out.getAbsolutePath());
        } catch (Throwable ignored) {
            try {
                if (tmp.exists()) tmp.delete();
            } catch (Throwable ignored2) {
            }
            return "";
        } finally {
            if (bmp != null) {
                try { bmp.recycle(); } catch (Throwable ignored) {}
            }
            if (fos != null) {
                try { fos.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Formats milliseconds as minutes:seconds, dropping fractions of a second. Minutes are not
     * rolled into hours, so 3,725,000 ms gives 62:05. A negative input gives 00:00.
     */
    private static String formatDur(long ms) {
        long sec = Math.max(0L, ms / 1000L);
        long m = sec / 60L;
        long s = sec % 60L;
        return String.format("%02d:%02d", m, s);
    }

    private static String toFileUrl(String path) {
        if (path == null || path.isEmpty()) return "";
        if (path.startsWith("file://") || path.startsWith("content://")) {
            return path;
        }
        if (path.startsWith("/")) {
            return "file://" + path;
        }
        return path;
    }

    private static String safeStr(String s) {
        return s == null ? "" : s;
    }

    /**
     * One pending background thumbnail: its content URI, its numeric MediaStore id and whether it
     * is an image. These match the arguments of makeThumbCache.
     */
    private static final class WarmJob {
        final Uri uri;
        final long id;
        final boolean image;

        WarmJob(Uri uri, long id, boolean image) {
            this.uri = uri;
            this.id = id;
            this.image = image;
        }
    }
}
