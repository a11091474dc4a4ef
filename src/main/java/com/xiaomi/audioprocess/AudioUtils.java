package com.xiaomi.audioprocess;

import android.media.audiofx.AcousticEchoCanceler;

/**
 * What the device offers for echo cancellation on the call's recording.
 */
public class AudioUtils {

    public static boolean isAcousticEchoCancelerSupported() {
        return AcousticEchoCanceler.isAvailable();
    }

    /**
     * The built-in canceller is used wherever the platform offers it.
     */
    public static boolean isAcousticEchoCancelerApproved() {
        return isAcousticEchoCancelerSupported();
    }
}
