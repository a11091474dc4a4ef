/*
 * Connects to a remote device by UID through the IOTC and AV libraries, starts its streams, and
 * receives video and audio on two worker threads until the session ends. runStream, reached
 * through run() on the caller's thread, initializes both libraries, gets a session, connects,
 * starts an AV client with the stored account and password, and sends a series of IO control
 * commands. It then starts VideoRecvTask and AudioRecvTask and joins them before tearing
 * everything down in reverse order. Video frames are queued for takeVideoFrame, and audio frames
 * go straight to AudioProcess for playback. All state is static, so every instance shares one
 * session, handler and flag set, and audioEnabled must be true before the threads start or both
 * loops end at once.
 */
package com.evdevan.avserver;

import android.os.Handler;
import android.os.Message;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.xiaomi.audioprocess.AudioProcess;
import com.evdevan.xunsmart.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class StreamClient implements Runnable {

    private static String uid;
    /**
     * Stays -1 until avClientStart2 returns; afterwards it is the channel used by every control
     * and receive call, including sendAudioStop and setVideoPaused.
     */
    private static int avIndex = -1;
    private static int sessionId = -1;
    /**
     * Both credentials are overwritten on every getInstance call, before runStream reads them in
     * avClientStart2.
     */
    private static String viewAccount = "admin";
    private static String viewPassword = "8888";
    /**
     * Gates both receive loops, so clearing it stops video as well as audio.
     */
    public static boolean audioEnabled;
    public static boolean videoPaused;
    public static boolean stallNotifyEnabled;
    private static Handler handler;
    /**
     * Shared by initStreamSession and setVideoPaused; the other methods create their own AVAPIs.
     */
    private static AVAPIs avApi = new AVAPIs();
    private static AudioProcess audioProcess;
    private static StringBuffer logBuffer;
    private static StreamClient instance;

    /**
     * Unbounded: VideoRecvTask adds every received frame, and takeVideoFrame is the only consumer.
     */
    private static LinkedBlockingQueue<byte[]> videoQueue = new LinkedBlockingQueue<byte[]>();
    private static Thread videoThread;
    private static Thread audioThread;

    /**
     * 获取单例实现
     */
    public static StreamClient getInstance(String UID, Handler handler, AudioProcess audioProcess, String account, String password) {
        // Only the first call constructs the instance, so later calls keep the first UID, handler
        // and audioProcess but still replace the credentials.
        if (instance == null) {
            instance = new StreamClient(UID, handler, audioProcess);
        }
        viewAccount = account;
        viewPassword = password;
        return instance;
    }

    /**
     * Writes static fields through this, so constructing a second instance directly replaces the
     * values the singleton uses.
     */
    public StreamClient(String UID, Handler handler, AudioProcess audioProcess) {
        this.uid = UID;
        this.audioProcess = audioProcess;
        this.handler = handler;
    }

    @Override
    public void run() {
        runStream();
    }

    /**
     * Returns null instead of blocking when the queue is empty; with a single consumer, take runs
     * only after a non-empty check and returns at once.
     */
    public byte[] takeVideoFrame() {
        byte[] ret = null;
        if (!videoQueue.isEmpty()) {
            try {
                ret = videoQueue.take();
            } catch (InterruptedException e) {
                ret = null;
                e.printStackTrace();
            }
        }
        return ret;
    }


    public static void runStream() {
        logBuffer = new StringBuffer();

        LogUtil.info(" Client StreamClient start...");
        int ret = IOTCAPIs.IOTC_Initialize2(0);
        LogUtil.info(" Client IOTC_Initialize() ret = " + ret);
        // Returns before avInitialize, so nothing has to be torn down on this path.
        if (ret != IOTCAPIs.IOTC_ER_NoERROR) {
            LogUtil.info(" Client IOTCAPIs_Device exit...!!");
            return;
        }

        AVAPIs.avInitialize(12);
        sessionId = IOTCAPIs.IOTC_Get_SessionID();
        // A negative id is an error code; this path returns without deinitializing either library.
        if (sessionId < 0) {
            LogUtil.info(" Client IOTC_Get_SessionID error code : " + sessionId);
            return;
        }

        // The connect result is not checked here; it only travels in msg.arg1 if avClientStart2
        // fails.
        int connectRet = IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid, sessionId);

        int[] outServType = new int[1];
        int[] outResend = new int[1];

        LogUtil.info(" Client Step 2: sid is :call avClientStart : " + sessionId);
        IOTCAPIs.IOTC_Session_Get_Free_Channel(sessionId);

        AVAPIs.avClientSetMaxBufSize(10240000);
        // A negative avIndex is an error code; a non-negative one becomes the channel for the
        // receive threads.
        avIndex = AVAPIs.avClientStart2(sessionId, viewAccount, viewPassword, 20000, outServType, 0, outResend);
        LogUtil.info(" Client Step 2: call avClientStart : " + avIndex);

        // The failure path closes the session and deinitializes both libraries itself, then
        // returns before the shared teardown at the end.
        if (avIndex < 0) {
            LogUtil.info(" Client avClientStart failed: " + avIndex);
            Message msg = new Message();
            msg.what = 4113;
            msg.arg1 = connectRet;
            handler.sendMessage(msg);
            IOTCAPIs.IOTC_Session_Close(sessionId);
            AVAPIs.avDeInitialize();
            IOTCAPIs.IOTC_DeInitialize();
            return;
        } else {
            // If any setup command fails, no threads start and control falls through to the
            // teardown.
            if (initStreamSession(avIndex)) {
                AVAPIs avApi = new AVAPIs();
                byte[] data = new byte[8];
                // The result is only logged or reported to the handler; the receive threads start
                // either way.
                int nRet = avApi.avSendIOCtrl(avIndex, 261, data, 8);
                if (nRet < 0) {
                    LogUtil.info(" Client start_ipcam_stream failed : " + nRet);
                } else {
                    Message msg = new Message();
                    msg.what = 4097;
                    msg.arg1 = nRet;
                    handler.sendMessage(msg);
                }

                videoThread = new Thread(new VideoRecvTask(avIndex), "Video Thread");
                audioThread = new Thread(new AudioRecvTask(avIndex), "Audio Thread");
                // When video is paused at start, only audio runs; joining the unstarted video
                // thread returns at once because it is not alive.
                if (!videoPaused) {
                    videoThread.start();
                }
                audioThread.start();
                // The joins hold runStream until both loops end. An interrupt of the runStream
                // thread returns here and skips the teardown.
                try {
                    videoThread.join();
                } catch (InterruptedException e) {
                    return;
                }

                try {
                    audioThread.join();
                } catch (InterruptedException e) {
                    return;
                }

            }
        }

        // Stop thread // Stop IOTC session mode
        AVAPIs.avSendIOCtrlExit(avIndex);
        // Teardown runs in reverse of setup: stop the client, close the session, then deinitialize
        // AV before IOTC.
        AVAPIs.avClientStop(avIndex);
        LogUtil.info(" Client avClientStop OK");
        IOTCAPIs.IOTC_Session_Close(sessionId);
        LogUtil.info(" Client IOTC_Session_Close OK");
        // Stop AVAPIs
        AVAPIs.avDeInitialize();

        // Stop IOTCAPIs
        IOTCAPIs.IOTC_DeInitialize();
        LogUtil.info(" Client StreamClient exit...");
    }

    /**
     * Sends a zeroed 8-byte control payload on the current channel; the result is ignored.
     */
    public void sendAudioStop() {
        AVAPIs avApi = new AVAPIs();
        byte[] data = new byte[8];
        avApi.avSendIOCtrl(avIndex, 769, data, 8);
    }

    /**
     * VideoRecvTask swallows the InterruptedException from its sleep, so its loop still ends only
     * through the flags or a session error.
     */
    public void interruptThreads() {
        if (audioThread != null) {
            audioThread.interrupt();
        }
        if (videoThread != null) {
            videoThread.interrupt();
        }
    }

    /**
     * Sends three control commands in order, each with a zeroed payload, and stops at the first
     * negative result.
     */
    public static boolean initStreamSession(int avIndex) {
        int nRet = avApi.avSendIOCtrl(avIndex, 255, new byte[2], 2);

        if (nRet < 0) {
            LogUtil.info(" Client start_ipcam_stream failed : " + nRet);
            return false;
        }


        nRet = avApi.avSendIOCtrl(avIndex, 511, new byte[8], 8);
        if (nRet < 0) {
            LogUtil.info(" Client start_ipcam_stream failed : " + nRet);
            return false;
        }

        nRet = avApi.avSendIOCtrl(avIndex, 768, new byte[8], 8);
        if (nRet < 0) {
            LogUtil.info(" Client start_ipcam_stream failed : " + nRet);
            return false;
        }

        return true;
    }

    /**
     * Polls avRecvFrameData2 in a loop, sleeping 10 ms after each empty read, and ends on a
     * session-level error or when a flag changes.
     */
    public static class VideoRecvTask implements Runnable {
        private int channel;

        public VideoRecvTask(int channel) {
            this.channel = channel;
        }

        /**
         * Once 400 empty reads in a row occur (at least 4 s of 10 ms sleeps), the receive buffer
         * is cleaned once, and only if a frame has arrived before.
         */
        private int waitThreshold = 400;
        private boolean hasFrame = false;
        int emptyReadCount = 0;

        @Override
        public void run() {
            LogUtil.info(" Client " + Thread.currentThread().getName() + " Start");

            // Sent once per thread start, before the first read.
            Message msg = new Message();
            msg.what = 4098;
            handler.sendMessage(msg);

            int ret = -1;
            AVAPIs avApi = new AVAPIs();
            int maxFrameSize = 1000000;
            byte[] frameInfo = new byte[512];
            byte[] recvBuf = new byte[maxFrameSize];
            int[] frameSize = new int[1]; // 每次读取的帧数据大小
            int[] fullFrameSize = new int[1]; // 整帧大小
            int[] frameInfoSize = new int[1]; // 帧信息实际大小

            // Both flags are re-read on every iteration, so clearing audioEnabled or setting
            // videoPaused ends the loop on its next pass.
            while ((audioEnabled) && !videoPaused) {

                int[] frameNumber = new int[1];
                ret = avApi.avRecvFrameData2(channel, recvBuf, maxFrameSize, frameSize, fullFrameSize, frameInfo, 512, frameInfoSize, frameNumber);
                // no video data receive
                if (ret == AVAPIs.AV_ER_DATA_NOREADY) {
                    emptyReadCount++;

                    if (stallNotifyEnabled) {
                        // Fires once per streak, at exactly 1000 empty reads (at least ten
                        // seconds), and can fire again only after a received frame resets the
                        // counter.
                        if (emptyReadCount == 1000) {
                            handler.sendEmptyMessage(4105);
                        }
                    }

                    try {
                        // The equality test makes the clean happen once per stall instead of on
                        // every later empty read.
                        if (emptyReadCount == waitThreshold) {
                            if (hasFrame) {

                                int result = avApi.avClientCleanBuf(channel);
                                LogUtil.info(" Client clean: clean Buffer here ...... result  is :" + result);

                            }
                        }
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    continue;
                } else if (ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
                    LogUtil.info(" Client " + Thread.currentThread().getName() + " Lost video frame number: " + frameNumber[0]);
                    continue;
                } else if (ret == AVAPIs.AV_ER_INCOMPLETE_FRAME) {
                    LogUtil.info(" Client " + Thread.currentThread().getName() + " Incomplete video frame number: " + frameNumber[0]);
                    continue;
                } else if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                    handler.sendEmptyMessage(4105);
                    break;
                } else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                    handler.sendEmptyMessage(4105);
                    break;
                } else if (ret == AVAPIs.AV_ER_INVALID_SID) {
                    handler.sendEmptyMessage(4105);
                    break;
                }
                emptyReadCount = 0;
                // ret is the frame length; copying exactly ret bytes lets recvBuf be reused for
                // the next read.
                if (ret > 0) {
                    hasFrame = true;
                    byte[] frame = new byte[ret];
                    System.arraycopy(recvBuf, 0, frame, 0, ret);

                    // add never blocks on the unbounded queue, so frames pile up if nothing calls
                    // takeVideoFrame.
                    videoQueue.add(frame);
                    LogUtil.info(" Client playVideo here :" + frame.length);

                }

            }
            LogUtil.debug(" Client " + Thread.currentThread().getName() + " Exit");
        }
    }

    /**
     * On each pass, checks how much audio is buffered, cleans the buffer when the count is high,
     * then reads one frame.
     */
    public static class AudioRecvTask implements Runnable {

        private int channel;

        public AudioRecvTask(int channel) {
            this.channel = channel;
        }

        /**
         * Causes the message below to be sent once per task instance, on the first frame with
         * data.
         */
        private boolean firstAudio = true;

        @Override
        public void run() {
            AVAPIs avApi = new AVAPIs();
            int ret = -1;

            int nAudioBufSize = 512;
            byte[] aFrmInfoBuf = new byte[nAudioBufSize];
            byte[] aAudioBuf = new byte[500000];

            while (audioEnabled) {
                int bufferedFrames = AVAPIs.avCheckAudioBuf(channel);
                LogUtil.debug(" Client jx: before ret is :" + bufferedFrames);
                int cleanResult = -1;
                // At 13 or more buffered frames, the backlog is cleaned before the read, so
                // playback continues from newer data.
                if (bufferedFrames > 12) {
                    cleanResult = AVAPIs.avClientCleanAudioBuf(channel);

                }
                LogUtil.debug(" Client jx: after ret is :" + bufferedFrames + "; result is :" + cleanResult);
                int[] frameNumber = new int[1];
                // Any other non-positive result, such as no data yet, matches no branch below, and
                // the loop reads again at once.
                ret = avApi.avRecvAudioData(channel, aAudioBuf, aAudioBuf.length, aFrmInfoBuf,
                        aFrmInfoBuf.length, frameNumber);
                if (ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
                    LogUtil.info(" Client  jx: lost frame ....... ");
                    continue;
                } else if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                    LogUtil.debug(" Client " + Thread.currentThread().getName() + " AV_ER_SESSION_CLOSE_BY_REMOTE");
                    break;
                } else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                    LogUtil.debug(" Client " + Thread.currentThread().getName() + " AV_ER_REMOTE_TIMEOUT_DISCONNECT");
                    break;
                } else if (ret == AVAPIs.AV_ER_INVALID_SID) {
                    LogUtil.debug(" Client " + Thread.currentThread().getName() + " Session cant be used anymore");
                    break;
                } else if (ret > 0) {
                    if (firstAudio) {
                        firstAudio = false;
                        Message msg = new Message();
                        msg.what = 4112;
                        handler.sendMessage(msg);
                    }
                    byte[] frame = new byte[ret];
                    System.arraycopy(aAudioBuf, 0, frame, 0, ret);

                    // Stamped with the local receive time; startPlay is called after every frame,
                    // not only the first.
                    AudioProcess.AudioFrame audioFrame = new AudioProcess.AudioFrame(frame, System.currentTimeMillis());
                    audioProcess.putPlayAudio(audioFrame);
                    audioProcess.startPlay();


                }
            }

            LogUtil.info(" Client " + Thread.currentThread().getName() + " Exit");
        }
    }

    /**
     * Writes a static flag read by both loops; it must be true before runStream starts the
     * threads.
     */
    public void setAudioEnabled(boolean enable) {
        this.audioEnabled = enable;
    }

    /**
     * Pausing interrupts the video thread and sends a control command; the loop exits on its next
     * videoPaused check. Unpausing does not restart the thread.
     */
    public void setVideoPaused(boolean paused) {
        this.videoPaused = paused;
        if (videoPaused) {
            if (videoThread != null) {
                videoThread.interrupt();
                byte[] data = new byte[8];
                avApi.avSendIOCtrl(avIndex, 262, data, 8);
            }
        }
    }

    public void setStallNotifyEnabled(boolean enabled) {
        this.stallNotifyEnabled = enabled;
    }

}
