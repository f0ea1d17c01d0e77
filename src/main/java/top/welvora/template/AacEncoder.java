package top.welvora.template;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Hardware AAC encoder (audio/mp4a-latm).
 *
 * Takes PCM16 input through {@link #feed} and reports the encoder output
 * format via {@link Output#onFormat} and encoded frames via
 * {@link Output#onSample}, with PTS rebased so the output timeline starts at 0.
 */
class AacEncoder {

    interface Output {
        /** Called when the encoder reports its output format. csd-0 = AudioSpecificConfig. */
        void onFormat(MediaFormat format);
        /** One encoded AAC frame + its buffer info. */
        void onSample(ByteBuffer buf, MediaCodec.BufferInfo info);
    }

    private final int sampleRate;
    private final int channels;
    private final int bitrate;
    private final Output out;
    private MediaCodec codec;
    private long ptsUs = 0;    // sample-count driven encoder input PTS
    private long outBaseUs = -1; // rebase output PTS to 0

    AacEncoder(int sampleRate, int channels, int bitrate, Output out) {
        this.sampleRate = sampleRate;
        // Clamping to at least 1 keeps the frame-size divisor below from being zero.
        this.channels = Math.max(1, channels);
        this.bitrate = bitrate > 0 ? bitrate : 128000;
        this.out = out;
    }

    void start() throws Exception {
        MediaFormat f = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        f.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /** Drain any ready AAC output (cheap, non-blocking) — call regardless of input. */
    void pump() {
        if (codec == null) return;
        drain(false);
    }

    /** Feed one PCM16 buffer (len = bytes) + drain output. */
    void feed(byte[] pcm, int len) {
        if (codec == null || len <= 0) return;
        try {
            int off = 0;
            while (off < len) {
                int inIdx = codec.dequeueInputBuffer(0);
                // Draining once can free an input buffer. If none frees up, the unqueued rest of
                // this call is lost and ptsUs does not advance for it.
                if (inIdx < 0) {
                    drain(false);
                    inIdx = codec.dequeueInputBuffer(0);
                    if (inIdx < 0) break; // encoder backed up; drop the remainder
                }
                ByteBuffer ib = codec.getInputBuffer(inIdx);
                if (ib == null) break;
                ib.clear();
                int cap = ib.capacity();
                int take = Math.min(len - off, cap);
                ib.put(pcm, off, take);
                codec.queueInputBuffer(inIdx, 0, take, ptsUs, 0);
                // PCM16 uses 2 bytes per sample per channel, so a frame is channels * 2 bytes.
                int frames = take / (channels * 2);
                // Durations come from the frame count, truncated to whole microseconds per buffer.
                // For example, 4096 bytes of stereo PCM16 is 1024 frames, which at 44100 Hz adds
                // 23219 us.
                ptsUs += frames * 1_000_000L / sampleRate;
                off += take;
            }
            drain(false);
        } catch (Exception ignored) {
            // encoder errors are dropped silently
        }
    }

    private void drain(boolean eos) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int idx;
            try {
                idx = codec.dequeueOutputBuffer(info, 0);
            } catch (Exception e) {
                return;
            }
            // The timeout is 0, so the loop ends as soon as nothing is ready.
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (out != null) out.onFormat(codec.getOutputFormat());
                continue;
            }
            if (idx < 0) continue;
            ByteBuffer ob = codec.getOutputBuffer(idx);
            // Codec-config buffers are skipped because the AudioSpecificConfig reaches the caller
            // as csd-0 through onFormat.
            if (ob != null && out != null && info.size > 0
                    && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                // The first real sample's PTS becomes the base, so output starts at 0. Anything
                // earlier than the base is clamped to 0.
                if (outBaseUs < 0) outBaseUs = info.presentationTimeUs;
                long pts = info.presentationTimeUs - outBaseUs;
                info.presentationTimeUs = pts < 0 ? 0 : pts;
                out.onSample(ob, info);
            }
            // The buffer goes back to the codec right after onSample, so onSample must finish with
            // ob before it returns.
            try { codec.releaseOutputBuffer(idx, false); } catch (Exception ignored) {}
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
        }
    }

    void stop() {
        if (codec == null) return;
        try { codec.stop(); } catch (Exception ignored) {}
        try { codec.release(); } catch (Exception ignored) {}
        // With codec null, pump, feed and stop all become no-ops.
        codec = null;
    }
}
