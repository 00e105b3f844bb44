/*
 * Exercises AudioActivity through Robolectric's shadow audio track. A listener turns every written
 * PCM buffer into a frame of samples, dropping leading silence and keeping at most 500 frames.
 * Tests read each frame's tones back into a byte with a single-bin transform. They then check the
 * lead-in and sync bytes, the Reed-Solomon block and CRC, the stop button, and files that must not
 * play.
 */
package com.zebra.ses.nfcwriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    /**
     * Bit i of a symbol is carried by the tone at index i, and chord reads the bits back in this
     * order.
     */
    private static final int[] BIT_FREQUENCIES = {1000, 1125, 1250, 1500, 1666, 2000, 2250, 2500};

    private final byte[] profile = TestFiles.profile(40);
    private final List<short[]> frames = new ArrayList<>();
    /**
     * Rebuilds signed 16-bit samples from little-endian pairs: the low byte is masked, and the
     * high byte is shifted with its sign. Bytes 0x34, 0x12 give 0x1234.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> {
        short[] frame = new short[data.length / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        // The audio thread fills the list while the test thread reads it, so every access locks
        // it. The 500-frame cap bounds memory for long profiles.
        synchronized (frames) {
            // idle frames before the first tone are not kept
            if ((!frames.isEmpty() || !silent(frame)) && frames.size() < 500) {
                frames.add(frame);
            }
        }
    };
    private ActivityController<AudioActivity> controller;
    private File bin;

    @Before
    public void record() throws Exception {
        bin = TestFiles.write("Tones.bin", profile);
        ShadowAudioTrack.addAudioDataListener(recorder);
    }

    @After
    public void leave() {
        ShadowAudioTrack.removeAudioDataListener(recorder);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static boolean silent(short[] frame) {
        for (short sample : frame) {
            if (sample != 0) {
                return false;
            }
        }
        return true;
    }

    /** Amplitude of one frequency in a 22,050 Hz frame. */
    private static double amplitude(short[] frame, int frequency) {
        double re = 0, im = 0;
        for (int n = 0; n < frame.length; n++) {
            re += frame[n] * Math.cos(2 * Math.PI * frequency * n / 22050);
            im += frame[n] * Math.sin(2 * Math.PI * frequency * n / 22050);
        }
        return 2 * Math.hypot(re, im) / frame.length;
    }

    /** The byte whose chord a frame holds: each bit's tone is about 0.125 full scale, or absent. */
    private static int chord(short[] frame) {
        int value = 0;
        for (int bit = 0; bit < 8; bit++) {
            // A tone at 0.125 of full scale is about 4,096, so 2,000 splits present from absent
            // with roughly twice the margin.
            if (amplitude(frame, BIT_FREQUENCIES[bit]) > 2000) {
                value |= 1 << bit;
            }
        }
        return value;
    }

    private AudioActivity start(String fileName) {
        controller = Robolectric.buildActivity(AudioActivity.class, new Intent().putExtra("NFCFileName", fileName)).setup();
        return controller.get();
    }

    /**
     * Polls up to 2,000 times, 10 ms apart (about 20 s), and runs queued main-looper tasks between
     * sleeps so posted UI updates land. On timeout it returns quietly and leaves the next
     * assertions to fail.
     */
    private void waitUntil(Button button, int text) throws InterruptedException {
        for (int i = 0; i < 2000 && !button.getText().toString().equals(button.getContext().getString(text)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int frameCount() {
        synchronized (frames) {
            return frames.size();
        }
    }

    @Test
    public void playsTheProfileToItsEnd() throws Exception {
        AudioActivity activity = start(bin.getPath());
        assertEquals("Tones", ((TextView) activity.findViewById(R.id.profile)).getText().toString());
        Button button = activity.findViewById(R.id.button);
        ProgressBar progress = activity.findViewById(R.id.progressbar);

        button.performClick();
        assertEquals(activity.getString(R.string.stop), button.getText().toString());
        waitUntil(button, R.string.play);
        assertEquals(activity.getResources().getColor(R.color.play), ((ColorDrawable) button.getBackground()).getColor());

        // Base64 of the 40 bytes is 56 characters, a CRC-8 makes 57, six check bytes 63
        assertEquals(63, progress.getMax());
        assertEquals(63, progress.getProgress());
        List<short[]> played;
        synchronized (frames) {
            // Playback starts with a loud 3,000 Hz lead-in frame and the sync bytes 0xAA and 0x55,
            // then one frame for each of the block's 63 symbols.
            played = new ArrayList<>(frames.subList(0, 3 + 63));
        }
        assertTrue(amplitude(played.get(0), 3000) > 16000);
        assertEquals(0xAA, chord(played.get(1)));
        assertEquals(0x55, chord(played.get(2)));

        int[] block = new int[63];
        for (int i = 0; i < 63; i++) {
            block[i] = chord(played.get(3 + i));
        }
        // Decoding corrects the array in place and throws if six check symbols cannot repair it.
        // The first 57 entries are then the Base64 text and its CRC.
        new ReedSolomonDecoder(GenericGF.QR_CODE_FIELD_256).decode(block, 6);
        byte[] data = new byte[57];
        for (int i = 0; i < 57; i++) {
            data[i] = (byte) block[i];
        }
        assertEquals(activity.crc8(data, 56), data[56]);
        assertArrayEquals(Arrays.copyOfRange(profile, 8, profile.length), Base64.decode(Arrays.copyOf(data, 56), Base64.DEFAULT));
    }

    @Test
    public void crcAndReedSolomonBlocks() throws Exception {
        AudioActivity activity = start(bin.getPath());

        // One fixed check value for "123456789" pins down the exact CRC-8 variant.
        assertEquals((byte) 0xFB, activity.crc8("123456789".getBytes(), 9));

        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        byte[] encoded = activity.encodeInChunks(data, 6);
        // Blocks of 250 data bytes each gain 6 check bytes: 256 + 256 + 106 = 618. That is why the
        // loop below steps by 256.
        assertEquals(618, encoded.length);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        for (int start = 0; start < encoded.length; start += 256) {
            int[] block = new int[Math.min(256, encoded.length - start)];
            for (int i = 0; i < block.length; i++) {
                block[i] = encoded[start + i] & 0xff;
            }
            block[3] ^= 0x5A; // one damaged symbol is corrected
            new ReedSolomonDecoder(GenericGF.QR_CODE_FIELD_256).decode(block, 6);
            // Drops each block's six trailing check bytes, so the blocks join back into the
            // original data.
            for (int i = 0; i < block.length - 6; i++) {
                decoded.write(block[i]);
            }
        }
        assertArrayEquals(data, decoded.toByteArray());
    }

    @Test
    public void aSecondPressStopsAtOnce() throws Exception {
        // some 4,000 frames, far more than play before the second press
        AudioActivity activity = start(TestFiles.write("Long.bin", TestFiles.profile(3000)).getPath());
        Button button = activity.findViewById(R.id.button);

        button.performClick();
        // Waits until ten frames have sounded, so the second press lands mid-playback.
        while (frameCount() < 10) {
            Thread.sleep(5);
        }
        button.performClick();
        // Frames after this count are the ones checked for silence; the frame at the count itself
        // is skipped.
        int stoppedAt = frameCount();
        assertEquals(activity.getString(R.string.play), button.getText().toString());
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressbar)).getProgress());

        // The track keeps writing buffers after the stop, so 20 more frames arrive to inspect.
        while (frameCount() < stoppedAt + 20) {
            Thread.sleep(5);
        }
        synchronized (frames) {
            // at most the frame in flight at the press still sounds
            for (short[] frame : frames.subList(stoppedAt + 1, stoppedAt + 20)) {
                assertTrue(silent(frame));
            }
        }
    }

    @Test
    public void aMissingOrInvalidFileClosesTheScreen() throws Exception {
        File text = TestFiles.write("Notes.txt", "not a profile");
        // A null name, a path to no file, and a file with an unsupported extension must each
        // finish the activity during setup.
        for (String fileName : new String[]{null, bin.getParent() + "/Missing.bin", text.getPath()}) {
            assertTrue(String.valueOf(fileName), start(fileName).isFinishing());
            controller = null;
        }
    }
}
