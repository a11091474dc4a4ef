/*
 * Runs a two-way voice pipeline on Android around one shared instance. A record thread reads
 * 16-bit mono PCM from the microphone, queues each chunk, Speex-encodes a queued chunk and hands
 * the encoded bytes to a callback. A play thread takes incoming frames from a bounded queue,
 * Speex-decodes their first 38 bytes and writes the PCM to an AudioTrack. The recorder's audio
 * session id is shared with the player and with the platform echo canceller, noise suppressor and
 * gain control. Callers set rates with setAudioParams, call start(), then startRecord and
 * startPlay; stop() ends both threads, clears the queues and releases the effects, and setCanCall
 * gates both loops.
 */
package com.xiaomi.audioprocess;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;

import com.example.speexandroid.Speex;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressLint("NewApi")
public class AudioProcess {

    public static final String TAG = "AudioProcess";

    /**
     * Created by the first getInstance call; later calls return it and ignore their Context.
     */
    private static AudioProcess audioprocess = null;

    Thread playThread = null;
    Thread recordThread = null;

    AudioPlayThread mAudioPlayThread = null;
    AudioRecordThread mAudioRecordThread = null;
    /**
     * Sizes are byte counts for 16-bit mono audio: 320 bytes is 160 samples, which is 20 ms at
     * 8000 Hz or 10 ms at 16000 Hz.
     */
    int mPlaySampleSize, mPlayAudioSampleRate;
    int mRecordSampleSize, mRecordAudioSampleRate;

    boolean mEnableAec = false;
    boolean mEnableBuildInAec = false;
    boolean mIsStart = false;
    /**
     * Volatile because the play thread reads it when it chooses speakerphone routing.
     */
    volatile boolean mHeadSetOn = false;

    private AcousticEchoCanceler mAcousticEchoCanceler = null;

    private NoiseSuppressor mNoiseSuppressor = null;
    private AutomaticGainControl mAutomaticGainControl = null;
    /**
     * Written by the record thread once recording starts and read by the play thread to join the
     * same session; 0 means no session, and releaseBuildInAec resets it to 0.
     */
    volatile int mAECSessionId = 0;
    volatile int mVolume = 0;

    ConditionVariable mConditionVariable = new ConditionVariable();

    AudioManager mAudioManager = null;

    private Speex speex = null;

    public static AudioProcess getInstance(Context context) {
        if (audioprocess == null) {
            audioprocess = new AudioProcess(context);
        }
        return audioprocess;
    }

    /**
     * Bounded queues: put blocks once 60 play frames or 30 send frames are waiting, so a stalled
     * consumer stalls its producer.
     */
    LinkedBlockingQueue<AudioFrame> mPlayAudioFrameQueue = new LinkedBlockingQueue<>(60);
    LinkedBlockingQueue<AudioFrame> mSendAudioFrameQueue = new LinkedBlockingQueue<>(30);
    LinkedBlockingQueue<AudioFrame> mSendAudioRawFrameQueue = new LinkedBlockingQueue<>(30);


    public AudioProcess(Context context) {
        mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
    }

    public void setAudioParams(int playSampleRate, int recordSampleRate) {
        mPlayAudioSampleRate = playSampleRate;
        mRecordAudioSampleRate = recordSampleRate;

        // Both sizes are fixed at 320 bytes whatever rates are passed.
        mPlaySampleSize = 320;
        mRecordSampleSize = 320;
    }

    /**
     * When audio is running, rebuilds everything so the new audio mode and speakerphone routing
     * take effect. The recorder and the play state are read first because start() calls stop(),
     * which nulls both threads, and the recorder is recreated with its old callback.
     */
    public synchronized void setHeadSetOn(boolean headSetOn) {
        mHeadSetOn = headSetOn;
        if (!mIsStart) {
            return;
        }
        AudioRecordThread recorder = mAudioRecordThread;
        boolean playing = mAudioPlayThread != null;
        start();
        if (recorder != null) {
            startRecord(recorder.audioCallBack);
        }
        if (playing) {
            startPlay();
        }
    }

    public void setEnableBuildInAec(boolean enable) {
        mEnableBuildInAec = enable;
    }

    /**
     * mIsStart is set before stop() runs; stop() switches to MODE_NORMAL, then the mode is set
     * again: MODE_NORMAL with a headset, MODE_IN_COMMUNICATION without.
     */
    public synchronized void start() {
        mIsStart = true;
        stop();
        if (mHeadSetOn) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (speex == null) {
            speex = Speex.getInstance();
        }
    }

    /**
     * Does nothing when a recorder already exists, so a second call keeps the first callback.
     */
    public synchronized void startRecord(AudioRecordingCallback callback) {
        if (mAudioRecordThread == null) {
            mAudioRecordThread = new AudioRecordThread(callback);
            recordThread = new Thread(mAudioRecordThread);
            recordThread.start();
        }
    }

    /**
     * Like startRecord, a no-op while a player exists.
     */
    public synchronized void startPlay() {
        Log.d(TAG, "startPlay");
        if (mAudioPlayThread == null) {
            mAudioPlayThread = new AudioPlayThread();
            playThread = new Thread(mAudioPlayThread);
            playThread.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initialBuildInAec() {
        if (mAECSessionId > 0) {
            mAcousticEchoCanceler = AcousticEchoCanceler.create(mAECSessionId);
            if (mAcousticEchoCanceler == null) {
                Log.e(TAG, "AcousticEchoCanceler.create failed");
                return;
            }
            int ret = mAcousticEchoCanceler.setEnabled(true);
            if (ret != AudioEffect.SUCCESS) {
                releaseBuildInAec();
                return;
            }
            if (NoiseSuppressor.isAvailable()) {
                mNoiseSuppressor = NoiseSuppressor.create(mAECSessionId);
                if (mNoiseSuppressor != null) {
                    mNoiseSuppressor.setEnabled(true);
                    Log.d(TAG, "NoiseSuppressor.getEnabled: " + mNoiseSuppressor.getEnabled());
                }
            }
            if (AutomaticGainControl.isAvailable()) {
                mAutomaticGainControl = AutomaticGainControl.create(mAECSessionId);
                if (mAutomaticGainControl != null) {
                    mAutomaticGainControl.setEnabled(true);
                    Log.d(TAG, "AutomaticGainControl.getEnabled: " + mAutomaticGainControl.getEnabled());
                }
            }
        }
    }

    /**
     * Each effect is released only if present, so this can be called repeatedly; the session id is
     * cleared even when no effect existed.
     */
    public void releaseBuildInAec() {
        if (mNoiseSuppressor != null) {
            mNoiseSuppressor.release();
            mNoiseSuppressor = null;
        }

        if (mAutomaticGainControl != null) {
            mAutomaticGainControl.release();
            mAutomaticGainControl = null;
        }

        if (mAcousticEchoCanceler != null) {
            Log.d(TAG, "releaseBuildInAec");
            mAcousticEchoCanceler.release();
            mAcousticEchoCanceler = null;
        }
        mAECSessionId = 0;
    }

    /**
     * Queues are cleared before the threads stop, and interrupt wakes a play loop blocked in
     * take() on the now-empty queue. The thread fields are nulled so startRecord and startPlay can
     * create new ones.
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mPlayAudioFrameQueue.clear();
        mSendAudioFrameQueue.clear();
        mSendAudioRawFrameQueue.clear();
        if (mAudioPlayThread != null) {
            mAudioPlayThread.stopThreadSyn();
            if (playThread != null) {
                playThread.interrupt();
            }
            mAudioPlayThread = null;
        }
        if (mAudioRecordThread != null) {
            mAudioRecordThread.stopThreadSyn();
            if (recordThread != null) {
                recordThread.interrupt();
            }
            mAudioRecordThread = null;
        }
        releaseBuildInAec();
    }

    public void stopSpeex() {
        if (speex != null) {
            speex.closeSpeex();
        }
    }

    /**
     * Stops only capture: playback, audio mode and the effects stay as they are, and recordThread
     * is not interrupted.
     */
    public synchronized void stopSpeaking() {
        Log.d(TAG, "stopSpeaking");
        mSendAudioFrameQueue.clear();
        mSendAudioRawFrameQueue.clear();
        if (mAudioRecordThread != null) {
            mAudioRecordThread.stopThreadSyn();
            mAudioRecordThread = null;
        }
    }

    public void setAecEnable(boolean enable) {
        mEnableAec = enable;
    }

    /**
     * Frames are dropped when no player is running; otherwise put waits while 60 frames are
     * queued, and an interruption drops the frame.
     */
    public void putPlayAudio(AudioFrame playAudio) {
        if (mAudioPlayThread != null && mAudioPlayThread.isRunning()) {
            try {
                mPlayAudioFrameQueue.put(playAudio);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Blocks until the send queue holds a frame.
     */
    public AudioFrame pullRecordAudio() throws InterruptedException {
        return mSendAudioFrameQueue.take();
    }

    public int getVolume() {
        return mVolume;
    }

    public static class AudioFrame {
        public byte[] data;
        /**
         * For recorded frames, wall-clock milliseconds taken right after the read.
         */
        public long timeStamp;

        public AudioFrame(byte[] d, long ts) {
            data = d;
            timeStamp = ts;
        }
    }

    public class AudioRecordThread extends WorkThread {
        public static final String TAG = "AudioProcessThread";
        private AudioRecord recordInstance;
        int mMiniSize;
        byte[] audioRecordData;
        byte[] audioSendBuffer;
        ByteDataBuffer byteDataBuffer;
        AudioRecordingCallback audioCallBack;

        public AudioRecordThread(AudioRecordingCallback callBack) {
            audioCallBack = callBack;
        }

        @Override
        protected void doInitial() {
            // Raises this worker thread to urgent-audio priority before the recorder opens.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            initialRecorder();
            byteDataBuffer = new ByteDataBuffer();
            audioSendBuffer = new byte[640];
        }

        void initialRecorder() {
            // Returns at once if a recorder exists, so a repeated initial step keeps the running
            // one.
            if (recordInstance != null) {
                return;
            }
            mSendAudioFrameQueue.clear();
            mSendAudioRawFrameQueue.clear();
            mMiniSize = AudioRecord.getMinBufferSize(mRecordAudioSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioRecordData = new byte[mRecordSampleSize];
            // First tries a 320-byte internal buffer. If startRecording throws, a second recorder
            // with the platform minimum size is tried; if that also throws, recordInstance stays
            // null and the loop reads nothing.
            recordInstance = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    mRecordAudioSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, mRecordSampleSize);
            try {
                recordInstance.startRecording();
            } catch (Exception e) {
                // retry with the minimum buffer size
                recordInstance = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        mRecordAudioSampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, mMiniSize);
                try {
                    recordInstance.startRecording();
                } catch (Exception e1) {
                    recordInstance = null;
                }
            }
            // Publishing the session id lets initialBuildInAec and a later play thread attach to
            // this recording.
            if (recordInstance != null) {
                mAECSessionId = recordInstance.getAudioSessionId();
            }
            initialBuildInAec();
        }

        void releaseRecorder() {
            if (recordInstance != null) {
                recordInstance.stop();
                recordInstance.release();
                recordInstance = null;
            }
            if (byteDataBuffer != null) {
                byteDataBuffer.clear();
                byteDataBuffer = null;
            }

            audioRecordData = null;
            audioSendBuffer = null;
        }

        @Override
        protected int doRepeatWork() throws InterruptedException {
            if (!mIsRunning) {
                return 0;
            }
            // read blocks until up to audioRecordData.length (320) bytes arrive; nothing is read
            // while canCall is false.
            if (recordInstance != null && canCall) {
                int size = recordInstance.read(audioRecordData, 0, audioRecordData.length);
                if (size > 0) {
                    long stamp = System.currentTimeMillis();
                    // Copied because audioRecordData is reused on every read.
                    byte[] newData = new byte[size];
                    System.arraycopy(audioRecordData, 0, newData, 0, size);
                    AudioFrame af = new AudioFrame(newData, stamp);
                    mSendAudioFrameQueue.put(af);

                    // The encoded output buffer is sized to the PCM input, e.g. 320 bytes.
                    byte[] newSpeex = new byte[size];
                    // Encodes the frame at the head of the send queue, which pullRecordAudio
                    // removes.
                    int length = speex.encodeSpeex(pullRecordAudio().data, newSpeex);
                    // A zero length means the encoder produced nothing, so no callback is made.
                    if (length != 0) {
                        byte[] realSpeex = new byte[length];
                        System.arraycopy(newSpeex, 0, realSpeex, 0, length);

                        audioCallBack.onRecording(realSpeex);
                    }
                }
            }
            return 0;
        }

        @Override
        protected void doRelease() {
            releaseRecorder();
            Log.d(TAG, "AudioRecordThread doRelease");
        }
    }

    public class AudioPlayThread extends WorkThread {
        public final static String TAG = "jxring";
        private int ReceiveDataSize = -1;
        byte[] audioPlayerBuffer;
        ByteBuffer mByteBuffer;
        ByteDataBuffer mPlayByteDataBuffer;

        AudioTrack audioTrack;

        public AudioPlayThread() {

        }

        @Override
        protected void doInitial() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            initialPlayer();
        }

        /**
         * Joins the recorder's session when one is published. The speakerphone is on only without
         * a headset. If construction fails, audioTrack stays null.
         */
        void initialPlayer() {
            if (audioTrack != null) {
                return;
            }
            // The platform minimum buffer size becomes the track's buffer size.
            int minSize = AudioTrack.getMinBufferSize(mPlayAudioSampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            try {
                if (mAECSessionId > 0) {
                    audioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            mPlayAudioSampleRate,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minSize,
                            AudioTrack.MODE_STREAM, mAECSessionId);
                    Log.d("avtrace", "mAECSessionId ,play > 0");
                } else {
                    audioTrack = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            mPlayAudioSampleRate,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minSize,
                            AudioTrack.MODE_STREAM);
                    Log.d("avtrace", "mAECSessionId ,fail");
                }
                mAudioManager.setSpeakerphoneOn(!mHeadSetOn);
                audioTrack.play();
            } catch (Exception e) {
                Log.e(TAG, "AudioTrack init" + e);
                audioTrack = null;
            }

            // These are allocated and the queue cleared even when the AudioTrack failed, so frames
            // queued before playback started are dropped.
            audioPlayerBuffer = new byte[mPlaySampleSize];
            mByteBuffer = ByteBuffer.allocateDirect(mPlaySampleSize);
            mPlayByteDataBuffer = new ByteDataBuffer();
            mPlayAudioFrameQueue.clear();
        }

        void releasePlayer() {
            if (audioTrack != null) {
                // flush discards written data not yet played before the track is released.
                audioTrack.flush();
                audioTrack.release();
                audioTrack = null;
            }
            if (mPlayByteDataBuffer != null) {
                mPlayByteDataBuffer.clear();
                mPlayByteDataBuffer = null;
            }

            audioPlayerBuffer = null;
        }


        @Override
        protected int doRepeatWork() throws InterruptedException {
            if (!mIsRunning) {
                return 0;
            }
            // Blocks until a frame arrives; the interrupt sent by stop() ends the wait with
            // InterruptedException.
            AudioFrame af = mPlayAudioFrameQueue.take();
            if (af != null) {
                // The frame is already removed from the queue, so each early return here discards
                // it.
                if (!canCall) {
                    return 0;
                }
                if (speex == null || audioTrack == null) {
                    return 0;
                }
                // Frames shorter than 38 bytes are discarded; for longer frames only the first 38
                // bytes are decoded, e.g. a 76-byte frame yields 320 bytes of PCM from its first
                // half.
                if (af.data == null || af.data.length < 38) {
                    return 0;
                }
                // Each decode fills 320 bytes, 160 samples, which are written in one call.
                byte[] pcm = new byte[320];
                // decode a fixed 38-byte speex frame
                byte[] speexFrame = new byte[38];
                System.arraycopy(af.data, 0, speexFrame, 0, 38);
                speex.decodeSpeex(speexFrame, pcm);
                audioTrack.write(pcm, 0, pcm.length);
            }
            return 0;
        }


        @Override
        protected void doRelease() {
            Log.d(TAG, "AudioPlayThread doRelease");
            releasePlayer();
        }

    }

    /**
     * Receives each non-empty Speex-encoded chunk on the record thread.
     */
    public interface AudioRecordingCallback {
        void onRecording(byte[] data);
    }

    /**
     * Both loops check this on each pass: while false, the recorder reads nothing and the player
     * discards each frame it takes.
     */
    boolean canCall = false;

    public void setCanCall(boolean canCall) {
        this.canCall = canCall;
    }
}
