/*
 * Replaces a video's sound with background music, looped to cover the whole video, without
 * re-encoding the picture. mux copies only the video samples into a temporary MP4 whose timestamps
 * start at zero (via stripAudio) and measures that file's length. It then decodes the music to PCM
 * of at most two channels, treated as 16-bit samples, and re-encodes it to AAC in a second
 * temporary file, cycling through the decoded chunks until enough frames are written. Finally it
 * copies both tracks into the output. Each stage signals failure by returning false and leaving a
 * short reason in the static lastError; helpers set specific reasons first, and callers fill in a
 * generic one only when it is still empty.
 */
package com.sylelin.sutui.beauty;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 任意格式 BGM（mp3/wav/flac…）配乐合成：
 * 1) 去掉原视频音轨，视频 PTS 归 0
 * 2) MediaCodec 解码 BGM 为 PCM
 * 3) MediaCodec 编码 AAC，循环喂 PCM 直到覆盖视频时长
 * 4) 用 MediaExtractor+MediaMuxer 把 video track + AAC track 合成新 mp4（不重编码视频）
 *
 * 任何一步失败 → 返回 false，原因写入 lastError。
 */
public final class SutuiBgmMuxer {

    private static final String TAG = "SutuiBgmMuxer";
    private static final String MIME_AAC = "audio/mp4a-latm";
    private static final int AAC_BITRATE = 128_000;
    /**
     * Wait in microseconds (10 ms) for every dequeue call. The idle limit of 5000 polls in both
     * codec loops is counted in these waits.
     */
    private static final int TIMEOUT_US = 10_000;

    /** 最后一次失败原因 */
    public static volatile String lastError = "";

    private SutuiBgmMuxer() {}

    public static boolean mux(String videoPath, String bgmPath, String outPath) {
        lastError = "";
        File video = new File(strip(videoPath));
        File bgm = new File(strip(bgmPath));
        File out = new File(strip(outPath));

        // Files shorter than 32 bytes count as missing, so empty or truncated placeholders fail
        // early.
        if (!video.isFile() || video.length() < 32) {
            lastError = "video-missing";
            return false;
        }
        if (!bgm.isFile() || bgm.length() < 32) {
            // The reported size is -1 when the path is not a regular file at all.
            lastError = "bgm-missing size=" + (bgm.isFile() ? bgm.length() : -1);
            return false;
        }
        // The output folder is created here because the temporary files below are placed in it as
        // well.
        File outDir = out.getParentFile();
        if (outDir != null && !outDir.exists()) {
            outDir.mkdirs();
        }

        File silent = null;
        File aac = null;
        // The comparison ignores case. When the output would overwrite the input video, the result
        // goes to a new timestamped file in the same folder first, which then replaces the input.
        boolean outTargetSame = out.getAbsolutePath().equalsIgnoreCase(video.getAbsolutePath());
        if (outTargetSame) {
            File safeDir = outDir != null ? outDir : video.getParentFile();
            out = new File(safeDir, "sutui_mux_" + System.currentTimeMillis() + ".mp4");
        }
        try {
            // Temporary files share the output's folder and fall back to the video's folder when
            // the output path has no parent.
            File stripDir = outDir != null ? outDir : video.getParentFile();
            silent = new File(stripDir, "sutui_silent_" + System.currentTimeMillis() + ".mp4");
            if (!stripAudio(video.getAbsolutePath(), silent.getAbsolutePath()) || !silent.isFile()) {
                if (lastError.length() == 0) lastError = "strip-before-mux-fail";
                return false;
            }
            // Both measures are taken because either can be missing or short. For example, a
            // metadata duration of 9,980 ms gives 9,980,000 us; a last frame at 9,966,667 us then
            // leaves the timeline at 9,980,000.
            long videoDurUs = probeMediaDurationUs(silent);
            long videoTrackEndUs = probeTrackEndPtsUs(silent, "video/");
            long timelineUs = Math.max(videoDurUs, videoTrackEndUs);
            if (timelineUs <= 0) {
                lastError = "video-duration-unknown";
                return false;
            }
            // Asking for 250 ms more audio than the video lets the sound reach past the last
            // frame. The final copy cuts the audio at the same margin.
            long needAudioUs = timelineUs + 250_000L;
            Log.i(TAG, "mux videoDurUs=" + timelineUs + " needUs=" + needAudioUs
                    + " v=" + video.getName() + " bgm=" + bgm.getName());

            aac = new File(outDir != null ? outDir : video.getParentFile(),
                    "sutui_bgm_aac_" + System.currentTimeMillis() + ".m4a");
            if (!encodeLoopedAacFromAny(bgm, aac, needAudioUs)) {
                if (lastError.length() == 0) lastError = "aac-encode-fail";
                return false;
            }

            long aacDurUs = probeMediaDurationUs(aac);
            long aacTrackEndUs = probeTrackEndPtsUs(aac, "audio/");
            long aacTimelineUs = Math.max(aacDurUs, aacTrackEndUs);
            // The encoded audio must reach at least 90% of the video timeline. For a 10,000,000 us
            // video that is 9,000,000 us; anything shorter is rejected before combining.
            if (aacTimelineUs < timelineUs * 9 / 10) {
                lastError = "aac-too-short aacUs=" + aacTimelineUs + " videoUs=" + timelineUs;
                Log.w(TAG, lastError);
                return false;
            }

            // The measured timeline is passed as the video duration, so the final check and the
            // audio cut-off use the same value computed above.
            boolean ok = muxVideoPlusAac(silent, aac, out, timelineUs);
            // A false result from renameTo turns into a failure, which then receives the generic
            // final-mux-fail reason.
            if (ok && outTargetSame) ok = out.renameTo(new File(strip(outPath)));
            if (!ok && lastError.length() == 0) lastError = "final-mux-fail";
            return ok;
        } catch (Throwable ex) {
            lastError = "mux-ex:" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
            Log.w(TAG, "mux", ex);
            return false;
        } finally {
            // Either file may still be null or may never have been created; safeDelete tolerates
            // both.
            safeDelete(silent);
            safeDelete(aac);
        }
    }

    /**
     * Copies the first video track into a new MP4 with timestamps rebased to zero; every other
     * track is dropped. It resets lastError itself, so it can also be called on its own. The
     * result counts only if the file exceeds 1024 bytes.
     */
    public static boolean stripAudio(String videoPath, String outPath) {
        lastError = "";
        File video = new File(strip(videoPath));
        File out = new File(strip(outPath));
        if (!video.isFile()) {
            lastError = "video-missing";
            return false;
        }
        File outDir = out.getParentFile();
        // The result of mkdirs is not checked; if the folder is still missing, creating the muxer
        // throws and the catch block reports it.
        if (outDir != null && !outDir.exists()) outDir.mkdirs();
        MediaExtractor vEx = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            vEx.setDataSource(video.getAbsolutePath());
            int vIdx = selectTrack(vEx, "video/");
            if (vIdx < 0) {
                lastError = "no-video-track";
                return false;
            }
            vEx.selectTrack(vIdx);
            MediaFormat vFmt = vEx.getTrackFormat(vIdx);
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            try {
                // Copying the rotation keeps portrait recordings upright. A format that cannot
                // supply it is ignored rather than failing the copy.
                if (vFmt.containsKey(MediaFormat.KEY_ROTATION)) {
                    muxer.setOrientationHint(vFmt.getInteger(MediaFormat.KEY_ROTATION));
                }
            } catch (Throwable ignored) {}
            // MediaMuxer requires every track to be added before start, and the single video track
            // is the only one.
            int dstV = muxer.addTrack(vFmt);
            muxer.start();
            // 只拷贝视频轨，首帧 PTS 归 0
            copyTrackNormalizePts(vEx, muxer, dstV, Long.MAX_VALUE);
            // stop finalizes the MP4 index. The size check afterwards catches a file that was
            // created but holds almost nothing.
            muxer.stop();
            boolean ok = out.isFile() && out.length() > 1024;
            Log.i(TAG, "stripAudio ok=" + ok + " bytes=" + out.length());
            return ok;
        } catch (Throwable ex) {
            lastError = "strip-ex:" + (ex.getMessage() != null ? ex.getMessage() : "err");
            Log.w(TAG, "stripAudio", ex);
            return false;
        } finally {
            // Both objects are released in every path, and their own failures are swallowed so the
            // original outcome is kept.
            try {
                vEx.release();
            } catch (Throwable ignored) {}
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Decodes the music once into memory, then feeds that PCM to an AAC encoder in a loop until
     * needAudioUs worth of frames is queued. The encoded samples are written into an MP4 container
     * at outAac. It returns false with a reason in lastError when the file is missing, too small,
     * or ends before 85% of the requested length.
     */
    private static boolean encodeLoopedAacFromAny(File bgm, File outAac, long needAudioUs) throws Exception {
        // 1) 解码 BGM → 16-bit PCM
        MediaExtractor bEx = new MediaExtractor();
        bEx.setDataSource(bgm.getAbsolutePath());
        int aIdx = selectTrack(bEx, "audio/");
        if (aIdx < 0) {
            lastError = "bgm-no-audio-track";
            bEx.release();
            return false;
        }
        bEx.selectTrack(aIdx);
        MediaFormat srcFmt = bEx.getTrackFormat(aIdx);
        String srcMime = srcFmt.containsKey(MediaFormat.KEY_MIME)
                ? srcFmt.getString(MediaFormat.KEY_MIME)
                : "";
        if (srcMime == null || srcMime.length() == 0) {
            lastError = "bgm-bad-mime";
            bEx.release();
            return false;
        }
        // These container values are only fallbacks. After decoding, the channel count is always
        // replaced, and the rate is replaced when the decoder reports at least 8000 Hz.
        int sampleRate = srcFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? srcFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                : 44100;
        int channels = srcFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? srcFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                : 2;
        if (channels < 1) channels = 1;
        if (channels > 2) channels = 2;
        if (sampleRate < 8000) sampleRate = 44100;
        Log.i(TAG, "encode bgm mime=" + srcMime + " rate=" + sampleRate + " ch=" + channels + " needUs=" + needAudioUs);

        List<byte[]> pcmChunks = new ArrayList<>();
        // The decode stops half a second past the needed length, so a long track is never decoded
        // in full. A shorter one is decoded completely and then looped by the feeding code below.
        long totalPcmBytes = decodeAllPcm(bEx, srcFmt, srcMime, pcmChunks, needAudioUs + 500_000L);
        bEx.release();
        // The PCM has the rate and (at most two) channels the decoder reported, which decodeAllPcm
        // writes back into srcFmt; they can differ from the container's (HE-AAC doubles the rate).
        int pcmRate = srcFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (pcmRate >= 8000) sampleRate = pcmRate;
        channels = srcFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (totalPcmBytes <= 0 || pcmChunks.isEmpty()) {
            lastError = "bgm-decode-empty";
            return false;
        }
        // Bytes per PCM frame: two bytes per channel, so 4 for stereo and 2 for mono. All feeding
        // arithmetic works in whole frames of this size.
        int align = channels * 2;
        long totalFrames = totalPcmBytes / Math.max(1, align);
        if (totalFrames <= 0) {
            lastError = "bgm-no-samples";
            return false;
        }

        // 2) 编码 AAC + 循环喂 PCM 直到 ≥ needAudioUs
        MediaFormat enc = MediaFormat.createAudioFormat(MIME_AAC, sampleRate, channels);
        enc.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        enc.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BITRATE);
        enc.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME_AAC);
        codec.configure(enc, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();

        MediaMuxer mux = null;
        int outTrack = -1;
        boolean muxStarted = false;
        boolean inDone = false;
        boolean outDone = false;
        int pcmReadIdx = 0;
        int pcmReadOffset = 0;
        long writtenSamples = 0;
        // The target is counted in frames. For example, 10,250,000 us at 44,100 Hz gives
        // 10,250,000 * 44,100 / 1,000,000 = 452,025 frames.
        long targetSamples = Math.max(1, (needAudioUs * sampleRate) / 1_000_000L);
        int muxedSamples = 0;
        long lastOutPts = -1;
        int idlePolls = 0;
        // The staging array grows to the codec's input capacity when that is larger than 16384, so
        // one copy can fill a whole input buffer.
        byte[] feedBuf = new byte[16384];
        ByteBuffer writeBuf = ByteBuffer.allocate(16384);
        try {
            // idlePolls counts consecutive polls that made no progress, each waiting up to
            // TIMEOUT_US. It is reset at the bottom of the loop, so the limit only ends a stalled
            // encoder.
            while (!outDone && idlePolls < 5000) {
                boolean fed = false;
                if (!inDone) {
                    int inIdx = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIdx >= 0) {
                        fed = true;
                        // End of stream is queued as an empty buffer on the first input slot
                        // obtained after the target is reached, never together with data.
                        if (writtenSamples >= targetSamples) {
                            // 输入已够，发 EOS
                            inDone = true;
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                            if (inBuf != null) {
                                int cap = inBuf.capacity();
                                if (cap > feedBuf.length) feedBuf = new byte[cap];
                                // Each buffer's timestamp comes from the frames queued before it.
                                // After 44,100 frames at 44,100 Hz, the next buffer starts at
                                // 1,000,000 us, so timestamps keep rising across loop restarts.
                                long ptsUs = writtenSamples * 1_000_000L / sampleRate;
                                int wrote = 0;
                                while (wrote < cap && writtenSamples < targetSamples) {
                                    // 读到末尾时回绕，实现循环
                                    if (pcmReadIdx >= pcmChunks.size()) {
                                        pcmReadIdx = 0;
                                        pcmReadOffset = 0;
                                    }
                                    byte[] chunk = pcmChunks.get(pcmReadIdx);
                                    if (pcmReadOffset >= chunk.length) {
                                        pcmReadIdx++;
                                        pcmReadOffset = 0;
                                        continue;
                                    }
                                    int avail = chunk.length - pcmReadOffset;
                                    int space = cap - wrote;
                                    int take = Math.min(avail, space);
                                    // 整数倍 channel*2 对齐
                                    take = take - (take % align);
                                    // A chunk tail shorter than one frame is skipped by moving the
                                    // read position to the chunk's end.
                                    if (take <= 0) {
                                        pcmReadOffset = chunk.length;
                                        continue;
                                    }
                                    // This keeps the frames written from exceeding targetSamples:
                                    // the last buffer is cut to exactly the remaining frames.
                                    long remainingBytes = align * (targetSamples - writtenSamples);
                                    if (take > remainingBytes) {
                                        int rest = (int) remainingBytes;
                                        take = rest - (rest % align);
                                    }
                                    if (take <= 0) break;
                                    System.arraycopy(chunk, pcmReadOffset, feedBuf, wrote, take);
                                    pcmReadOffset += take;
                                    wrote += take;
                                    writtenSamples += (take / align);
                                }
                                ((Buffer) inBuf).position(0);
                                ((Buffer) inBuf).limit(cap);
                                if (wrote > 0) {
                                    inBuf.put(feedBuf, 0, wrote);
                                }
                                codec.queueInputBuffer(inIdx, 0, wrote, ptsUs, 0);
                            } else {
                                // A slot without a buffer is returned empty, so the index is not
                                // lost.
                                codec.queueInputBuffer(inIdx, 0, 0, 0, 0);
                            }
                        }
                    }
                }

                // The output side is polled on every pass, whether or not input was queued, so
                // encoded data keeps draining while PCM is fed.
                int outIdx = codec.dequeueOutputBuffer(bi, TIMEOUT_US);
                // A pass that neither fed input nor got output counts as idle. If input was fed,
                // the pass falls through and resets the counter instead.
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!fed) {
                        idlePolls++;
                        continue;
                    }
                } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer is created only once the encoder reports its output format, which
                    // carries the codec setup data. For that reason, codec-config buffers are
                    // skipped when writing below.
                    MediaFormat outFmt = codec.getOutputFormat();
                    if (mux == null) {
                        mux = new MediaMuxer(outAac.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                        outTrack = mux.addTrack(outFmt);
                        mux.start();
                        muxStarted = true;
                    }
                } else if (outIdx >= 0) {
                    ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                    boolean eos = (bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // 走 muxer.writeSampleData(buffer, info) 直写
                    if (muxStarted && outBuf != null && bi.size > 0 && (bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        if (bi.size > writeBuf.capacity()) {
                            writeBuf = ByteBuffer.allocate(bi.size + 64);
                        }
                        ((Buffer) writeBuf).clear();
                        int prevPos = outBuf.position();
                        int prevLim = outBuf.limit();
                        ((Buffer) outBuf).position(bi.offset);
                        ((Buffer) outBuf).limit(bi.offset + bi.size);
                        writeBuf.put(outBuf);
                        ((Buffer) writeBuf).flip();
                        try {
                            ((Buffer) outBuf).position(prevPos);
                            ((Buffer) outBuf).limit(prevLim);
                        } catch (Throwable ignored) {}
                        // A separate info object with offset 0 describes the copy, since the
                        // codec's offset refers to its own buffer and not to writeBuf.
                        MediaCodec.BufferInfo bx = new MediaCodec.BufferInfo();
                        bx.offset = 0;
                        bx.size = bi.size;
                        bx.presentationTimeUs = bi.presentationTimeUs;
                        bx.flags = bi.flags;
                        mux.writeSampleData(outTrack, writeBuf, bx);
                        muxedSamples++;
                        if (bi.presentationTimeUs > lastOutPts) lastOutPts = bi.presentationTimeUs;
                    }
                    // Every output buffer goes back to the codec, including skipped ones;
                    // otherwise the encoder runs out of output slots and stalls.
                    codec.releaseOutputBuffer(outIdx, false);
                    if (eos) outDone = true;
                } else if (outIdx != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    continue;
                }
                idlePolls = 0;
            }
            // Reaching the idle limit before end of stream records how many samples were written
            // and the last timestamp, for diagnosis.
            if (!outDone) {
                lastError = "encode-timeout wrote=" + muxedSamples + " lastPts=" + lastOutPts;
            }
        } finally {
            // The codec is shut down before the muxer, and the muxer is stopped only if it was
            // started. Stopping a muxer that never started would throw, and that would mask the
            // result.
            try {
                codec.stop();
            } catch (Throwable ignored) {}
            try {
                codec.release();
            } catch (Throwable ignored) {}
            if (mux != null) {
                if (muxStarted) {
                    try {
                        mux.stop();
                    } catch (Throwable ignored) {}
                }
                try {
                    mux.release();
                } catch (Throwable ignored) {}
            }
        }
        // Success requires a real file with samples whose last timestamp reaches 85% of the
        // request. For example, 10,250,000 us requested needs a lastOutPts of at least 8,712,500.
        boolean outOk = outAac.isFile() && outAac.length() > 64 && muxedSamples > 0
                && lastOutPts >= (needAudioUs * 85 / 100);
        Log.i(TAG, "encode aac ok=" + outOk + " wrote=" + muxedSamples
                + " lastPts=" + lastOutPts + " need=" + needAudioUs
                + " samples=" + writtenSamples + "/" + targetSamples);
        // A reason already set, such as encode-timeout, is kept instead of being overwritten by
        // the shorter summary.
        if (!outOk && lastError.length() == 0) {
            lastError = "encode-short wrote=" + muxedSamples + " lastPts=" + lastOutPts
                    + " need=" + needAudioUs;
        }
        return outOk;
    }

    /**
     * 解码 PCM 到 chunked byte[] 列表。遇到 EOS 停；maxUs > 0 时按其限制总字节数。
     */
    private static long decodeAllPcm(MediaExtractor ext, MediaFormat srcFmt, String mime,
                                     List<byte[]> chunks, long maxUs) throws Exception {
        // The decoder is configured straight from the extractor's track format, and each decoded
        // output buffer becomes one byte array in chunks. The return value counts stored bytes
        // after the cut to two channels. As a side effect, the PCM's rate and channel count are
        // written back into srcFmt.
        MediaCodec dec = MediaCodec.createDecoderByType(mime);
        dec.configure(srcFmt, null, null, 0);
        dec.start();
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        int sampleRate = srcFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? srcFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
        int channels = srcFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? srcFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
        if (channels < 1) channels = 1;
        // align is the size of one stored frame, so at most 4 bytes for two 16-bit channels,
        // whatever the source channel count.
        int align = channels * 2; // 16-bit PCM，最多 2 声道
        if (align > 4) align = 4;
        // Bytes of one decoded frame: more than two channels are cut to their front pair below.
        int frameBytes = channels * 2;

        long totalPcmBytes = 0;
        // The budget is counted in stored bytes. For example, 44,100 Hz with maxUs of 10,750,000
        // and align 4 gives 44,100 * 10 * 4 = 1,764,000 bytes, since the whole seconds are
        // truncated before multiplying.
        long maxBytes = maxUs > 0
                ? Math.max(align, sampleRate * maxUs / 1_000_000L * align)
                : Long.MAX_VALUE;
        // Decoding starts from the first sync sample, so the stored PCM begins at the start of the
        // music.
        ext.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        boolean sawInputEos = false;
        boolean sawOutputEos = false;
        int idlePolls = 0;
        try {
            while (!sawOutputEos && idlePolls < 5000) {
                boolean fed = false;
                if (!sawInputEos) {
                    int inIdx = dec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = dec.getInputBuffer(inIdx);
                        int size = -1;
                        if (inBuf != null) {
                            ((Buffer) inBuf).position(0);
                            ((Buffer) inBuf).limit(inBuf.capacity());
                            size = ext.readSampleData(inBuf, 0);
                        }
                        // Input end of stream is sent when the extractor runs out of samples or
                        // the byte budget is already met. That way decoding stops early for long
                        // tracks.
                        if (size < 0 || totalPcmBytes >= maxBytes) {
                            dec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEos = true;
                        } else {
                            long pts = ext.getSampleTime();
                            // Negative sample times are clamped to 0 before being queued.
                            dec.queueInputBuffer(inIdx, 0, size, Math.max(0, pts), 0);
                            ext.advance();
                        }
                        fed = true;
                    }
                }

                int outIdx = dec.dequeueOutputBuffer(bi, TIMEOUT_US);
                if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!fed) {
                        idlePolls++;
                        continue;
                    }
                } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                        || outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // 按新的输出格式重算对齐与字节上限
                    try {
                        MediaFormat outFmt = dec.getOutputFormat();
                        if (outFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            sampleRate = outFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                        if (outFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            // frameBytes keeps the decoder's full channel count, while align is
                            // capped at two channels. For 6-channel output, that gives 12 and 4
                            // bytes.
                            frameBytes = Math.max(1, outFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) * 2;
                            channels = Math.min(2, outFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                            align = Math.max(1, channels) * 2;
                            if (maxUs > 0) {
                                maxBytes = Math.max(align, sampleRate * maxUs / 1_000_000L * align);
                            }
                        }
                    } catch (Throwable ignored) {}
                } else if (outIdx >= 0) {
                    ByteBuffer outBuf = dec.getOutputBuffer(outIdx);
                    boolean endOfStream = (bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (outBuf != null && bi.size > 0 && totalPcmBytes < maxBytes) {
                        int take = bi.size;
                        // The remaining stored-byte budget is scaled to decoded bytes. With 6
                        // channels and 400 stored bytes left, 400 * 12 / 4 = 1,200 decoded bytes
                        // may still be taken.
                        long remaining = (maxBytes - totalPcmBytes) * frameBytes / align;
                        if (take > remaining) {
                            take = (int) remaining;
                            // Only a cut buffer is trimmed to whole decoded frames; a buffer taken
                            // in full keeps the size the decoder reported.
                            take = take - (take % Math.max(1, frameBytes));
                        }
                        if (take > 0) {
                            byte[] tmp = new byte[take];
                            int prevPos = outBuf.position();
                            int prevLim = outBuf.limit();
                            ((Buffer) outBuf).position(bi.offset);
                            ((Buffer) outBuf).limit(bi.offset + take);
                            outBuf.get(tmp);
                            try {
                                ((Buffer) outBuf).position(prevPos);
                                ((Buffer) outBuf).limit(prevLim);
                            } catch (Throwable ignored) {}
                            if (frameBytes > align) {
                                // Each frame keeps its first two channels (front left and right).
                                byte[] front = new byte[tmp.length / frameBytes * align];
                                // Copies the first align bytes of each decoded frame. With 12-byte
                                // frames and align 4, bytes 0-3, 12-15, 24-27 and so on are kept.
                                for (int i = 0, o = 0; o < front.length; i += frameBytes, o += align) {
                                    System.arraycopy(tmp, i, front, o, align);
                                }
                                tmp = front;
                            }
                            chunks.add(tmp);
                            totalPcmBytes += tmp.length;
                        }
                    }
                    dec.releaseOutputBuffer(outIdx, false);
                    // Decoding ends at the decoder's end of stream or as soon as the budget is
                    // filled, even if more input is still queued.
                    if (endOfStream || totalPcmBytes >= maxBytes) sawOutputEos = true;
                } else {
                    // Other negative codes loop again without counting as progress.
                    continue;
                }
                idlePolls = 0;
            }
        } finally {
            try {
                dec.stop();
            } catch (Throwable ignored) {}
            try {
                dec.release();
            } catch (Throwable ignored) {}
        }
        // The PCM's own rate and channel count, for the caller's encoder.
        srcFmt.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        // align / 2 is the stored channel count, 1 or 2, which the encoder setup reads back.
        srcFmt.setInteger(MediaFormat.KEY_CHANNEL_COUNT, align / 2);
        return totalPcmBytes;
    }

    /**
     * Copies the silent video's video track and the AAC file's audio track into one MP4 without
     * decoding either. Audio is cut at the video length plus 250 ms, and the result is accepted
     * only if the audio reaches 90% of videoDurUs.
     */
    private static boolean muxVideoPlusAac(File videoSrc, File aacSrc, File out, long videoDurUs) throws Exception {
        MediaExtractor vEx = new MediaExtractor();
        MediaExtractor aEx = new MediaExtractor();
        MediaMuxer mux = null;
        try {
            vEx.setDataSource(videoSrc.getAbsolutePath());
            aEx.setDataSource(aacSrc.getAbsolutePath());
            int vIdx = selectTrack(vEx, "video/");
            int aIdx = selectTrack(aEx, "audio/");
            // Both source tracks must exist; the message carries both indexes, where -1 means
            // missing.
            if (vIdx < 0 || aIdx < 0) {
                lastError = "combine-tracks v=" + vIdx + " a=" + aIdx;
                return false;
            }
            vEx.selectTrack(vIdx);
            aEx.selectTrack(aIdx);
            MediaFormat vFmt = vEx.getTrackFormat(vIdx);
            MediaFormat aFmt = aEx.getTrackFormat(aIdx);
            mux = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            try {
                if (vFmt.containsKey(MediaFormat.KEY_ROTATION)) {
                    mux.setOrientationHint(vFmt.getInteger(MediaFormat.KEY_ROTATION));
                }
            } catch (Throwable ignored) {}
            // Both tracks are added before start, as MediaMuxer requires. The video rotation is
            // carried over the same way as in stripAudio.
            int dstV = mux.addTrack(vFmt);
            int dstA = mux.addTrack(aFmt);
            mux.start();
            // The whole video is written first and then the audio. The audio limit is the larger
            // of the measured timeline and the video's actual last timestamp, plus 250 ms.
            long vEndUs = copyTrackNormalizePts(vEx, mux, dstV, Long.MAX_VALUE);
            long aEndUs = copyTrackNormalizePts(aEx, mux, dstA, Math.max(videoDurUs, vEndUs) + 250_000L);
            mux.stop();
            // For example, with videoDurUs of 10,000,000, the copied audio must end at or after
            // 9,000,000 us.
            boolean ok = out.isFile() && out.length() > 1024 && aEndUs >= (videoDurUs * 9 / 10);
            Log.i(TAG, "combine ok=" + ok + " bytes=" + out.length()
                    + " vEnd=" + vEndUs + " aEnd=" + aEndUs + " videoDur=" + videoDurUs);
            if (!ok && lastError.length() == 0) {
                lastError = "combine-short vEnd=" + vEndUs + " aEnd=" + aEndUs + " videoDur=" + videoDurUs;
            }
            return ok;
        } finally {
            try {
                vEx.release();
            } catch (Throwable ignored) {}
            try {
                aEx.release();
            } catch (Throwable ignored) {}
            if (mux != null) {
                try {
                    mux.release();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Copies the extractor's selected track into the muxer and rebases timestamps so the first
     * sample is 0. It stops at end of data or at the first sample whose rebased time exceeds
     * maxUs, which is not written. It returns the largest rebased time written, or 0 if nothing
     * was.
     */
    private static long copyTrackNormalizePts(MediaExtractor ex, MediaMuxer mux, int dstTrack,
                                              long maxUs) throws Exception {
        long endUs = 0;
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        // One 1 MiB buffer is reused for every sample and cleared before each read.
        ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
        long basePts = -1;
        while (true) {
            ((Buffer) buf).clear();
            int size = ex.readSampleData(buf, 0);
            if (size < 0) return endUs;
            // A first sample at 66,733 us becomes 0, and a later one at 100,100 us becomes 33,367.
            // Negative results are clamped to 0.
            long pts = Math.max(0, ex.getSampleTime());
            if (basePts < 0) basePts = pts;
            long outPts = pts - basePts;
            if (outPts < 0) outPts = 0;
            if (outPts > maxUs) break;
            bi.offset = 0;
            bi.size = size;
            bi.presentationTimeUs = outPts;
            // Extractor flags are passed on as muxer flags; the extractor's sync flag has the same
            // value as MediaCodec's key-frame flag, so key frames stay marked.
            bi.flags = ex.getSampleFlags();
            ((Buffer) buf).position(0);
            ((Buffer) buf).limit(size);
            mux.writeSampleData(dstTrack, buf, bi);
            if (outPts > endUs) endUs = outPts;
            ex.advance();
        }
        ex.advance();
        return endUs;
    }

    /**
     * 时长采集：先读 MediaMetadataRetriever，拿不到时取各轨道 durationUs 的最大值。
     */
    private static long probeMediaDurationUs(File f) {
        // best stays in microseconds. It is 0 when neither the metadata nor any track gives a
        // positive duration.
        long best = 0;
        // MediaMetadataRetriever
        MediaMetadataRetriever r = null;
        try {
            r = new MediaMetadataRetriever();
            r.setDataSource(f.getAbsolutePath());
            String s = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (s != null && s.length() > 0) {
                // The metadata duration is a millisecond string. A parse or read failure is
                // swallowed, and the track-format fallback below is used instead.
                long ms = Long.parseLong(s);
                if (ms > 0) best = ms * 1000L;
            }
        } catch (Throwable ignored) {
        } finally {
            if (r != null) {
                try {
                    r.release();
                } catch (Throwable ignored) {}
            }
        }
        if (best > 0) return best;
        // MediaExtractor 取各轨道 duration 最大值（不一定存在）
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(f.getAbsolutePath());
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat fmt = ex.getTrackFormat(i);
                // Track durations are already in microseconds; the largest one across all tracks
                // is kept.
                if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                    long d = fmt.getLong(MediaFormat.KEY_DURATION);
                    if (d > best) best = d;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                ex.release();
            } catch (Throwable ignored) {}
        }
        return best;
    }

    /** 逐样本读取轨道，返回相对首帧的最大 pts。 */
    private static long probeTrackEndPtsUs(File f, String mimePrefix) {
        // Reads every sample of the first matching track, so the cost grows with file size. It
        // returns 0 when the track is missing or any read fails.
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(f.getAbsolutePath());
            int idx = selectTrack(ex, mimePrefix);
            if (idx < 0) return 0;
            ex.selectTrack(idx);
            long endUs = 0;
            long basePts = -1;
            ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
            // Only sample times are needed; the 64 KiB buffer just gives readSampleData a place to
            // put the data.
            while (ex.readSampleData(buf, 0) >= 0) {
                long pts = Math.max(0, ex.getSampleTime());
                if (basePts < 0) basePts = pts;
                long outPts = pts - Math.max(0, basePts);
                if (outPts > endUs) endUs = outPts;
                ex.advance();
            }
            return endUs;
        } catch (Throwable ignored) {
            return 0;
        } finally {
            try {
                ex.release();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Ignores a null file, a file that is missing and any failure to delete, so cleanup never
     * throws.
     */
    private static void safeDelete(File f) {
        try {
            if (f != null && f.exists()) f.delete();
        } catch (Throwable ignored) {}
    }

    private static String strip(String uri) {
        // A null path becomes "", which is never a file, so callers report it as missing.
        if (uri == null) return "";
        String s = uri.trim();
        if (s.startsWith("file://")) s = s.substring("file://".length());
        return s;
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, so "video/avc" matches
     * "video/". It returns -1 when none does.
     */
    private static int selectTrack(MediaExtractor ex, String mimePrefix) {
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat fmt = ex.getTrackFormat(i);
            String mime = fmt.containsKey(MediaFormat.KEY_MIME) ? fmt.getString(MediaFormat.KEY_MIME) : "";
            if (mime != null && mime.startsWith(mimePrefix)) return i;
        }
        return -1;
    }
}
