/*
 * Joins several MP4 segments end to end into one MP4 by copying compressed samples from a
 * MediaExtractor per segment into a single MediaMuxer, with no decode or re-encode. concat checks
 * every input path first, copies the file directly when there is just one segment, and otherwise
 * creates the muxer's tracks from the first segment's formats before writing any sample. Each
 * segment's video samples and then its audio samples are shifted by running base timestamps that
 * grow after every segment. Failures return false and leave a short reason in lastError, which
 * each call clears first.
 */
package com.sylelin.sutui.beauty;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 多段 mp4 时间轴拼合（不重新编码）。
 */
public final class SutuiVideoConcat {

    private static final String TAG = "SutuiVideoConcat";
    private static final int TIMEOUT_US = 10_000;

    /**
     * Reason code for the latest failure of concat or copyFile, such as "missing-seg-2",
     * "out-empty" or "concat-ex:" plus the exception message; volatile so another thread reading
     * it after a call sees the latest value.
     */
    public static volatile String lastError = "";

    private SutuiVideoConcat() {}

    /**
     * Returns true only when the output ends up a file of at least 32 bytes. Track formats come
     * from the first segment only, and later segments' samples are written into those tracks as
     * they are.
     */
    public static boolean concat(List<String> inPaths, String outPath) {
        lastError = "";
        if (inPaths == null || inPaths.isEmpty()) {
            lastError = "empty-paths";
            return false;
        }
        List<File> segs = new ArrayList<>();
        for (int i = 0; i < inPaths.size(); i++) {
            File f = new File(strip(inPaths.get(i)));
            // Anything that is not a regular file or is under 32 bytes counts as missing; the
            // index is zero-based, so a bad third path gives "missing-seg-2".
            if (!f.isFile() || f.length() < 32L) {
                lastError = "missing-seg-" + i;
                return false;
            }
            segs.add(f);
        }
        File out = new File(strip(outPath));
        File parent = out.getParentFile();
        // The mkdirs result is not checked; if it fails, the muxer or copy fails to open the
        // output later and reports that instead.
        if (parent != null && !parent.exists()) parent.mkdirs();
        if (segs.size() == 1) {
            // A single segment needs no timestamp shifting, so it is copied byte for byte instead
            // of remuxed.
            return copyFile(segs.get(0), out);
        }

        MediaMuxer muxer = null;
        MediaExtractor ex = null;
        try {
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int vTrackOut = -1;
            int aTrackOut = -1;
            boolean muxerStarted = false;
            long vBasePts = 0L;
            long aBasePts = 0L;
            // One 1 MiB buffer is reused for every sample; each write finishes with it before the
            // next read overwrites it.
            ByteBuffer buf = ByteBuffer.allocate(1 << 20);

            for (int si = 0; si < segs.size(); si++) {
                File f = segs.get(si);
                ex = new MediaExtractor();
                ex.setDataSource(f.getAbsolutePath());
                int vIdxIn = -1;
                int aIdxIn = -1;
                MediaFormat vFmtIn = null;
                MediaFormat aFmtIn = null;
                // Only the first video and first audio track of a segment are used; further tracks
                // of either kind are ignored.
                for (int t = 0; t < ex.getTrackCount(); t++) {
                    MediaFormat fmt = ex.getTrackFormat(t);
                    String mime = fmt.getString(MediaFormat.KEY_MIME);
                    if (mime == null) continue;
                    if (mime.startsWith("video/") && vIdxIn < 0) {
                        vIdxIn = t;
                        vFmtIn = fmt;
                    } else if (mime.startsWith("audio/") && aIdxIn < 0) {
                        aIdxIn = t;
                        aFmtIn = fmt;
                    }
                }
                if (vIdxIn < 0 || vFmtIn == null) {
                    ex.release();
                    lastError = "no-video-track-" + si;
                    return false;
                }
                // MediaMuxer accepts addTrack only before start, so tracks are added once, from
                // the first segment. If that segment has no audio, aTrackOut stays -1 and no audio
                // from any segment is written.
                if (!muxerStarted) {
                    vTrackOut = muxer.addTrack(vFmtIn);
                    if (aIdxIn >= 0 && aFmtIn != null) {
                        aTrackOut = muxer.addTrack(aFmtIn);
                    }
                    muxer.start();
                    muxerStarted = true;
                } else if (aTrackOut >= 0 && aIdxIn < 0) {
                    Log.w(TAG, "seg " + si + " has no audio");
                }

                // video
                ex.selectTrack(vIdxIn);
                long lastVPtsOut = -1L;
                while (true) {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.offset = 0;
                    // A negative size means the selected track has no more samples, which ends the
                    // loop.
                    info.size = ex.readSampleData(buf, 0);
                    info.flags = 0;
                    if (info.size < 0) break;
                    long pt = ex.getSampleTime();
                    if (pt < 0) pt = 0;
                    info.presentationTimeUs = pt + vBasePts;
                    info.flags = ex.getSampleFlags();
                    muxer.writeSampleData(vTrackOut, buf, info);
                    // The highest output time is kept rather than the last one, since samples can
                    // be stored out of presentation order.
                    if (info.presentationTimeUs > lastVPtsOut) lastVPtsOut = info.presentationTimeUs;
                    ex.advance();
                }
                // Unselecting video before the audio pass keeps the extractor from returning video
                // samples inside the audio loop.
                ex.unselectTrack(vIdxIn);

                // audio（不重新编码，按段平移时间戳）
                long lastAPtsOut = -1L;
                if (muxerStarted && aIdxIn >= 0 && aTrackOut >= 0) {
                    ex.selectTrack(aIdxIn);
                    while (true) {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.offset = 0;
                        info.size = ex.readSampleData(buf, 0);
                        info.flags = 0;
                        if (info.size < 0) break;
                        long pt = ex.getSampleTime();
                        if (pt < 0) pt = 0;
                        info.presentationTimeUs = pt + aBasePts;
                        info.flags = ex.getSampleFlags();
                        muxer.writeSampleData(aTrackOut, buf, info);
                        if (info.presentationTimeUs > lastAPtsOut) lastAPtsOut = info.presentationTimeUs;
                        ex.advance();
                    }
                    ex.unselectTrack(aIdxIn);
                }
                ex.release();

                // 平移基准：用本段最大 pts 推下段基线（保证单调）
                long vStep = lastVPtsOut >= 0 ? (lastVPtsOut - vBasePts) + 33333L : 33333L;
                if (vStep < 33333L) vStep = 33333L;
                vBasePts += vStep;
                if (aTrackOut >= 0) {
                    // Audio keeps its own base: highest audio time 4,990,000 from base 0 gives
                    // aStep 5,013,219. A segment without audio samples advances the audio base by
                    // the video step, so both timelines move on together.
                    long aStep = lastAPtsOut >= 0 ? (lastAPtsOut - aBasePts) + 23219L : vStep;
                    if (aStep < 1L) aStep = vStep;
                    aBasePts += aStep;
                }
            }

            // The size check comes only after stop, since the MP4 is finalized there.
            muxer.stop();
            muxer.release();
            // Nulled so the finally block does not release the muxer a second time.
            muxer = null;
            if (out.isFile() && out.length() >= 32L) {
                Log.i(TAG, "concat ok segs=" + segs.size() + " out=" + out.getName() + " size=" + out.length());
                return true;
            }
            lastError = "out-empty";
            return false;
        } catch (Throwable t) {
            lastError = "concat-ex:" + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
            Log.w(TAG, "concat", t);
            // Removes a partly written output so it is not left at outPath.
            safeDelete(out);
            return false;
        } finally {
            if (muxer != null) {
                try { muxer.release(); } catch (Throwable ignore) {}
            }
            // The last segment's extractor; releasing one already released does nothing.
            if (ex != null) {
                try { ex.release(); } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * transferTo may move fewer bytes than asked, so it loops until the whole length is copied;
     * returns true when dst is a non-empty file, and on any exception sets "copy-fail" and returns
     * false.
     */
    private static boolean copyFile(File src, File dst) {
        boolean ok = false;
        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(src).getChannel();
            out = new FileOutputStream(dst).getChannel();
            long pos = 0;
            long len = in.size();
            while (pos < len) {
                pos += in.transferTo(pos, len - pos, out);
            }
            ok = dst.isFile() && dst.length() > 0;
        } catch (Throwable t) {
            lastError = "copy-fail";
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignore) {}
            if (out != null) try { out.close(); } catch (Throwable ignore) {}
        }
        return ok;
    }

    private static String strip(String p) {
        if (p == null) return "";
        p = p.trim();
        if (p.startsWith("file://")) return p.substring(7);
        return p;
    }

    /**
     * Errors are swallowed so the cleanup inside a catch block cannot throw.
     */
    private static void safeDelete(File f) {
        if (f == null) return;
        try { if (f.exists()) f.delete(); } catch (Throwable ignore) {}
    }
}
