package com.evdevan.avserver;

import android.content.Context;
import android.os.Handler;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.xiaomi.audioprocess.AudioProcess;
import com.evdevan.xunsmart.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the phone's side of a call to the device over the P2P session that StreamClient opened:
 * it takes a free channel on that session and serves it as an AV server, which the device logs in
 * to with the call's account and password. Encoded camera frames queued by enqueueFrame and the
 * Speex microphone frames of AudioProcess go out on that channel. getReady() is true while the
 * channel runs.
 */
public class AvServer implements AudioProcess.AudioRecordingCallback {

    /** How long startSession waits for the device to log in to the channel. */
    private static final int SERVE_TIMEOUT_SEC = 10;

    private static AvServer instance;

    private String account;
    private String password;
    private String uid;
    private int sessionId = -1;
    private int channel = -1;
    private volatile int avIndex = -1;
    private volatile boolean ready = false;
    private volatile boolean running = false;
    private volatile boolean stopped = false;
    private AudioProcess audioProcess;
    private final LinkedBlockingQueue<byte[]> videoQueue = new LinkedBlockingQueue<byte[]>(30);
    private Thread sendThread;

    /**
     * One sender a process. Each call replaces the account and password the device must log in
     * with: the call's device EID and password.
     */
    public static synchronized AvServer getInstance(Context context, Handler handler, String eid, String pwd) {
        if (instance == null) {
            instance = new AvServer();
        }
        instance.account = eid;
        instance.password = pwd;
        return instance;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setAudioProcess(AudioProcess audioProcess) {
        this.audioProcess = audioProcess;
    }

    /** true sends no video (a voice call); queued frames are dropped. */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (stopped) {
            videoQueue.clear();
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean getReady() {
        return ready;
    }

    /** Queues one encoded camera frame; dropped while video is stopped or the queue is full. */
    public void enqueueFrame(byte[] frame) {
        if (running && !stopped) {
            videoQueue.offer(frame);
        }
    }

    /**
     * Serves a channel of the session on a thread of its own, then sends until stop(): video from
     * the queue, audio from the recorder it starts.
     */
    public synchronized void startSession() {
        if (sendThread != null) {
            return;
        }
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "AvServer");
        sendThread.start();
    }

    private void serve() {
        channel = IOTCAPIs.IOTC_Session_Get_Free_Channel(sessionId);
        if (channel < 0) {
            LogUtil.info(" AvServer no free channel on session " + sessionId + " : " + channel);
            return;
        }
        int index = AVAPIs.avServStart(sessionId, account.getBytes(), password.getBytes(), SERVE_TIMEOUT_SEC, 0, channel);
        LogUtil.info(" AvServer avServStart " + uid + " channel " + channel + " : " + index);
        if (index < 0) {
            return;
        }
        if (!running) {
            AVAPIs.avServStop(index);
            return;
        }
        avIndex = index;
        ready = true;
        if (audioProcess != null) {
            audioProcess.startRecord(this);
        }
        while (running) {
            byte[] frame;
            try {
                frame = videoQueue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (frame != null && !stopped) {
                int ret = AVAPIs.avSendFrameData(avIndex, frame, frame.length, new byte[16], 16);
                if (ret < 0) {
                    LogUtil.info(" AvServer avSendFrameData : " + ret);
                }
            }
        }
    }

    /** A Speex frame of the microphone, sent while the channel runs. */
    @Override
    public void onRecording(byte[] data) {
        if (ready && running) {
            AVAPIs.avSendAudioData(avIndex, data, data.length, new byte[16], 16);
        }
    }

    public void sendIoCtrlExit() {
        if (avIndex >= 0) {
            AVAPIs.avSendIOCtrlExit(avIndex);
        }
    }

    public synchronized void stop() {
        running = false;
        ready = false;
        if (audioProcess != null) {
            audioProcess.stopSpeaking();
        }
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }
        if (avIndex >= 0) {
            AVAPIs.avServStop(avIndex);
            avIndex = -1;
        }
        videoQueue.clear();
    }
}
