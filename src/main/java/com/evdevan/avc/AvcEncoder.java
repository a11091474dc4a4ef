package com.evdevan.avc;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.evdevan.xunsmart.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps a MediaCodec H.264 encoder. It takes YV12 frames (the camera preview's Y, V, U planes),
 * converts them to the encoder's input layout, and returns output with the saved SPS/PPS header
 * put in front of each IDR frame.
 */
@SuppressLint("NewApi")
public class AvcEncoder {

    private MediaCodec codec;

    private byte[] yuvBuffer = null;
    private int frameRate;
    private int colorFormat;
    byte[] spsPpsHeader = null;
    int frameIndex = 0;

    int width;
    int height;

    public AvcEncoder(int width, int height, int frameRate, int bitrate) {

        LogUtil.debug(" AvcEncoder " + " AvcEncoder IN ");
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;

        // One 4:2:0 frame is a full Y plane plus two quarter-size chroma planes. For example,
        // 640x480 gives 307200 + 2 * 76800 = 460800 bytes. encodeFrame also reuses this buffer as
        // scratch space.
        yuvBuffer = new byte[width * height * 3 / 2];

        MediaCodecInfo mediaCodecInfo = findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);

        // With no AVC encoder the constructor returns here, leaving codec null.
        if (mediaCodecInfo == null) {
            LogUtil.debug(" AvcEncoder " + " evdevan: not support MediaCodeC........ ");
            return;
        }

        colorFormat = getColorFormat(mediaCodecInfo, MediaFormat.MIMETYPE_VIDEO_AVC);

        try {
            codec = MediaCodec.createByCodecName(mediaCodecInfo.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Requests a keyframe every second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /**
     * Returns whichever of planar or semi-planar 4:2:0 the codec lists first, or 0 if it lists
     * neither.
     */
    private int getColorFormat(MediaCodecInfo mediaCodecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);
        int format = 0;
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == colorFormat) {
                format = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                break;
            } else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == colorFormat) {
                format = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                break;
            }
        }
        return format;
    }

    /**
     * Returns the first encoder in MediaCodecList order that supports the MIME type, or null.
     */
    private MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }

            String[] types = mediaCodecInfo.getSupportedTypes();

            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return mediaCodecInfo;
                }
            }
        }

        return null;
    }

    public void release() {
        try {
            codec.stop();
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long computePtsUs(long frameIndex) {
        // Presentation time in microseconds. At 25 fps, frame 50 maps to 2,000,000.
        return 1000000L * frameIndex / frameRate;
    }

    /**
     * Encodes one YV12 frame into out; returns the number of bytes written,
     * 0 when no output is ready and -1 when the first output is not a header.
     */
    public int encodeFrame(byte[] in, byte[] out) {
        int result = 0;
        // Planar encoders get the chroma planes swapped into Y, U, V order; every other format
        // gets the interleaved layout, U first.
        if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == colorFormat) {
            yv12ToI420(in, yuvBuffer, width, height);
        } else {
            yv12ToNv12(in, yuvBuffer, width, height);
        }
        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            // A timeout of -1 blocks until an input buffer is free.
            int inputBufferIndex = codec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(yuvBuffer);
                codec.queueInputBuffer(inputBufferIndex, 0, yuvBuffer.length, computePtsUs(frameIndex++), 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A timeout of 0 only polls, so output for this frame may come on a later call and
            // result can be 0.
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                if (spsPpsHeader != null) {
                    System.arraycopy(outData, 0, out, 0, outData.length);
                    result += outData.length;
                } else {
                    ByteBuffer headerBuffer = ByteBuffer.wrap(outData);
                    // getInt reads the first four bytes big-endian, so 1 means the data starts
                    // with the 00 00 00 01 start code. That first output is kept as the header.
                    int startCode = headerBuffer.getInt();
                    if (startCode == 1) {
                        spsPpsHeader = new byte[outData.length];
                        System.arraycopy(outData, 0, spsPpsHeader, 0, outData.length);
                        System.arraycopy(outData, 0, out, 0, outData.length);
                        result += outData.length;
                    } else {
                        return -1;
                    }
                }
                codec.releaseOutputBuffer(outputBufferIndex, false);
            }

            // IDR frame: put the saved SPS/PPS header in front of it
            if (out[4] == 0x65) {
                // Byte 4 is the NAL header after a four-byte start code. The frame is parked in
                // yuvBuffer, the header is copied to the front of out, and the frame is appended
                // after it, so out must hold result plus the header length.
                System.arraycopy(out, 0, yuvBuffer, 0, result);
                System.arraycopy(spsPpsHeader, 0, out, 0, spsPpsHeader.length);
                System.arraycopy(yuvBuffer, 0, out, spsPpsHeader.length, result);
                result += spsPpsHeader.length;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the Y plane and interleaves the chroma samples, U first.
     */
    private void yv12ToNv12(byte[] yv12bytes, byte[] nv12bytes, int width, int height) {
        // The YV12 input is Y (width * height), then a V plane and a U plane of a quarter of that
        // each.
        int nLenY = width * height;
        int nLenU = nLenY / 4;
        System.arraycopy(yv12bytes, 0, nv12bytes, 0, width * height);
        for (int i = 0; i < nLenU; i++) {
            nv12bytes[nLenY + 2 * i + 0] = yv12bytes[nLenY + nLenU + i];            // U
            nv12bytes[nLenY + 2 * i + 1] = yv12bytes[nLenY + i];
        }
    }

    /**
     * Copies the Y plane and swaps the U and V planes.
     */
    private void yv12ToI420(byte[] yv12bytes, byte[] i420bytes, int width, int height) {
        // The output stays planar: Y, then the input's second chroma plane (U) at ySize, then its
        // first (V) at ySize * 5 / 4. For a 4x4 frame that is 16 Y bytes, U at 16 and V at 20.
        int ySize = width * height;
        System.arraycopy(yv12bytes, 0, i420bytes, 0, ySize);

        byte[] vPlane = new byte[ySize / 4];
        byte[] uPlane = new byte[vPlane.length];
        System.arraycopy(yv12bytes, ySize, vPlane, 0, vPlane.length);
        System.arraycopy(yv12bytes, ySize * 5 / 4, uPlane, 0, uPlane.length);
        System.arraycopy(uPlane, 0, i420bytes, ySize, uPlane.length);
        System.arraycopy(vPlane, 0, i420bytes, ySize * 5 / 4, vPlane.length);
    }

}
