package top.welvora.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AacEncoderTest {
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<Long> stamps = new ArrayList<>();
    private final List<Integer> sizes = new ArrayList<>();

    private final AacEncoder.Output output = new AacEncoder.Output() {
        @Override
        public void onFormat(MediaFormat format) {
            formats.add(format);
        }

        @Override
        public void onSample(ByteBuffer buf, MediaCodec.BufferInfo info) {
            stamps.add(info.presentationTimeUs);
            sizes.add(info.size);
        }
    };

    @Test
    public void encodesPcmIntoSamplesTimedFromZero() throws Exception {
        // The device's encoder, stood in by one that turns each 4096-byte input into a 512-byte frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 512, (in, out) -> {
                    out.put(new byte[512]);
                    in.position(in.limit());
                }));
        AacEncoder encoder = new AacEncoder(44100, 2, 0, output);
        encoder.feed(new byte[4096], 4096);
        assertTrue(stamps.isEmpty());

        encoder.start();
        byte[] pcm = new byte[4096 * 3];
        encoder.feed(pcm, 4096);
        encoder.feed(pcm, pcm.length);
        encoder.pump();
        assertEquals(1, formats.size());
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, formats.get(0).getString(MediaFormat.KEY_MIME));
        // 4096 bytes of stereo PCM16 are 1024 frames: 23219 us at 44100 Hz.
        assertArrayEquals(new Long[] {0L, 23219L, 46438L, 69657L}, stamps.toArray(new Long[0]));
        assertEquals(512, (int) sizes.get(0));

        encoder.stop();
        encoder.feed(pcm, 4096);
        encoder.pump();
        assertEquals(4, stamps.size());
    }
}
