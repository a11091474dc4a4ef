package com.example.speexandroid;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * Speex narrowband codec for the call audio: 8 kHz 16-bit mono PCM frames of 320 bytes (20 ms)
 * to 38-byte Speex frames and back, over the pure-Java codec org.xiph.speex.
 */
public class Speex {
    /** Narrowband mode (8 kHz); quality 8 gives 15 kbit/s, 38 bytes a frame. */
    private static final int MODE_NB = 0;
    private static final int QUALITY = 8;
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_BYTES = 320;

    private static Speex instance;

    private SpeexEncoder encoder;
    private SpeexDecoder decoder;

    public static synchronized Speex getInstance() {
        if (instance == null) {
            instance = new Speex();
        }
        return instance;
    }

    /**
     * Encodes one PCM frame (a shorter one is padded with silence) into out; returns the number
     * of bytes written, 0 when nothing was encoded.
     */
    public synchronized int encodeSpeex(byte[] pcm, byte[] out) {
        if (encoder == null) {
            encoder = new SpeexEncoder();
            encoder.init(MODE_NB, QUALITY, SAMPLE_RATE, 1);
        }
        byte[] frame = new byte[FRAME_BYTES];
        System.arraycopy(pcm, 0, frame, 0, Math.min(pcm.length, FRAME_BYTES));
        if (!encoder.processData(frame, 0, FRAME_BYTES)) {
            return 0;
        }
        if (encoder.getProcessedDataByteSize() > out.length) {
            return 0;
        }
        return encoder.getProcessedData(out, 0);
    }

    /**
     * Decodes one Speex frame into pcm; returns the number of PCM bytes written, 0 when the frame
     * could not be decoded.
     */
    public synchronized int decodeSpeex(byte[] speex, byte[] pcm) {
        if (decoder == null) {
            decoder = new SpeexDecoder();
            decoder.init(MODE_NB, SAMPLE_RATE, 1, false);
        }
        try {
            decoder.processData(speex, 0, speex.length);
        } catch (StreamCorruptedException e) {
            return 0;
        }
        if (decoder.getProcessedDataByteSize() > pcm.length) {
            return 0;
        }
        return decoder.getProcessedData(pcm, 0);
    }

    /**
     * Drops the codec state; the next encode or decode starts a fresh one.
     */
    public synchronized void closeSpeex() {
        encoder = null;
        decoder = null;
    }
}
