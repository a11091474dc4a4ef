/*
 * Keeps one shared MediaPlayer behind a lazily created singleton. play builds the player on first
 * use, resets it, loads the sound's byte range from the asset descriptor and starts it looping.
 * stop releases the player and nulls it, so the next play creates a fresh one. The remembered
 * descriptor outlives stop.
 */
package com.evdevan.xunsmart.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one ring sound in a loop; play(Context) plays the last one again.
 */
public class AudioPlayer {
    private static AudioPlayer instance;
    private MediaPlayer player;
    private AssetFileDescriptor lastSound;

    /**
     * Synchronized so that two threads racing on first use cannot create two instances.
     */
    public static synchronized AudioPlayer getInstance() {
        if (instance == null)
            instance = new AudioPlayer();
        return instance;
    }

    public void prepare(Context context) {
        stop(context);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setLooping(true);
    }

    public void play(AssetFileDescriptor sound, Context context) {
        lastSound = sound;
        if (player == null)
            prepare(context);
        try {
            // reset returns the player to its idle state, so a new data source can be set even
            // while an earlier sound is playing.
            player.reset();
            player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            LogUtil.error("AudioPlayer play() Exp:" + e.getMessage());
        }
    }

    public void play(Context context) {
        if (lastSound != null)
            play(lastSound, context);
    }

    public void stop(Context context) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                LogUtil.error("AudioPlayer stop() Exp:" + e.getMessage());
            }
            player.release();
            player = null;
        }
    }
}
