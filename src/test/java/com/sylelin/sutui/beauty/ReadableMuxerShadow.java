// Stands in for the media framework's MP4 read-back under Robolectric: MediaMuxer's shadow writes raw samples that
// no extractor or retriever reads; this one also registers, on stop, what it wrote (one track per added format,
// with KEY_DURATION, its samples and their times, and a video track's first frame for the retriever), so a file the
// muxer wrote reads back as a real MP4 would.
package com.sylelin.sutui.beauty;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class ReadableMuxerShadow extends ShadowMediaMuxer {
    /** One track: its format, its bytes, and per sample {offset, size, time in us}. */
    static final class Track {
        final MediaFormat format = new MediaFormat();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final List<long[]> samples = new ArrayList<>();
        byte[] bytes;
    }

    /** Each muxer's path, and the tracks of each file a muxer writes, by path. */
    private static final Map<Long, String> paths = new ConcurrentHashMap<>();
    private static final Map<String, List<Track>> written = new ConcurrentHashMap<>();
    @RealObject private MediaMuxer real;

    @Resetter
    public static void reset() { written.clear(); }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long id = ReflectionHelpers.getField(real, "mNativeObject");
        paths.put(id, path);
        written.put(path, new ArrayList<>());
    }

    @Implementation
    protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
        Track t = new Track();
        Map<String, Object> m = ReflectionHelpers.callInstanceMethod(t.format, "getMap");
        for (int i = 0; i < keys.length; i++) m.put(keys[i], values[i]);
        written.get(paths.get(id)).add(t);
        return ShadowMediaMuxer.nativeAddTrack(id, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long id, int track, ByteBuffer buf, int offset, int size, long ptsUs, int flags) {
        Track t = written.get(paths.get(id)).get(track);
        byte[] bytes = new byte[size - offset];
        buf.duplicate().get(bytes);
        t.samples.add(new long[] {t.data.size(), bytes.length, ptsUs});
        t.data.write(bytes, 0, bytes.length);
        ShadowMediaMuxer.nativeWriteSampleData(id, track, buf, offset, size, ptsUs, flags);
    }

    @Implementation
    protected static void nativeStop(long id) {
        ShadowMediaMuxer.nativeStop(id);
        String path = paths.remove(id);
        List<Track> tracks = written.get(path);
        DataSource ds = DataSource.toDataSource(path);
        ReflectionHelpers.<Map<DataSource, ?>>getStaticField(ShadowMediaExtractor.class, "tracksMap").remove(ds);
        long durUs = 0;
        for (Track t : tracks) {
            // A track lasts to its last sample; Robolectric's extractor gives registered inputs no sample times,
            // so a duration the copied format carries counts as well.
            long d = t.format.containsKey(MediaFormat.KEY_DURATION) ? t.format.getLong(MediaFormat.KEY_DURATION) : 0;
            for (long[] s : t.samples) d = Math.max(d, s[2]);
            t.format.setLong(MediaFormat.KEY_DURATION, d);
            durUs = Math.max(durUs, d);
            ShadowMediaExtractor.addTrack(ds, t.format, t.bytes = t.data.toByteArray());
            if (t.format.containsKey(MediaFormat.KEY_WIDTH) && !t.samples.isEmpty()) {
                // the retriever's first frame, of the track's size (no codec draws its pixels here)
                Bitmap frame = Bitmap.createBitmap(t.format.getInteger(MediaFormat.KEY_WIDTH),
                        t.format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.GRAY);
                ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
            }
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durUs / 1000);
    }

    /** The extractor's part: a file a muxer wrote gives back one sample at a time, with its time. */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        private List<Track> tracks;
        private int track = -1;
        private int[] next;

        @Implementation
        protected void setDataSource(String path) {
            super.setDataSource(path);
            tracks = written.get(path);
            next = tracks == null ? null : new int[tracks.size()];
        }

        @Implementation
        protected void selectTrack(int index) { super.selectTrack(index); track = index; }

        @Implementation
        protected void unselectTrack(int index) { super.unselectTrack(index); track = -1; }

        /** The current sample {offset, size, time}, {0, -1, -1} past the end, null when not a muxer's file. */
        private long[] sample() {
            if (tracks == null || track < 0 || tracks.get(track).bytes == null) return null;
            List<long[]> s = tracks.get(track).samples;
            return next[track] < s.size() ? s.get(next[track]) : new long[] {0, -1, -1};
        }

        @Implementation
        protected int readSampleData(ByteBuffer buf, int offset) {
            long[] s = sample();
            if (s == null) return super.readSampleData(buf, offset);
            if (s[1] > 0) buf.put(tracks.get(track).bytes, (int) s[0], (int) s[1]);
            return (int) s[1];
        }

        @Implementation
        protected boolean advance() {
            if (sample() == null) return super.advance();
            return ++next[track] < tracks.get(track).samples.size();
        }

        @Implementation
        protected long getSampleTime() { long[] s = sample(); return s == null ? 0 : s[2]; }
    }
}
