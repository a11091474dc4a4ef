package com.example.speexandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The call's audio frames: 20 ms of 8 kHz 16-bit PCM (320 bytes) become one 38-byte Speex frame,
 * and back, as AudioProcess sends and plays them.
 */
public class SpeexTest {

	@Test
	public void framesOf320BytesRoundTripThrough38() {
		Speex speex = Speex.getInstance();
		byte[] speexFrame = new byte[38];
		byte[] pcm = new byte[320];
		long in = 0;
		long out = 0;
		// A few frames of a 440 Hz tone: the codec needs some to settle.
		for (int frame = 0; frame < 10; frame++) {
			byte[] tone = new byte[320];
			for (int i = 0; i < 160; i++) {
				short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 160 + i) / 8000.0));
				tone[2 * i] = (byte) s;
				tone[2 * i + 1] = (byte) (s >> 8);
			}
			assertEquals(38, speex.encodeSpeex(tone, speexFrame));
			speex.decodeSpeex(speexFrame, pcm);
			if (frame >= 5) {
				in += energy(tone);
				out += energy(pcm);
			}
		}
		speex.closeSpeex();
		assertTrue("decoded level " + out + " against " + in, out > in / 4 && out < in * 4);
	}

	private static long energy(byte[] pcm) {
		long sum = 0;
		for (int i = 0; i < pcm.length; i += 2) {
			int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sum += (long) s * s / 1000;
		}
		return sum;
	}
}
