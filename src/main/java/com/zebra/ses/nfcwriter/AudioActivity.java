/*
 * Turns the stored profile into a sequence of audio tones and plays them on a background thread
 * while a button starts and stops playback. onCreate encodes the profile bytes into the payload as
 * follows: Base64 text, then a CRC-8 byte, then Reed-Solomon blocks with 6 check bytes each. The
 * playback thread fills one 0.2 s frame of samples per loop pass, driven by playState. Each byte
 * becomes a chord of up to eight sine tones, one per set bit. The UI thread and the playback
 * thread share playState under stateLock, and progress is posted back to the UI with
 * runOnUiThread.
 */
package com.zebra.ses.nfcwriter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.io.ByteArrayOutputStream;

public class AudioActivity extends AppCompatActivity {

	/**
	 * Entry i is the tone for bit i of a byte, bit 0 at 1000 Hz up to bit 7 at 2500 Hz.
	 */
	private static final int BIT_FREQUENCIES[] = {1000, 1125, 1250, 1500, 1666, 2000, 2250, 2500};

    private String          profileName   = "";
    private TextView        profileText;
    private ProgressBar     progressBar;
    private Button          playButton;
    private ProfileStore    profileStore = ApplicationEx.getProfileStore();
    /**
     * One frame: 4410 samples at 22050 Hz is 0.2 s, so every symbol, whether the beep or a byte,
     * lasts 0.2 s.
     */
    private double[]        samples     = new double[4410];
    /**
     * Two bytes per 16-bit sample for the 4410-sample frame.
     */
    private byte[]          pcmBuffer   = new byte[8820];
    private AudioTrack      audioTrack;
    private Thread          playbackThread;
    private boolean         stopped      = false;
    /**
     * 0 is idle (silence), 1 is the 3000 Hz beep, 2 is the 0xAA marker, 3 is the 0x55 marker, and
     * 4 sends one payload byte per frame. Each of states 1 to 3 advances after a single frame.
     */
    private Integer         playState    = 0;
    // playState is boxed and reassigned, so both threads lock this instead
    private final Object    stateLock    = new Object();
    private byte[]          payload;
    /**
     * Index of the next payload byte to send. It is reset in state 3 and read by the UI runnables
     * for progress.
     */
    private int             payloadPosition;
	/**
	 * Used by encodeBlock over GF(256), so each Reed-Solomon block holds at most 256 symbols.
	 */
	private ReedSolomonEncoder encoder = new ReedSolomonEncoder(GenericGF.QR_CODE_FIELD_256);

	/**
	 * Mixes one tone per set bit into the current frame. With gain 0.125, all eight bits sum to at
	 * most 1.0. For example, 0xAA sets bits 1, 3, 5 and 7, which gives 1125, 1500, 2000 and 2500
	 * Hz.
	 */
	private void playByte(byte value) {
        for (int i=0; i < 8; i++) {
            if (((value >> i) & 1) == 1) addTone(BIT_FREQUENCIES[i], 0.125);
        }
    }

    /**
     * Adds, not replaces, a sine of freq Hz into samples, so several calls in one frame form a
     * chord. The caller must zero samples first.
     */
    private void addTone(int freq, double gain) {
        double multiplier    = freq * (1.0D/22050) * 2.0D * Math.PI;
        double fr_percentage = 0.07D; // percentage of fade in/out

        for (double x=0.0D; x < 4410; x++) {
            double mult = 1.0D;
            // The fade spans 7% of 4410, which is about 308.7 samples at each end. At x = 154 the
            // ramp gives mult of about 0.5, which softens the edges between frames.
            if (x < (4410 * fr_percentage)) {
                mult = x * (1.0D/(4410 * fr_percentage));
            }
            if (x > 4410 * (1 - fr_percentage)) {
                mult = (4410 - x) * (1.0D/(4410 * fr_percentage));
            }
            // multiplier times x is 2*pi*freq*x/22050, the phase at sample x. Each frame therefore
            // starts at phase 0.
            this.samples[(int)x] += (Math.sin(multiplier * x) * mult) * gain;
        }
    }

    // polynomial used: x^8 + x^2 + x + 1
    // polynomial coefficients used: 0x07  ( 0111 )
    public byte crc8(byte[] data, int len) {
        int crc = 0xFF; // register initial value
        for (int i=0; i < len; i++) {
            for (int j=0; j<8; j++) {
                boolean dataBit   = (( data[i] >> (7 - j)) & 0x1) == 1;
                boolean crcTopBit = (( crc >> 7 ) & 0x1) == 1;
                // The shift lets bits above bit 7 pile up in the int. They never feed back into
                // bits 0 to 7, and the top bit is read from bit 7 only.
                crc <<= 1;
                if (dataBit ^ crcTopBit) crc ^= 0x07;
            }
        }
        // The byte cast keeps only the low 8 bits, which hold the CRC-8 value.
        return (byte) (crc & 0xFFFF);
    }

    /**
     * Returns a new array one byte longer, with crc8 over all of data in the last slot.
     */
    public byte[] appendCrc(byte[] data) {
        byte[] result = new byte[data.length + 1];
        byte   crc    = crc8(data, data.length);

        for (int i=0; i < data.length; i++) result[i] = data[i];
        result[data.length] = crc;
        return result;
    }

    /**
     * Slots past the end of input stay zero, so the result always has len bytes.
     */
    public byte[] copyRange(byte[] input, int start, int len) {
        byte[] result = new byte[len];
        for (int i=0; i < len ;i++) {
            if (i + start >= input.length) return result;
            result[i] = input[i+start];
        }
        return result;
    }

    public byte[] encodeInChunks(byte[] data, int ecBytes) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int srcPos = 0;
            // Empty data skips the loop and returns an empty array. Otherwise each chunk is
            // non-empty, so encodeBlock never gets an empty chunk here.
            while (srcPos != data.length) {
                // Each block takes at most 256 - ecBytes data bytes, so data plus check
                // symbols never exceed 256. With 6, 600 bytes split as 250, 250 and 100 and come
                // out as 256 + 256 + 106 = 618.
                int    chunkLen =data.length - srcPos < (256-ecBytes) ? data.length - srcPos : (256-ecBytes);
                byte[] chunk    = copyRange(data, srcPos, chunkLen);
                srcPos += chunkLen;
                byte[] outData  = encodeBlock(chunk, ecBytes);
                byteArrayOutputStream.write(outData);
            }
        } catch (Exception e) {
            // After an exception, the bytes of any blocks already written are still returned.
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns data bytes followed by ecBytes check bytes. Null or empty input returns null.
     */
    public byte[] encodeBlock(byte[] inbytes, int ecBytes) {
        if (inbytes == null || inbytes.length == 0) {
            return null;
        }
        // The trailing ecBytes slots start at zero and are handed to the encoder along with the
        // data.
        int[] ecclist = new int[inbytes.length + ecBytes];
        // Bytes are masked to 0..255 because the encoder works on unsigned field symbols.
        for (int i=0; i < inbytes.length ;i++) ecclist[i] = inbytes[i] & 0xFF;
        // The encoder writes the check symbols into the last ecBytes entries of ecclist.
        encoder.encode(ecclist, ecBytes);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // write(int) keeps the low 8 bits, and every symbol already fits in a byte.
        for (int val : ecclist) bos.write(val);
        return bos.toByteArray();
    }

    public void onBackButton(View view) {
        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * Each pass builds one frame under stateLock, converts it to PCM outside the lock, and writes
     * it. Idle passes write silence, so the track stays fed until stopped is set.
     */
    private Runnable playbackLoop = new Runnable() {
        @Override
        public void run() {
            while (!stopped) {
                audioTrack.play();
                synchronized (stateLock) {
                    // Clearing is needed because addTone accumulates into samples.
                    for (int i=0; i < 4410; i++) samples[i] = 0.0;

                    switch (playState) {

                        // start off in idle
                        case 0:
                            try {
                                Thread.sleep(0);
                            } catch (Exception e) {}
                            break;

                        // add beep 3000hz gain 1.0
                        case 1:
                            addTone(3000, 1.0); playState++; break;

                        // add 0xAA (10101010)
                        case 2:
                            playByte((byte) 0xAA); playState++; break;

                        case 3:
                            // Position resets here, so every run sends the payload from its first
                            // byte.
                            payloadPosition = 0;
                            playByte((byte) 0x55);
                            playState++;
                            break;

                        case 4:
                            // When all bytes are sent, playback returns to idle and the UI is
                            // reset to the play state. This frame is silent.
                            if (payload.length <= payloadPosition) {
                                playState = 0;
                                // animate button
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(payload.length);
                                        playButton.setText(R.string.play);
                                        playButton.setBackgroundResource(R.color.play);
                                    }
                                });
                            } else {
                                playByte(payload[payloadPosition++]);
                                // update progress
                                if (payloadPosition % 2 == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setProgress(payloadPosition);
                                        }
                                    });
                                }
                            }
                            break;
                    }

                }
                // convert samples to 16-bit PCM
                int ptr = 0;
                for (int i=0; i < 4410; i++) {
                    // Scales the -1.0..1.0 range to 16-bit, then stores it little-endian, low byte
                    // first.
                    short result = (short) (samples[i] * 32767.0);
                    pcmBuffer[ptr++] = (byte) (result & 0xFF);
                    pcmBuffer[ptr++] = (byte) ((result & 0xFF00) >>> 8);
                }
                // The loop is paced by this write call. The track accepts audio only at 22050
                // samples per second, so one pass takes about one frame.
                audioTrack.write(pcmBuffer, 0, 8820); // 4410 samples * 2 bytes
            }
            // The track is stopped and released only after stopped becomes true.
            audioTrack.stop();
            audioTrack.release();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without a profile intent, the activity closes before the track or thread is created.
        if (!profileStore.hasProfileIntent(this, getIntent())) {
            finish();
            overridePendingTransition(0,0);
            return;
        }

        profileName     = profileStore.getProfileName();
        profileText     = findViewById(R.id.profile);
        progressBar     = findViewById(R.id.progressbar);
        playButton      = findViewById(R.id.button);
        profileText.setText(profileName);
        // This is a streaming, mono, 16-bit track at the same 22050 Hz rate that addTone assumes.
        audioTrack      = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO,
                                         AudioFormat.ENCODING_PCM_16BIT, 4410, AudioTrack.MODE_STREAM);

        // The thread starts in state 0, which never reads payload. The payload below only has to
        // exist once a click moves the state to 1.
        playbackThread  = new Thread(playbackLoop);
        playbackThread.start();

        // encode profile
        payload = encodeInChunks(appendCrc(Base64.encode(profileStore.getProfileBytes(), Base64.NO_WRAP)), 6);

        // toggle playback
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock keeps a state change from landing while the playback thread is partway
                // through building a frame.
                synchronized (stateLock) {
                    if (playState == 0) {
                        playButton.setText(R.string.stop);
                        playButton.setBackgroundResource(R.color.stop);
                        playState = 1;
                        progressBar.setProgress(0);
                        // The progress maximum is the encoded length, matching the payloadPosition
                        // values that state 4 reports.
                        progressBar.setMax(payload.length);
                    } else {
                        playState = 0;
                        playButton.setText(R.string.play);
                        playButton.setBackgroundResource(R.color.play);
                        progressBar.setProgress(0);
                    }
                }
            }
        });

        FirebaseAnalytics analytics = ApplicationEx.getAnalytics();
        if (analytics != null) {
            analytics.setCurrentScreen(this, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop sees this flag on its next pass. The join waits at most 400 ms for it to
        // release the track.
        stopped = true;
        try {
            playbackThread.join(400);
        } catch (Exception e) {}
    }
}
