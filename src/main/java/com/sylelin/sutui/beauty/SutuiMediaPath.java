package com.sylelin.sutui.beauty;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 把 JS 传来的媒体路径（本地路径、file:// 地址、content:// uri）解析为可直接读取的本地文件路径。
 * content:// 经 ContentResolver 复制到缓存目录。
 */
public final class SutuiMediaPath {

    private static final String TAG = "SutuiMediaPath";

    private SutuiMediaPath() {}

    /**
     * Returns the path of a readable local file, or "" (never null) when src is blank, names no
     * existing file, has another scheme, or a content uri cannot be copied.
     */
    public static String toLocalFile(Context ctx, String src) {
        if (src == null || src.trim().length() == 0) return "";
        String s = src.trim();
        try {
            if (s.startsWith("content://")) return copyContent(ctx, Uri.parse(s));
            // file:// 地址按 uri 解析，%xx 转义会被还原。
            if (s.startsWith("file:")) s = Uri.parse(s).getPath();
            if (s == null || s.contains("://")) return "";
            File f = new File(s);
            return f.isFile() ? f.getAbsolutePath() : "";
        } catch (Throwable t) {
            Log.w(TAG, "toLocalFile " + src, t);
            return "";
        }
    }

    /** Resolves each entry in order and drops those that do not resolve; never null. */
    public static List<String> toLocalFiles(Context ctx, List<String> srcs) {
        List<String> out = new ArrayList<>();
        if (srcs == null) return out;
        for (String s : srcs) {
            String local = toLocalFile(ctx, s);
            if (local.length() > 0) out.add(local);
        }
        return out;
    }

    /**
     * Copies a content uri into the cache dir. The copy is named from the uri, so asking again for
     * the same uri overwrites it; the extension comes from the MIME type or the uri's last segment,
     * so image copies keep an image extension.
     */
    private static String copyContent(Context ctx, Uri uri) throws Exception {
        if (ctx == null) return "";
        String ext = null;
        try {
            String type = ctx.getContentResolver().getType(uri);
            if (type != null) ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        } catch (Throwable ignored) {
        }
        String last = uri.getLastPathSegment();
        if (ext == null && last != null && last.lastIndexOf('.') > 0) {
            ext = last.substring(last.lastIndexOf('.') + 1);
        }
        File out = new File(ctx.getCacheDir(), "sutui_media_" + Integer.toHexString(uri.toString().hashCode())
                + (ext != null && ext.length() > 0 ? "." + ext : ""));
        long n = 0;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return "";
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                for (int r; (r = in.read(buf)) > 0; n += r) os.write(buf, 0, r);
            }
        } catch (Throwable t) {
            out.delete();
            Log.w(TAG, "copy " + uri, t);
            return "";
        }
        if (n > 0) return out.getAbsolutePath();
        out.delete();
        return "";
    }
}
