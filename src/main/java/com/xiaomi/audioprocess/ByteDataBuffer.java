package com.xiaomi.audioprocess;

/**
 * A worker's scratch buffer of audio bytes; clear() empties it when the worker releases.
 */
public class ByteDataBuffer {
    private byte[] data = new byte[0];

    public void clear() {
        data = new byte[0];
    }
}
