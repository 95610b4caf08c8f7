/*
 * Records an MP4 by letting the caller draw frames into the H.264 encoder's input surface while a
 * separate thread reads mono 16-bit PCM from the microphone and feeds it to an AAC encoder. One
 * HandlerThread runs a drain loop that pulls encoded output from both codecs, adds each track when
 * its output format appears, starts the muxer only once every expected track exists, and writes
 * samples with timestamps that start at zero. start must run before getInputSurface returns a
 * surface. stop ends both streams, waits up to three seconds for both done flags, releases
 * everything and reports the path and elapsed wall time. The recording, done and muxerStarted
 * flags are shared by the caller, audio and drain threads.
 */
package com.sylelin.sutui.beauty;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * GPU 路线录制：MediaCodec Surface 输入 + AudioRecord PCM 直送 + 同步 MediaMuxer。
 */
public class SutuiBeautyVideoEncoder {

    private static final String TAG = "SutuiBeautyEnc";
    /**
     * A 10 ms wait is used for every input and output dequeue, so one drain pass never blocks long
     * on one codec while the other has output waiting.
     */
    private static final int TIMEOUT_US = 10_000;

    public interface Callback {
        void onStarted();
        void onFinished(String filePath, long durationMs);
        void onError(String message);
    }

    private final int width;
    private final int height;
    private final int bitrate;
    private final boolean withAudio;
    private final Callback callback;

    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private Surface inputSurface;
    private MediaMuxer muxer;

    /**
     * Track indices stay -1 until the matching codec reports its output format; tryStartMuxer
     * checks them to decide whether all tracks have been added.
     */
    private int videoTrack = -1;
    private volatile int audioTrack = -1;
    private volatile boolean muxerStarted;
    private volatile boolean recording;
    private volatile boolean videoDone;
    /**
     * audioDone starts true when there is no audio, so the drain loop and stop's wait depend only
     * on video in that case.
     */
    private volatile boolean audioDone;

    private HandlerThread drainThread;
    private Handler drainHandler;
    private AudioRecord audioRecord;
    private Thread audioThread;
    /**
     * Wall-clock start time; the duration stop reports is elapsed wall time, including the
     * shutdown wait, not the length of the written media.
     */
    private long startMs;
    /** 首视频帧 PTS（通常单调时钟），用于输出**从 0 起算**相对时间戳 */
    private long videoPtsBaseUs = -1L;
    /** 按**送入编码器**的 PCM 样本累计生成 PTS */
    private long audioSamplesSinceMux = 0L;
    /** 混流已 start 后，是否已对齐首段音频 */
    private volatile boolean audioPtsArmed;
    private File outFile;

    public SutuiBeautyVideoEncoder(int width, int height, int bitrateBps, boolean withAudio, Callback cb) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrateBps;
        this.withAudio = withAudio;
        this.callback = cb;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Order matters: the video encoder is configured for surface input at 30 fps with a keyframe
     * every second, then the optional AAC encoder at 44100 Hz mono and 128 kbps plus its
     * AudioRecord, then the muxer, then the drain thread, and finally the audio thread.
     */
    public void start(File outFile) throws Exception {
        this.outFile = outFile;
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec only allows createInputSurface after configure and before start; frames drawn
        // into this surface carry the timestamps that later reach rebaseVideoPts.
        inputSurface = videoCodec.createInputSurface();
        videoCodec.start();

        if (withAudio) {
            MediaFormat audioFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
            // A 16384-byte input limit is well above the 2048-byte reads in audioLoop, so every
            // read fits in one input buffer.
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioCodec.start();

            int minBuf = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The capture buffer is at least 4096 bytes, which for 16-bit mono is 2048 samples,
            // about 46 ms at 44100 Hz.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBuf, 4096));
        }

        muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            // A hint of 0 stores frames exactly as drawn, with no rotation metadata; a failure
            // here is only logged and recording continues.
            muxer.setOrientationHint(0);
        } catch (Throwable t) {
            Log.w(TAG, "setOrientationHint", t);
        }

        drainThread = new HandlerThread("sutui-beauty-drain");
        drainThread.start();
        drainHandler = new Handler(drainThread.getLooper());

        // These flags and timestamp anchors are reset before the drain loop is posted and the
        // audio thread started, so neither thread sees values left over from an earlier recording.
        recording = true;
        videoDone = false;
        audioDone = !withAudio;
        videoPtsBaseUs = -1L;
        audioSamplesSinceMux = 0L;
        audioPtsArmed = false;
        startMs = System.currentTimeMillis();

        // The drain loop runs as a single posted task that occupies the drain looper until both
        // done flags are set.
        drainHandler.post(this::drainLoop);
        if (withAudio && audioRecord != null) {
            // Recording starts before the reader thread, so that thread's first read is made on an
            // active AudioRecord.
            audioRecord.startRecording();
            audioThread = new Thread(this::audioLoop, "sutui-beauty-audio");
            audioThread.start();
        }
        if (callback != null) callback.onStarted();
    }

    /**
     * Clearing recording makes audioLoop exit and queue its end-of-stream buffer. The audio thread
     * is joined for up to 2 s before the recorder is stopped. Release then happens after both
     * streams finish or after 3 s, whichever comes first.
     */
    public void stop() {
        recording = false;
        try {
            // A surface-input encoder is ended with signalEndOfInputStream rather than with an
            // empty input buffer; the drain loop then sees the EOS flag on the last video output.
            if (videoCodec != null) videoCodec.signalEndOfInputStream();
        } catch (Throwable t) {
            Log.w(TAG, "signalEndOfInputStream", t);
        }
        if (audioThread != null) {
            try { audioThread.join(2000); } catch (InterruptedException ignored) {}
            audioThread = null;
        }
        try {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
        } catch (Throwable ignored) {}
        audioRecord = null;

        // 等待 encoder drain 把 EOS 写完
        long deadline = System.currentTimeMillis() + 3000L;
        // Polls every 30 ms; the drain thread sets both flags when it sees each codec's EOS
        // output.
        while (System.currentTimeMillis() < deadline && !(videoDone && audioDone)) {
            try { Thread.sleep(30); } catch (InterruptedException ignored) {}
        }
        releaseCodecs();

        // Clamped at 0 in case the wall clock moved backwards during recording.
        long dur = Math.max(0L, System.currentTimeMillis() - startMs);
        String path = outFile != null ? outFile.getAbsolutePath() : "";
        if (callback != null) callback.onFinished(path, dur);
    }

    /**
     * 依「已交给 AAC 编码器」的 PCM 样本数推算 PTS（微秒），与混流输出轨道时间轴一致。
     */
    private long nextAudioPtsUs(int pcmBytes) {
        // Before the muxer starts, every buffer is stamped 0. audioLoop queues audio then only
        // until the encoder reports its format, and that output is not written.
        if (!muxerStarted) {
            return 0L;
        }
        // On the first call after the muxer starts, the sample count is reset once, so the audio
        // timeline begins at zero there.
        if (!audioPtsArmed) {
            audioSamplesSinceMux = 0L;
            audioPtsArmed = true;
        }
        // The timestamp is taken before this buffer's samples are added, so each buffer gets its
        // start time. With 2048-byte reads (1024 samples) the first three buffers get 0, 23219 and
        // 46439 µs.
        long pts = (audioSamplesSinceMux * 1000_000L) / 44100L;
        // Two bytes per sample because the PCM is 16-bit mono; a negative byte count adds nothing.
        audioSamplesSinceMux += Math.max(0, pcmBytes / 2);
        return pts;
    }

    /**
     * The first frame written after the muxer starts becomes time 0, and later frames subtract it.
     * Example: a base of 5,000,000 µs and a frame at 5,033,333 gives 33,333. Frames earlier than
     * the base are clamped to 0.
     */
    private long rebaseVideoPts(long ptsUs) {
        if (videoPtsBaseUs < 0L) videoPtsBaseUs = ptsUs;
        long rel = ptsUs - videoPtsBaseUs;
        return rel >= 0L ? rel : 0L;
    }

    /**
     * Reads up to 2048 bytes per pass. Audio is fed before the muxer starts only until the AAC
     * encoder has reported its output format (some encoders report it only after some input);
     * its output before the muxer starts is discarded, so the audio track begins at muxer start
     * rather than at start().
     */
    private void audioLoop() {
        byte[] buf = new byte[2048];
        while (recording && audioCodec != null && audioRecord != null) {
            int n = audioRecord.read(buf, 0, buf.length);
            if (n <= 0) continue;
            if (!muxerStarted && audioTrack >= 0) continue;
            try {
                int inIdx = audioCodec.dequeueInputBuffer(TIMEOUT_US);
                if (inIdx >= 0) {
                    ByteBuffer inBuf = audioCodec.getInputBuffer(inIdx);
                    if (inBuf != null) {
                        inBuf.clear();
                        inBuf.put(buf, 0, n);
                        long pts = nextAudioPtsUs(n);
                        audioCodec.queueInputBuffer(inIdx, 0, n, pts, 0);
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "audioLoop", t);
                // Any codec failure ends the read loop and falls through to the end-of-stream
                // attempt below.
                break;
            }
        }
        // EOS
        try {
            if (audioCodec != null) {
                // One 10 ms attempt is made for an input buffer. The end-of-stream timestamp
                // continues the sample count, so it follows the last audio buffer queued.
                int idx = audioCodec.dequeueInputBuffer(TIMEOUT_US);
                if (idx >= 0) {
                    long eosPts = muxerStarted ? nextAudioPtsUs(0) : 0L;
                    audioCodec.queueInputBuffer(idx, 0, 0, eosPts,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Services video and then audio on each pass. Progress means some output or a format change
     * was handled; an idle pass sleeps 5 ms on top of the dequeue waits. Exits only when both done
     * flags are set.
     */
    private void drainLoop() {
        MediaCodec.BufferInfo vInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo aInfo = new MediaCodec.BufferInfo();
        while (true) {
            if (videoDone && audioDone) break;
            boolean progress = false;
            // Each drain marks its stream done once stop has released the codec, so a stop that
            // timed out still ends this loop.
            if (!videoDone) progress = drainVideo(vInfo) || progress;
            if (!audioDone) progress = drainAudio(aInfo) || progress;
            if (!progress) {
                try { Thread.sleep(5); } catch (InterruptedException ignored) {}
            }
            if (!recording && videoDone && audioDone) break;
        }
    }

    /**
     * Returns true when it consumed an output buffer or a format change. Output that arrives
     * before the muxer has started, for example while it waits for the audio track, is released
     * without being written.
     */
    private boolean drainVideo(MediaCodec.BufferInfo info) {
        try {
            if (videoCodec == null) {
                videoDone = true;
                return false;
            }
            int idx = videoCodec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (videoTrack < 0) {
                    videoTrack = muxer.addTrack(videoCodec.getOutputFormat());
                    tryStartMuxer();
                }
                return true;
            }
            if (idx >= 0) {
                ByteBuffer out = videoCodec.getOutputBuffer(idx);
                if (out != null && info.size > 0 && muxerStarted) {
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    // Only frames that are actually written are rebased, so the base is the first
                    // muxed frame rather than the first encoded one.
                    info.presentationTimeUs = rebaseVideoPts(info.presentationTimeUs);
                    muxer.writeSampleData(videoTrack, out, info);
                }
                // Every output buffer is released, written or not, so the encoder keeps getting
                // buffers to fill.
                videoCodec.releaseOutputBuffer(idx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    videoDone = true;
                }
                return true;
            }
        } catch (IllegalStateException ise) {
            // stop/release 竞态：encoder 已 Released/EOS
            Log.w(TAG, "drainVideo stopped: " + ise.getMessage());
            // Reached when stop has already stopped or released the codec while this thread was
            // still dequeuing; marking video done lets the loop finish.
            videoDone = true;
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "drainVideo err", t);
            videoDone = true;
            return false;
        }
        return false;
    }

    /**
     * Same steps as drainVideo. Audio timestamps were already made relative by nextAudioPtsUs, so
     * they are written unchanged.
     */
    private boolean drainAudio(MediaCodec.BufferInfo info) {
        try {
            if (audioCodec == null) {
                audioDone = true;
                return false;
            }
            int idx = audioCodec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (audioTrack < 0) {
                    audioTrack = muxer.addTrack(audioCodec.getOutputFormat());
                    tryStartMuxer();
                }
                return true;
            }
            if (idx >= 0) {
                ByteBuffer out = audioCodec.getOutputBuffer(idx);
                if (out != null && info.size > 0 && muxerStarted) {
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    muxer.writeSampleData(audioTrack, out, info);
                }
                audioCodec.releaseOutputBuffer(idx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    audioDone = true;
                }
                return true;
            }
        } catch (Throwable t) {
            // A stop that timed out has released the codec or the muxer while this thread was
            // still draining; marking audio done lets the loop finish.
            Log.w(TAG, "drainAudio stopped", t);
            audioDone = true;
            return false;
        }
        return false;
    }

    /**
     * MediaMuxer needs every track added before start. Whichever codec reports its format last
     * triggers the start, and the timestamp anchors are reset so both timelines begin at the first
     * sample after it.
     */
    private void tryStartMuxer() {
        if (muxerStarted) return;
        if (videoTrack >= 0 && (!withAudio || audioTrack >= 0)) {
            muxer.start();
            muxerStarted = true;
            // 混流刚开始：清零 PTS 锚点
            audioSamplesSinceMux = 0L;
            audioPtsArmed = false;
            videoPtsBaseUs = -1L;
        }
    }

    /**
     * The muxer is finalized first. It is stopped only if it was started, because stopping an
     * unstarted MediaMuxer throws. Each release has its own try, so one failure does not skip the
     * rest. quitSafely lets already-queued drain work finish.
     */
    private void releaseCodecs() {
        try {
            if (muxer != null) {
                if (muxerStarted) muxer.stop();
                muxer.release();
            }
        } catch (Throwable t) {
            Log.w(TAG, "muxer release", t);
        }
        muxer = null;
        try { if (videoCodec != null) { videoCodec.stop(); videoCodec.release(); } } catch (Throwable ignored) {}
        videoCodec = null;
        try { if (audioCodec != null) { audioCodec.stop(); audioCodec.release(); } } catch (Throwable ignored) {}
        audioCodec = null;
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (drainThread != null) {
            drainThread.quitSafely();
            drainThread = null;
        }
    }
}
