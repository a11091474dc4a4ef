/*
 * Keeps one encrypted WebSocket session to the backend alive from a sticky Android service, and
 * routes the app's requests and the server's pushes through it. Callers build a NetworkRequest and
 * hand it to sendRequest or sendRequestWithoutAuth. dispatchRequest then either encrypts and sends
 * it or answers it locally with an error RC, and in both cases parks it in pendingMessages until a
 * reply with the same SN and a CID one higher arrives. Incoming frames are decrypted when needed
 * on the transport's thread, posted to MessageHandler, matched by handleResponse and passed to the
 * request's own callback or to onResult, which acts on login, group, device, notice and call
 * messages. Two AlarmManager alarms drive upkeep: a 20 s loop alarm expires stale requests and
 * reconnects, and a heartbeat alarm probes or resets an idle socket; reconnection runs
 * resetConnection, reconnect, an optional DNS lookup and connect, after which onConnected logs in
 * again with stored credentials.
 */
package com.evdevan.xunsmart.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.xiaomi.mipush.sdk.j;
import com.jalderel.robot.R;
import com.evdevan.view.CallActivity;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.BindResultActivity;
import com.evdevan.xunsmart.activitys.CallNotificationActivity;
import com.evdevan.xunsmart.activitys.FirstSetActivity;
import com.evdevan.xunsmart.activitys.WatchFirstSetActivity;
import com.evdevan.xunsmart.activitys.WelcomeActivity;
import com.evdevan.xunsmart.bean.ContactGroup;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.FamilyGroup;
import com.evdevan.xunsmart.bean.FamilyMember;
import com.evdevan.xunsmart.bean.NetworkRequest;
import com.evdevan.xunsmart.bean.NoticeMsgData;
import com.evdevan.xunsmart.callback.Action;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.dao.ChatMsgDao;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.utils.AesCrypto;
import com.evdevan.xunsmart.utils.AudioPlayer;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.DeviceUtils;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.EncodeUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.ProtocolMessage;
import com.evdevan.xunsmart.utils.RsaUtil;
import com.evdevan.xunsmart.utils.ToastUtils;

import dx.client.api.EndpointFactory;
import dx.client.api.Transport;
import dx.client.api.TransportListener;
import dx.client.transport.crypto.CryptoConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class NetService extends Service implements JsonCallback {
    /**
     * Set from System.currentTimeMillis() in onDisconnected; onConnected compares it with
     * lastOpenTime to decide whether the earlier authentication still counts.
     */
    private long lastCloseTime;
    /**
     * Set from SystemClock.uptimeMillis() each time the transport reports onConnected.
     */
    private long lastOpenTime;
    /**
     * Receives connectivity changes, both alarms and the app's own broadcast actions; registered
     * in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver networkReceiver;
    /**
     * Key handed to RsaUtil.encryptWithPublicKey to wrap the AES session key inside every
     * handshake frame built by sendEncrypted.
     */
    private static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHlQ1eMFOWFHAF0d278lqmQvskvIjnOgk9QpMoeddV0ZsEyEe/8EjNpp+xzLa6ScftZLBJy1KIPUku1gqacAv1Cr91vS5GPrPGSEowH34ErGHCmJ6v+TV0CX+GA5l+cXsIB6qjsqeDwsuL9qy69v4bgDxwwb4BTqj4yrtC6iIhIwIDAQAB";
    /**
     * EID of the peer whose incoming call is currently active; a second call from any other EID
     * gets a busy reply in handleCallMessage.
     */
    private String callerEid;
    private XunSmartApp app;
    /**
     * Current transport. Null means no connection exists or is being opened, which is the
     * condition connect() needs before it builds a new one.
     */
    private Transport socketClient = null;
    /**
     * MessageHandler created in onCreate; every real or locally built reply is posted to it, so
     * matching against pendingMessages happens on its thread.
     */
    private Handler handler = null;
    /**
     * True between onConnected and the next disconnect, failure or reset; a request is only
     * written when this is true and socketClient is non-null.
     */
    private boolean socketConnected = false;
    /**
     * Counts heartbeat alarms that found more than 240 s without activity; the second such alarm
     * in a row resets the connection.
     */
    private int heartbeatMissCount = 0;
    /**
     * Delay in ms until the next heartbeat alarm: 230 s right after activity (set by
     * resetHeartbeat), then 20 s after every alarm that fires.
     */
    private int heartbeatInterval = 1000 * 60 * 4;
    /**
     * Requests that were written or answered locally and still wait for their reply; an entry
     * leaves the list only when handleResponse matches a reply to it.
     */
    private List<NetworkRequest> pendingMessages = new ArrayList<NetworkRequest>();
    /**
     * Counts connect timeouts and code -1 disconnects; onConnectFailed clears serverIp on the
     * third so the host is resolved again.
     */
    private int reconnectFailCount = 0;
    /**
     * Counts reconnect calls made while a transport still exists; the third one forces a full
     * reset through retryLimitReached.
     */
    private int connectRetryCount = 0;
    /**
     * Set by a login reply with RC 1 (CID 10012 or 70012) and cleared by RC -14 or a long gap
     * between close and reopen; while false, sendRequest answers with RC -203 instead of sending.
     */
    private boolean authenticated = false;
    /**
     * Set when a disconnect message contains "Permission denied"; while true the 35 s connect
     * timeout does not reset the connection. Cleared by the next onConnected.
     */
    private boolean permissionDenied = false;
    /**
     * Cleared by setRunning(false); reconnect returns at once while it is false, so no new
     * connection is made.
     */
    private boolean running = true;
    /**
     * 16-character AES session key, persisted under "aes_key" so frames encrypted before a restart
     * can still be read; replaced with a fresh key on every 10011 login.
     */
    private String aesKey = null;
    /**
     * Session id taken from the SID field of a 10012 reply; also used as sender for login and
     * group action messages.
     */
    private String sessionId;
    /**
     * Running DNS lookup; resolveHostAsync cancels it before starting another.
     */
    private AsyncTask<String, Void, String> dnsTask;
    /**
     * Running socket open; connect() cancels it before building a new transport.
     */
    private AsyncTask<String, Void, Boolean> connectTask;
    /**
     * Wall-clock time of the last open, connect or matched reply; 0 means none yet, which
     * isHeartbeatTimedOut never treats as a timeout. Static, so it is shared by every instance of
     * the service.
     */
    private static long lastActiveTime = 0;
    private CallStateHandler callHandler = new CallStateHandler();
    /**
     * Concatenation of EID, group id and timestamp of the join request whose dialog is open; the
     * same request arriving again is dropped until one of the dialog's buttons clears it.
     */
    private String lastInviteKey = null;
    /**
     * Remaining ring time of an outgoing call, starting at 45; CallTimerHandler lowers it by 2 on
     * each 2 s tick.
     */
    private int callRingCountdown = 45;
    /**
     * SN for which callPwd was drawn; buildCallPassword draws a new password when the SN differs.
     */
    private int callPwdSn;
    private String callPwd;
    private CallTimerHandler callTimerHandler = new CallTimerHandler();
    /**
     * Resolved backend address; while it is null or 8 characters or shorter, buildSocketUrl
     * returns null and a DNS lookup is started first.
     */
    private String serverIp;
    /**
     * Chooses what a successful 40112 reply updates: 1 saves the primary member's Custom info, 2
     * the user's own.
     */
    private int headImageMode;
    /**
     * SN of the latest head image upload; 40112 replies carrying any other SN are ignored.
     */
    private int headImageSn;
    /**
     * Action of the heartbeat alarm's broadcast; the same intent is used both to schedule and to
     * cancel the alarm.
     */
    private static final String HEARTBEAT_TIMEOUT_ACTION = "com.jalderel.robot.heart.beat.alarm";

    /**
     * Lets clients in the same process that bind to the service call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public NetService getService() {
            return NetService.this;
        }
    }

    private LocalBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        app = (XunSmartApp) getApplication();
        // The handler must exist before the receiver is registered and the connection started,
        // because both post messages to it.
        handler = new MessageHandler();
        // Reloading the persisted key lets replies encrypted under it before a restart still be
        // decrypted.
        aesKey = app.getStringPref("aes_key", "");
        registerNetworkReceiver();
        initConnection();
        app.setNetService(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing rather than resetting means pending requests are not failed and no reconnect is
        // started after destruction.
        closeConnection();
        this.unregisterReceiver(networkReceiver);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // the connection through onCreate.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Handles four message codes: 8192 hands a reply to handleResponse, 8193 fails every pending
     * request, 24576 is the 35 s connect timeout, and 20480 delivers a delayed local error only if
     * its request is still waiting.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8192:
                    // Replies travel as a JSON string in the message bundle under "json_object"
                    // and are parsed again here.
                    JSONObject respMsg = (JSONObject) JSONValue.parse(msg.peekData().getString("json_object"));
                    handleResponse(respMsg);
                    break;
                case 8193:
                    failPendingRequests();
                    break;
                // Posted by openSocketAsync 35 s earlier and removed by onConnected and
                // onDisconnected, so it acts only when neither arrived in time and the server did
                // not refuse the connection.
                case 24576:
                    if (!socketConnected && !permissionDenied) {
                        onConnectFailed();
                        resetConnection();
                    }
                    break;
                case 20480:
                    JSONObject delayedResp = (JSONObject) JSONValue.parse(msg.peekData().getString("json_object"));
                    Integer sn = (Integer) delayedResp.get("SN");

                    // Only checks whether a request with this SN is still waiting; if a resend
                    // already got a real reply, handleResponse has removed the request and this
                    // stale error is dropped.
                    boolean stillPending = false;
                    synchronized (NetService.this.pendingMessages) {
                        if (NetService.this.pendingMessages.size() > 0) {
                            for (NetworkRequest req : NetService.this.pendingMessages) {
                                Integer reqSn = (Integer) req.body.get("SN");
                                if (sn != null && reqSn != null && sn.compareTo(reqSn) == 0) {
                                    stillPending = true;
                                }
                            }
                        }
                    }
                    if (stillPending)
                        handleResponse(delayedResp);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Encrypts one serialized message and writes it to the socket. Messages with CID 10081, 70011
     * or 10011 go out as a handshake frame whose PT1 is the hex of the RSA-wrapped AES key and
     * whose PT2 is the hex of the AES-CBC ciphertext, so the server receives the key together with
     * the message. Any other CID is written as a plain encrypted frame, which needs a 16-character
     * key from an earlier handshake. An exception resets the connection and returns false.
     */
    private boolean sendEncrypted(String msg) {
        try {
            JSONObject bodyJSON = (JSONObject) JSONValue.parse(msg);
            if (ProtocolMessage.getCid(bodyJSON) == 10081) {

                // The stored key is reused when one exists, so earlier frames stay readable; a new
                // key is made only when none is stored.
                if (aesKey == null || aesKey.equals("")) {
                    byte[] rand = new byte[16];
                    new SecureRandom().nextBytes(rand);
                    // 16 random bytes give 32 hex characters; keeping the first 16 gives a key of
                    // 16 ASCII characters, so getBytes() yields exactly 16 bytes.
                    aesKey = EncodeUtil.bytesToHex(rand).substring(0, 16);
                    app.putStringPref("aes_key", aesKey);
                }
                JSONObject handshake = new JSONObject();
                // PT2 is encrypted by passing aesKey for both key parameters of encryptCbc, the
                // same call every other frame uses.
                handshake.put("PT1", EncodeUtil.bytesToHex(RsaUtil.encryptWithPublicKey(aesKey.getBytes(), publicKey)));
                handshake.put("PT2", EncodeUtil.bytesToHex(AesCrypto.encryptCbc(msg, aesKey, aesKey)));
                socketClient.sendHandshake(handshake.toJSONString());
            } else if (ProtocolMessage.getCid(bodyJSON) == 70011) {

                if (aesKey == null || aesKey.equals("")) {
                    byte[] rand = new byte[16];
                    new SecureRandom().nextBytes(rand);
                    aesKey = EncodeUtil.bytesToHex(rand).substring(0, 16);
                    app.putStringPref("aes_key", aesKey);
                }
                JSONObject handshake = new JSONObject();
                handshake.put("PT1", EncodeUtil.bytesToHex(RsaUtil.encryptWithPublicKey(aesKey.getBytes(), publicKey)));
                handshake.put("PT2", EncodeUtil.bytesToHex(AesCrypto.encryptCbc(msg, aesKey, aesKey)));
                socketClient.sendHandshake(handshake.toJSONString());
            } else if (ProtocolMessage.getCid(bodyJSON) == 10011) {
                // A full login always draws a fresh key, unlike the two branches above which keep
                // an existing one.
                byte[] rand = new byte[16];
                new SecureRandom().nextBytes(rand);
                aesKey = EncodeUtil.bytesToHex(rand).substring(0, 16);

                //application may be restart, AES_KEY must be cached
                app.putStringPref("aes_key", aesKey);

                JSONObject handshake = new JSONObject();
                handshake.put("PT1", EncodeUtil.bytesToHex(RsaUtil.encryptWithPublicKey(aesKey.getBytes(), publicKey)));

                handshake.put("PT2", EncodeUtil.bytesToHex(AesCrypto.encryptCbc(msg, aesKey, aesKey)));
                socketClient.sendHandshake(handshake.toJSONString());
            } else if (aesKey.length() == 16) {
                // Ordinary traffic is written only with a 16-character key; any other length is
                // just logged, and the method still returns true.
                socketClient.send(AesCrypto.encryptCbc(msg, aesKey, aesKey));
            } else {
                app.debugLog("AES_KEY length =" + aesKey.length() + ",it is not happen");
            }
            return true;
        } catch (Exception e) {
            // Encryption or socket errors drop the transport; resetConnection then fails pending
            // requests and reconnects.
            e.printStackTrace();
            resetConnection();
        }
        return false;
    }

    /**
     * Synchronized on the service, the same lock that handleResponse, expireStalePending and
     * failPendingRequests hold while walking the list.
     */
    private synchronized void addPendingMessage(NetworkRequest request) {
        pendingMessages.add(request);
    }

    /**
     * Sends only when authenticated; otherwise the request is answered locally with RC -203.
     */
    public boolean sendRequest(NetworkRequest request) {
        return dispatchRequest(request, true);
    }

    /**
     * For messages that must go out before the session is authenticated, such as the 10011 and
     * 70011 logins.
     */
    public boolean sendRequestWithoutAuth(NetworkRequest request) {
        return dispatchRequest(request, false);
    }

    /**
     * Decides between writing a request and answering it locally. RC -201 means no active network,
     * -202 a network but no connected socket, -203 a socket but missing authentication where it is
     * required. Example: updateNickname (CID 10051) while offline gets a local reply with CID
     * 10052, the same SN and RC -201, which onResult turns into a network-error toast when this
     * service is the listener.
     */
    private boolean dispatchRequest(NetworkRequest request, boolean requireAuth) {
        boolean connected = isNetworkAvailable();
        int errorCode = -201;
        boolean canSend;

        if (connected) {
            if (!isSocketReady()) {
                errorCode = -202;
                canSend = false;
            } else if (!requireAuth || authenticated) {
                canSend = true;
            } else {
                errorCode = -203;
                canSend = false;
            }
        } else {
            canSend = false;
        }

        // Requests without a Version field get "00080000"; builders that set one keep theirs.
        if (request.getBody().get("Version") == null) {
            request.getBody().put("Version", "00080000");
        }

        if (canSend) {
            // Tracked before writing so a reply that arrives at once can already be matched.
            addPendingMessage(request);
            LogUtil.error("sendmsg cid=" + request.body.get("CID") + ",sn=" + request.body.get("SN"));
            app.debugLog("sdmsg cid=" + request.body.get("CID") + ",sn=" + request.body.get("SN") + " ,msglength" + request.body.toJSONString().length());
            return sendEncrypted(request.body.toJSONString());
        }

        // Not sendable now: answer the request locally with the error code
        addPendingMessage(request);
        // The local reply mirrors a server reply (same SN, CID plus one, the error as RC), so
        // callbacks handle both alike.
        JSONObject respMsg = new JSONObject();
        respMsg.put("SN", request.body.get("SN"));
        respMsg.put("CID", ((Integer) request.body.get("CID")).intValue() + 1);
        respMsg.put("RC", errorCode);

        // Requests marked resend-on-reconnect get 30 s of grace: the error is delivered through
        // code 20480 only if no real reply removed the request in the meantime, for example after
        // resendPendingMessages succeeded.
        if (request.isResendOnReconnect()) {
            Message netMsg = handler.obtainMessage(20480);
            netMsg.getData().putString("json_object", respMsg.toJSONString());
            handler.sendMessageDelayed(netMsg, 30000L);
        } else {
            // Other requests learn of the failure at once through the normal reply path.
            Message netMsg = handler.obtainMessage(8192);
            netMsg.getData().putString("json_object", respMsg.toJSONString());
            netMsg.sendToTarget();
        }

        // The request stays in pendingMessages until the posted local reply is matched and removes
        // it.
        return false;
    }

    /**
     * Called from the 20 s loop alarm with 20000, so each request's timeout shrinks by one alarm
     * period per run. Once less than one period remains, an RC -200 reply is posted for it; the
     * request itself is removed later, when handleResponse matches that reply. Example: a call
     * request with timeout 45000 drops to 25000, then to 5000, and on the third alarm gets RC
     * -200.
     */
    private synchronized void expireStalePending(int timeoutOffset) {
        if (pendingMessages.size() > 0) {
            for (NetworkRequest req : pendingMessages) {
                if (req.timeout < timeoutOffset) {
                    JSONObject respMsg = new JSONObject();
                    respMsg.put("SN", req.body.get("SN"));
                    respMsg.put("CID", ((Integer) req.body.get("CID")).intValue() + 1);
                    respMsg.put("RC", -200);
                    Message netMsg = handler.obtainMessage(8192);
                    netMsg.getData().putString("json_object", respMsg.toJSONString());
                    netMsg.sendToTarget();
                } else {
                    req.timeout -= timeoutOffset;
                }
            }
        }
    }

    /**
     * Answers a peer's message with CID 30011 addressed to that peer's EID, reusing the peer's SN
     * and Version so the peer can match it. The payload is a JSONObject built from the peer's
     * payload with sub_action 200 and the given RC added; showJoinRequestDialog sends RC 0 when
     * ignoring and 1 when accepting.
     */
    private void sendRcReply(int rc, int sn, String eid, JSONObject srcBody) {
        String[] targets = new String[]{eid};
        String version = (String) srcBody.get("Version");
        NetworkRequest reply = new NetworkRequest();
        reply.setCallback(this);
        JSONObject plCmd = ProtocolMessage.getPayloadObject(srcBody);
        JSONObject plBody = new JSONObject(plCmd);
        plBody.put("sub_action", 200);
        plBody.put("RC", rc);
        reply.setBody(ProtocolMessage.buildMessageWithTeids(30011, sn, app.getAppEid(), null, targets, plBody));
        if (version != null) {
            reply.getBody().put("Version", version);
        }

        sendRequest(reply);
    }

    /**
     * Same reply as sendRcReply, but the payload holds only sub_action 200 and the RC.
     */
    private void sendRcReplyPlain(int rc, int sn, String eid, JSONObject srcBody) {
        String[] targets = new String[]{eid};
        String version = (String) srcBody.get("Version");
        NetworkRequest reply = new NetworkRequest();
        reply.setCallback(this);
        ProtocolMessage.getPayloadObject(srcBody);
        JSONObject plBody = new JSONObject();
        plBody.put("sub_action", 200);
        plBody.put("RC", rc);
        reply.setBody(ProtocolMessage.buildMessageWithTeids(30011, sn, app.getAppEid(), null, targets, plBody));
        if (version != null) {
            reply.getBody().put("Version", version);
        }

        sendRequest(reply);
    }

    /**
     * Runs on the transport's thread for each decoded message. RC -14 drops authentication at
     * once; a reply to one of the service's own pending requests counts as activity and pushes the
     * heartbeat back; the message is then posted as code 8192 so matching happens on the handler's
     * thread.
     */
    private void onMessageReceived(JSONObject respMsg) {

        if (respMsg.get("RC") != null) {
            LogUtil.debug(respMsg.get("RC").toString());
            if (ProtocolMessage.getRc(respMsg) == -14) {
                setAuthenticated(false);
            }
        }
        ProtocolMessage.getCid(respMsg);
        app.debugLog("rxmsg cid=" + respMsg.get("CID") + ",sn=" + respMsg.get("SN"));
        if (hasPendingMatch(respMsg)) {
            resetHeartbeat();
        }
        Message netMsg = handler.obtainMessage(8192);
        netMsg.getData().putString("json_object", respMsg.toString());
        netMsg.sendToTarget();

    }

    /**
     * Applies the same rule as handleResponse (equal SN, reply CID one above the request's)
     * without removing anything; an error while reading the fields yields false.
     */
    private synchronized boolean hasPendingMatch(JSONObject respMsg) {
        try {
            Integer sn = (Integer) respMsg.get("SN");
            int cid = (Integer) respMsg.get("CID");
            if (pendingMessages.size() > 0) {
                for (NetworkRequest req : pendingMessages) {
                    Integer reqSn = (Integer) req.body.get("SN");
                    int reqCid = (Integer) req.body.get("CID");
                    if (reqSn != null && sn != null && sn.compareTo(reqSn) == 0 && cid == reqCid + 1) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts both alarms, drops any old transport, and connects straight to the cached serverIp
     * or, when there is none, after resolving the host first.
     */
    private void initConnection() {
        scheduleLoopAlarm();
        scheduleHeartbeatAlarm();
        closeConnection();

        CryptoConfig.init(getResources());
        // The dev_server_flag preference picks the host; when it is unset the default 1 selects
        // the release host.
        boolean isRelease = app.getIntPref("dev_server_flag", 1) != 0;
        String host = isRelease ? "main.backend.example" : "test.backend.example";
        String url = buildSocketUrl();
        // On first start serverIp is null, so the URL is null and the DNS lookup must run before
        // connect.
        if (url == null) {
            resolveHostAsync(host, new Action() {
                @Override
                public void execute() {
                    try {
                        connect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and opens a new WebSocket transport unless one already exists; synchronized so the
     * DNS callback, reconnect and the receiver cannot build two at once. The listener set here
     * runs the connection's state changes, and the open itself happens on a background thread in
     * openSocketAsync.
     */
    public synchronized void connect() throws Exception {
        if (connectTask != null) {
            connectTask.cancel(true);
            connectTask = null;
        }
        // An existing transport, open or still opening, means nothing to do; resetConnection,
        // closeConnection and onFailure set it to null to allow a new one.
        if (socketClient != null) {
            return;
        }
        socketClient = EndpointFactory.INSTANCE.createTransport(EndpointFactory.WEBSOCKET);

        socketClient.setListener(new TransportListener() {
            @Override
            public void onOpen() {
                super.onOpen();
                // Opening counts as activity for the heartbeat.
                resetHeartbeat();
            }

            @Override
            public void onConnected(int code, String message, int port) {
                // The port is stored so later text and disconnect events from an older transport,
                // which carry a different port, can be recognised and ignored.
                app.putIntPref("preference_websocket_port", port);
                // Cancels the 35 s connect timeout armed by openSocketAsync.
                handler.removeMessages(24576);
                lastOpenTime = SystemClock.uptimeMillis();
                socketConnected = true;
                permissionDenied = false;
                resetHeartbeat();

                // More than 80 minutes (4,800,000 ms) between close and reopen makes the earlier
                // authentication count as lost, so ordinary requests are refused until the login
                // below succeeds.
                if (Math.abs(lastOpenTime - lastCloseTime) > 1000 * 60 * 80) {
                    authenticated = false;
                }
                String last_uid = app.getStringPref("last_uid", null);
                String last_pwd = app.getStringPref("last_ppssww", null);
                String last_union_id = app.getStringPref("last_unionid", null);
                // Logs in again only with a stored uid and password and login state 259: a known
                // app EID allows the short 70011 auth login, otherwise a full 10011 login with
                // name and password is sent.
                if (last_uid != null && last_uid.length() > 0 && last_pwd != null && last_pwd.length() > 0 && app.getLoginState() == 259) {
                    if (app.getAppEid() != null && app.getAppEid().length() > 0) {
                        sendAuthLogin();
                    } else {
                        login(last_uid, last_pwd, last_union_id);
                    }
                }
            }

            @Override
            public void onBinaryMessage(byte[] data) {
                LogUtil.error("Rx onReceive(byte[] data)");

                // Binary frames are always AES-encrypted with the current session key.
                byte[] decResult = AesCrypto.decryptCbc(data, aesKey, aesKey);

                String msg = new String(decResult);
                JSONObject clientMsg = (JSONObject) JSONValue.parse(msg);
                LogUtil.error("Rx string:" + msg);
                app.debugLog("Rx onReceive(byte[] data):" + msg);
                if (clientMsg != null) {
                    NetService.this.onMessageReceived(clientMsg);
                } else {
                    app.debugLog("onReceive, Received data is error! it isn't happen !");
                }
            }

            @Override
            public void onTextMessage(String data, int port) {

                LogUtil.error("Rx:" + data);
                app.debugLog("Rx: length:" + data.length() + ",port" + port + ",content:" + data);

                // Text from a port other than the one stored by onConnected belongs to an older
                // transport and is dropped.
                if (port != app.getIntPref("preference_websocket_port", 0))
                    return;

                JSONObject clientMsg = null;
                try {
                    clientMsg = (JSONObject) JSONValue.parseWithException(data);
                } catch (Exception e) {
                }
                // Text that does not parse as JSON is treated as Base64 of an encrypted frame:
                // decode, decrypt with the session key, then parse.
                if (clientMsg == null) {
                    byte[] binaryData = Base64.decode(data, Base64.NO_WRAP);
                    byte[] decResult = AesCrypto.decryptCbc(binaryData, aesKey, aesKey);

                    String msg = new String(decResult);
                    JSONObject decodedMsg = (JSONObject) JSONValue.parse(msg);
                    LogUtil.error("Rx string:" + msg);
                    app.debugLog("Rx string:" + msg);
                    if (decodedMsg != null) {
                        NetService.this.onMessageReceived(decodedMsg);
                    } else {
                        app.debugLog("onReceive, Received data is error! it isn't happen !");
                    }
                } else {
                    LogUtil.error("Rx:" + data);
                    app.debugLog("Rx: length:" + data.length() + ",content:" + data);
                    NetService.this.onMessageReceived(clientMsg);
                }
            }

            @Override
            public void onDisconnected(int code, String message, int port) {
                handler.removeMessages(24576);
                // The port filter works only while a port is stored; after a reset the preference
                // is 0 and every disconnect is handled.
                int cachePort = app.getIntPref("preference_websocket_port", 0);
                if (cachePort != 0) {
                    if (port != cachePort)
                        return;
                }
                // A refusal closes without reconnecting, and permissionDenied keeps the connect
                // timeout from starting a reset.
                if (message.contains("Permission denied")) {
                    permissionDenied = true;
                    closeConnection();
                } else {
                    // Code -1 counts toward the three failures after which serverIp is cleared and
                    // the host resolved again.
                    if (code == -1) {
                        onConnectFailed();
                    }
                    lastCloseTime = System.currentTimeMillis();
                    socketConnected = false;
                    resetConnection();
                }

            }

            @Override
            public void onFailure(int code, String error, int port) {
                // A failure with code -1 and no error text is ignored.
                if (code == -1 && error == null)
                    return;
                socketConnected = false;
                // Only the reference is dropped, so the next reconnect builds a fresh transport.
                socketClient = null;
            }
        });
        openSocketAsync(buildSocketUrl());
    }

    /**
     * Re-authenticates an existing session with CID 70011, identified by the stored app EID and a
     * user-agent string. It bypasses the authentication check because its 70012 reply is what sets
     * authenticated in onResult.
     */
    private void sendAuthLogin() {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject plBody = new JSONObject();
        plBody.put("ads", DeviceUtils.buildUserAgent(getApplicationContext()));
        // Here and in the other builders, the SN is the value of DateUtils.formatNowGmt() narrowed
        // to an int.
        JSONObject req = ProtocolMessage.buildVersionedMessage(70011, new Long(DateUtils.formatNowGmt()).intValue(), app.getAppEid(), plBody);
        request.setBody(req);
        sendRequestWithoutAuth(request);
    }

    /**
     * Called after a successful 70012 auth login. Each request still marked resend-on-reconnect is
     * written again once: its timeout restarts, the mark is cleared so it is not resent a second
     * time, and every queued 20480 delayed error is removed so none fires for it. The request
     * stays in pendingMessages, so the real reply still matches.
     */
    private void resendPendingMessages() {
        if (pendingMessages.size() > 0) {
            for (NetworkRequest req : pendingMessages) {
                if (!req.isResendOnReconnect())
                    continue;
                handler.removeMessages(20480);
                req.resetTimeout();
                req.setResendOnReconnect(false);
                app.debugLog("Resend message: cid=" + req.body.get("CID") + ",sn=" + req.body.get("SN"));
                // Goes straight to sendEncrypted, skipping dispatchRequest's checks and adding no
                // second list entry.
                sendEncrypted(req.body.toJSONString());
            }
        }
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Runs as code 8193 after each resetConnection. Every pending request gets a local RC -201
     * reply: requests marked resend-on-reconnect receive it 30 s later and only if still waiting,
     * the rest immediately. Nothing is removed here; the matched replies remove their requests.
     */
    private synchronized void failPendingRequests() {
        if (pendingMessages.size() > 0) {
            for (NetworkRequest req : pendingMessages) {
                JSONObject respMsg = new JSONObject();
                respMsg.put("SN", req.body.get("SN"));
                respMsg.put("CID", ((Integer) req.body.get("CID")).intValue() + 1);
                respMsg.put("RC", -201);
                if (req.isResendOnReconnect()) {
                    Message netMsg = handler.obtainMessage(20480);
                    netMsg.getData().putString("json_object", respMsg.toJSONString());
                    handler.sendMessageDelayed(netMsg, 30000L);
                } else {
                    Message netMsg = handler.obtainMessage(8192);
                    netMsg.getData().putString("json_object", respMsg.toJSONString());
                    netMsg.sendToTarget();
                }
            }
        }
    }

    /**
     * Runs on the handler's thread for real and local replies. A reply goes to the first pending
     * request with the same SN and a CID one higher (request 20091 pairs with reply 20092); that
     * request's callback, or onResult when it has none, gets the request body and a clone of the
     * reply, and the request is removed. Replies matching nothing, such as server pushes, reach
     * onResult with a null request.
     */
    private synchronized void handleResponse(JSONObject respMsg) {
        List<NetworkRequest> delList = new ArrayList<NetworkRequest>();
        int matched = 0;
        Integer sn = null;
        int cid;

        try {
            sn = (Integer) respMsg.get("SN");
            cid = (Integer) respMsg.get("CID");
        } catch (Exception e) {
            // Without a readable SN and CID the message is passed on at once, and cid falls back
            // to 0 so the loop below can still run.
            onResult(null, (JSONObject) respMsg.clone());
            cid = 0;
        }
        if (pendingMessages.size() > 0) {
            for (NetworkRequest req : pendingMessages) {
                Integer reqSn = (Integer) req.body.get("SN");
                int reqCid = (Integer) req.body.get("CID");
                if (reqSn == null || sn == null || sn.compareTo(reqSn) != 0 || cid != reqCid + 1) {
                    continue;
                }
                JSONObject srcBody = (JSONObject) respMsg.clone();
                if (req.callback != null) {
                    req.callback.onResult(req.body, srcBody);
                } else {
                    onResult(req.body, srcBody);
                }
                delList.add(req);
                matched = 1;
                // Only the first match is served; a second request with the same SN and CID stays
                // pending.
                break;
            }
            if (matched == 0) {
                onResult(null, (JSONObject) respMsg.clone());
            }
            pendingMessages.removeAll(delList);
            return;
        }
        onResult(null, (JSONObject) respMsg.clone());
    }

    /**
     * Arms a 35 s timeout (code 24576) and opens the transport on a background thread. A null URL
     * skips the open and leaves the timeout to trigger a reset; an exception cancels the timeout
     * and resets at once.
     */
    private void openSocketAsync(final String url) {
        connectTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return openInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                onOpened(aBoolean);
            }

            protected Boolean openInBackground(String... params) {
                try {
                    handler.removeMessages(24576);
                    Message connMsg = handler.obtainMessage(24576);
                    handler.sendMessageDelayed(connMsg, 35000L);
                    if (socketClient != null && url != null) {
                        socketClient.open(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.removeMessages(24576);
                    resetConnection();
                }

                return true;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            protected void onOpened(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
            }

        };

        connectTask.execute();
    }

    /**
     * Marks the connection as active now: clears the miss count and reschedules the heartbeat
     * alarm 230 s (4 min minus 10 s) ahead, so it first fires just before the 240 s limit used by
     * isHeartbeatTimedOut.
     */
    private void resetHeartbeat() {
        lastActiveTime = System.currentTimeMillis();
        heartbeatMissCount = 0;
        heartbeatInterval = (1000 * 60) * 4 - (1000 * 10);
        cancelHeartbeatAlarm();
        scheduleHeartbeatAlarm();
    }

    /**
     * Resolves host on a background thread, cancelling an earlier lookup. On success the address
     * becomes serverIp and callback runs on the main thread; a failed or empty lookup resets the
     * connection, which tries again through reconnect while the network is up.
     */
    private void resolveHostAsync(final String host, final Action callback) {
        if (dnsTask != null) {
            dnsTask.cancel(true);
            dnsTask = null;
        }
        dnsTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return resolveInBackground(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onResolved(result);
            }

            protected String resolveInBackground(String... params) {
                String hostAddress = null;
                try {
                    InetAddress address;
                    address = InetAddress.getByName(host);
                    hostAddress = address.getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                return hostAddress;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            protected void onResolved(String result) {
                super.onPostExecute(result);
                if (result != null && result.length() > 0) {
                    serverIp = result;
                    callback.execute();
                } else {
                    resetConnection();
                }
            }
        };
        dnsTask.execute();
    }

    private String buildSocketUrl() {
        if (serverIp == null || serverIp.length() <= 8) {
            return null;
        }
        return "wss://" + serverIp + ":8455/svc/pipe";
    }

    /**
     * Tears the transport down and starts over: disconnects, swaps in a listener that ignores
     * every event so late callbacks of the old transport change no state, clears the stored port,
     * fails all pending requests through code 8193, and reconnects when the network is up.
     */
    private void resetConnection() {
        try {
            if (socketClient != null)
                socketClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (socketClient != null) {
            socketClient.setListener(new TransportListener() {
                @Override
                public void onOpen() {
                    super.onOpen();
                }

                @Override
                public void onConnected(int i, String s, int port) {
                }

                @Override
                public void onTextMessage(String s, int port) {

                }

                @Override
                public void onDisconnected(int i, String s, int port) {

                }

                @Override
                public void onFailure(int i, String s, int port) {

                }
            });
        }
        socketClient = null;
        socketConnected = false;
        // Port 0 turns off the port filter in onDisconnected until the next onConnected stores a
        // new one.
        app.putIntPref("preference_websocket_port", 0);
        resetRetryCount();
        handler.sendMessage(handler.obtainMessage(8193));
        if (isNetworkAvailable()) {
            reconnect();
        }
    }

    /**
     * Same teardown as resetConnection, without failing pending requests or reconnecting; used on
     * destroy, by setRunning(false), before initConnection connects and after a "Permission
     * denied" disconnect.
     */
    private void closeConnection() {
        try {
            if (socketClient != null)
                socketClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (socketClient != null) {
            socketClient.setListener(new TransportListener() {
                @Override
                public void onOpen() {
                    super.onOpen();
                }

                @Override
                public void onConnected(int i, String s, int port) {
                }

                @Override
                public void onTextMessage(String s, int port) {

                }

                @Override
                public void onDisconnected(int i, String s, int port) {

                }

                @Override
                public void onFailure(int i, String s, int port) {

                }
            });
        }
        socketClient = null;
        socketConnected = false;
        app.putIntPref("preference_websocket_port", 0);
        resetRetryCount();
    }

    private void resetRetryCount() {
        connectRetryCount = 0;
    }

    /**
     * Returns false while fewer than three retries have been counted; the third resets the count,
     * forces resetConnection and returns true so reconnect goes on.
     */
    private boolean retryLimitReached() {
        if (connectRetryCount < 3) {
            return false;
        } else {
            connectRetryCount = 0;
            resetConnection();
            return true;
        }
    }

    /**
     * Shared entry for retries from the loop alarm, the receiver and resetConnection. If a
     * transport still exists it gets up to three calls to finish before being reset; otherwise a
     * new one is built, after a DNS lookup when serverIp was cleared. Example: with an open
     * attempt hanging, the first two calls only count, and the third resets and continues.
     */
    public void reconnect() {
        if (!running) {
            return;
        }
        if (socketClient != null) {
            connectRetryCount++;
            if (!retryLimitReached())
                return;
        }

        try {
            String url = buildSocketUrl();
            if (url == null) {
                boolean isRelease = app.getIntPref("dev_server_flag", 1) != 0;
                String host = (isRelease) ? "main.backend.example" : "test.backend.example";
                resolveHostAsync(host, new Action() {
                    @Override
                    public void execute() {
                        try {
                            connect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when an active network exists and is CONNECTED; any exception gives false.
     */
    public boolean isNetworkAvailable() {
        try {
            final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            return activeNetwork != null &&
                    activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Logging out stops the service: false closes the connection and keeps it from reconnecting.
     */
    public void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            closeConnection();
        }
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * A transport that is still opening has socketClient set but socketConnected false, so both
     * are checked.
     */
    public boolean isSocketReady() {
        return (socketClient != null) && socketConnected;
    }

    public boolean isPermissionDenied() {
        return permissionDenied;
    }

    /**
     * Handles connectivity changes, the two alarms and app-internal actions on the main thread.
     * Several actions are sent by this service itself, such as query.groups,
     * get.offline.notice.msg, reqjoingroup and the notice broadcast from onResult.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                String intentAction = intent.getAction();
                if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                    final boolean networkOkay = activeNetwork != null &&
                            activeNetwork.isConnected();
                    // Regained connectivity reopens the socket when needed and, depending on the
                    // app's process and state, redoes push setup and alias sync.
                    if (networkOkay == true) {
                        if (!socketConnected) {
                            NetService.this.reconnect();
                        }
                        if (app.isMainProcess() && !app.isActive()) {
                            j pushConfig = new j();
                            pushConfig.a(true);
                            com.xiaomi.mipush.sdk.e.a(app.getApplicationContext(),
                                    "YOUR_MIPUSH_APP_ID",
                                    "YOUR_MIPUSH_APP_KEY", pushConfig);
                        }
                        if (app.isActive() && app.getFamily().getEid() != null && app.getFamily().getEid().length() > 0) {
                            app.syncPushAliases();
                        }
                    }
                } else if (intentAction.equals("com.jalderel.robot.action.query.groups")) {
                    queryMyGroups(NetService.this);
                } else if (intentAction.equals("com.jalderel.robot.loopalarm")) {
                    // The loop alarm is one-shot, so it is scheduled again after every run, giving
                    // a 20 s cycle.
                    onLoopAlarm();
                    scheduleLoopAlarm();
                } else if (intentAction.equals(HEARTBEAT_TIMEOUT_ACTION)) {
                    // Example with no traffic: the alarm at 230 s finds 230 < 240 and does
                    // nothing; at 250 s the first miss triggers a probe; at 270 s the second miss
                    // resets the connection. Any activity calls resetHeartbeat and starts over.
                    if (isHeartbeatTimedOut() && socketConnected) {
                        if (hasMissedHeartbeats()) {
                            onHeartbeatExpired();
                        } else {
                            probeSocket();
                        }
                    }
                    // Until activity resets it, the heartbeat alarm now repeats every 20 s.
                    heartbeatInterval = 1000 * 20;
                    scheduleHeartbeatAlarm();
                } else if (intent.getAction().equals("com.jalderel.robot.action.receive.groupchange")) {
                    String jsonMsg = intent.getStringExtra("json_msg");
                    if (jsonMsg != null) {
                        ProtocolMessage.getPayloadObject((JSONObject) JSONValue.parse(jsonMsg));
                    }
                } else if (intent.getAction().equals("com.jalderel.robot.action.receive.reqjoingroup")) {
                    Log.e("NetService", app.getTopActivityClass());
                    Log.e("NetService", WelcomeActivity.class.getName());
                    String jsonMsg = intent.getStringExtra("json_msg");
                    // While the welcome screen is on top the request is stored in the app for
                    // later instead of opening a dialog.
                    if (app.getTopActivityClass().equals(WelcomeActivity.class.getName())) {
                        app.setPendingJoinRequest(jsonMsg);
                        return;
                    }
                    showJoinRequestDialog(jsonMsg);
                } else if (intentAction.equals("com.jalderel.robot.acion.receive.notice.msg")) {
                    String jsonMsg = intent.getStringExtra("json_msg");
                    if (jsonMsg != null) {
                        JSONObject plBody = ProtocolMessage.getPayloadObject((JSONObject) JSONValue.parse(jsonMsg));
                        JSONObject content = (JSONObject) plBody.get("Value");
                        String noticeKey = (String) plBody.get("Key");
                        saveGroupNotice(noticeKey, content);
                    }
                } else if (intentAction.equals("com.jalderel.robot.action.get.offline.notice.msg")) {
                    // Asks each group for the notices it got since its next key; groups whose next
                    // key equals "**********" are skipped.
                    for (ContactGroup familyData : app.getFamily().getGroups()) {
                        StringBuilder begin = new StringBuilder();
                        StringBuilder end = new StringBuilder();
                        if (app.getNextKey(familyData.getOwner()).equals("**********")) {
                            continue;
                        }
                        begin.append("GP/").append(familyData.getOwner() + "/MSG/");
                        // A group without a cached next key takes the app's; if that equals
                        // "**********", onReceive returns, so later groups are not asked either.
                        if (familyData.getNextKey() == null) {
                            String nextKey = app.getNextKey(familyData.getOwner());
                            if (nextKey.equals("**********")) {
                                return;
                            }
                            familyData.setNextKey(nextKey);

                        }
                        begin.append(DateUtils.reversedKeyFromString(familyData.getNextKey()));
                        // The other end of the range uses a fixed timestamp, reversed the same way
                        // as the group's key.
                        end.append("GP/").append(familyData.getOwner() + "/MSG/").append(DateUtils.reversedKeyFromString("21000101010101001"));
                        // The key built from the fixed value goes in as KeyBegin and the group's
                        // key as KeyEnd; the 40142 handler reads KeyBegin to find the group.
                        requestNoticeRange(end.toString(), begin.toString());
                        if (app.getReversedNextKeyByGroup() == null) {
                            app.setReversedNextKeyByGroup(new HashMap<String, String>());
                        }
                        // Stored so handleOfflineMessages can skip the message sitting exactly at
                        // the group's next key.
                        app.getReversedNextKeyByGroup().put(familyData.getOwner(), DateUtils.reversedKeyFromString(familyData.getNextKey()));
                    }
                } else if (intentAction.equals("com.jalderel.robot.action.check.websocket.state")) {
                    LogUtil.info("HYY  receive action = " + intentAction + " isWebSocketOK= " + socketConnected);
                    // Reconnects when the network is up but the socket is down; in every other
                    // case the socket is probed.
                    if (isNetworkAvailable() && !socketConnected) {
                        reconnect();
                    } else {
                        probeSocket();
                    }
                } else if (intentAction.equals("com.jalderel.robot.action.iotc.stop.broadcast")) {
                    // Stopping ends the call through callHandler code 4, which sends the 117
                    // hang-up.
                    intent.getIntExtra("tutk_talk_time", 0);
                    callHandler.sendEmptyMessage(4);
                } else if (intentAction.equals("com.jalderel.robot.action.iotc.answer.broadcast")) {
                    // Answering marks the call as in progress (code 2), which also stops the call
                    // request repeats.
                    callHandler.sendEmptyMessage(2);
                }
            }
        };
        IntentFilter netIntentFilter = new IntentFilter();
        netIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netIntentFilter.addAction("com.jalderel.robot.loopalarm");
        netIntentFilter.addAction(HEARTBEAT_TIMEOUT_ACTION);
        netIntentFilter.addAction("com.jalderel.robot.action.receive.reqjoingroup");
        netIntentFilter.addAction("com.jalderel.robot.action.receive.groupchange");
        netIntentFilter.addAction("com.jalderel.robot.acion.receive.notice.msg");
        netIntentFilter.addAction("com.jalderel.robot.action.get.offline.notice.msg");
        netIntentFilter.addAction("com.jalderel.robot.action.query.groups");
        netIntentFilter.addAction("com.jalderel.robot.action.check.websocket.state");
        netIntentFilter.addAction("com.jalderel.robot.action.iotc.stop.broadcast");
        netIntentFilter.addAction("com.jalderel.robot.action.iotc.answer.broadcast");
        registerReceiver(networkReceiver, netIntentFilter);
    }

    /**
     * Full login with CID 10011 carrying name, password, union id, Type 102 and a user-agent
     * string; sendEncrypted sends it as a handshake with a fresh AES key. The 10012 reply sets up
     * the session in onResult.
     */
    public void login(String name, String password, String union_id) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject plBody = new JSONObject();
        plBody.put("Name", name);
        plBody.put("Password", password);
        plBody.put("Uuid", union_id);
        plBody.put("Type", 102);
        plBody.put("ads", DeviceUtils.buildUserAgent(getApplicationContext()));
        JSONObject reqBody = ProtocolMessage.buildVersionedMessage(10011, new Long(DateUtils.formatNowGmt()).intValue(), sessionId, plBody);
        request.setBody(reqBody);

        // Dispatch without checking for authentication, since we are not logged in
        sendRequestWithoutAuth(request);
    }

    /**
     * CID 10051 carrying only NickName; the reply goes to listener, so onResult's 10052 branch
     * runs only when listener is this service.
     */
    public void updateNickname(String nickname, JsonCallback listener) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(listener);
        JSONObject plBody = new JSONObject();
        plBody.put("NickName", nickname);
        JSONObject reqBody = ProtocolMessage.buildVersionedMessage(10051, new Long(DateUtils.formatNowGmt()).intValue(), app.getAppEid(), plBody);
        request.setBody(reqBody);
        sendRequest(request);
    }

    /**
     * CID 70021 without payload; with this service as listener, the 70022 reply seeds next keys
     * for groups that have none.
     */
    public void requestGroupKeys(JsonCallback listener) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(listener);
        JSONObject reqBody = ProtocolMessage.buildVersionedMessage(70021, new Long(DateUtils.formatNowGmt()).intValue(), app.getAppEid(), null);
        request.setBody(reqBody);
        sendRequest(request);
    }

    /**
     * CID 20091 without payload; with this service as listener, onResult's 20092 branch parses the
     * group list.
     */
    public void queryMyGroups(JsonCallback listener) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(listener);
        JSONObject reqBody = ProtocolMessage.buildVersionedMessage(20091, new Long(DateUtils.formatNowGmt()).intValue(), app.getAppEid(), null);
        request.setBody(reqBody);
        sendRequest(request);
    }

    /**
     * Sets one key/value on a watch in group groupId through CID 60031 and returns the SN so the
     * caller can recognise the reply. The SMS field has the form "<sn,familyEid,E501>".
     */
    public int sendWatchSetting(String watchEid, String groupId, String key, String value, JsonCallback listener) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(listener);
        JSONObject plBody = new JSONObject();
        int sn = new Long(DateUtils.formatNowGmt()).intValue();
        plBody.put(key, value);
        plBody.put("TEID", watchEid);
        plBody.put("settype", "true");
        plBody.put("TGID", groupId);
        plBody.put("SMS", new StringBuffer().append("<" + sn + "," + app.getFamily().getEid() + ",E501>").toString());
        JSONObject reqBody = ProtocolMessage.buildVersionedMessage(60031, sn, app.getAppEid(), plBody);
        request.setBody(reqBody);
        sendRequest(request);
        return sn;
    }

    /**
     * CID 60021 asking device eid for one key; the SN is returned for matching.
     */
    public int queryWatchKey(String eid, String key, JsonCallback listener) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(listener);
        JSONObject plBody = new JSONObject();
        plBody.put("EID", eid);
        plBody.put("Key", key);
        int sn = new Long(DateUtils.formatNowGmt()).intValue();
        JSONObject reqBody = ProtocolMessage.buildVersionedMessage(60021, sn, app.getAppEid(), plBody);
        request.setBody(reqBody);
        sendRequest(request);
        return sn;
    }

    /**
     * Same as the other sendWatchSetting, but with an SN chosen by the caller.
     */
    public int sendWatchSetting(String watchEid, String groupId, int sn, String key, String value, JsonCallback listener) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(listener);
        JSONObject plBody = new JSONObject();
        plBody.put(key, value);
        plBody.put("TEID", watchEid);
        plBody.put("settype", "true");
        plBody.put("TGID", groupId);
        plBody.put("SMS", new StringBuffer().append("<" + sn + "," + app.getFamily().getEid() + ",E501>").toString());
        JSONObject reqBody = ProtocolMessage.buildVersionedMessage(60031, sn, app.getAppEid(), plBody);
        request.setBody(reqBody);
        sendRequest(request);
        return sn;
    }

    /**
     * Null and empty keys are left out of the Keys array; the request is sent even if no key
     * remains.
     */
    public void queryWatchKeys(String eid, String[] keys, JsonCallback listener) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(listener);
        JSONArray keyArray = new JSONArray();
        for (String key : keys) {
            if (!"".equals(key) && key != null) {
                keyArray.add(key);
            }
        }
        JSONObject plBody = new JSONObject();
        plBody.put("EID", eid);
        plBody.put("Keys", keyArray);
        request.setBody(app.buildRequest(60051, plBody));
        sendRequest(request);
    }

    /**
     * CID 10061; a 10062 reply with RC 1 is loaded into the family group by onResult.
     */
    public void queryDeviceInfo(String eid) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject plBody = new JSONObject();
        plBody.put("EID", eid);
        JSONObject reqBody = app.buildRequest(10061, plBody);
        request.setBody(reqBody);
        sendRequest(request);
    }

    /**
     * CID 10051 with one changed field; the 10052 branch of onResult updates the user's entries in
     * all groups.
     */
    public void modifyDeviceSetting(String eid, String changedkey, String changedvalue) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject plBody = new JSONObject();
        plBody.put(changedkey, changedvalue);
        plBody.put("EID", eid);
        JSONObject reqBody = app.buildRequest(10051, plBody);
        request.setBody(reqBody);
        sendRequest(request);
    }

    /**
     * CID 10261; the 10262 reply fills the matching family member and saves the primary member.
     */
    public void queryWatchInfo(String watchId) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject plBody = new JSONObject();
        plBody.put("EID", watchId);
        JSONObject reqBody = app.buildRequest(10261, plBody);
        request.setBody(reqBody);
        sendRequest(request);
    }

    /**
     * Adds EID to the caller's des object itself and sends it as CID 10251; the 10252 reply saves
     * the primary member and notifies its group.
     */
    public void setDeviceInfo(String watchId, JSONObject des) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject plBody = des;
        plBody.put("EID", watchId);
        JSONObject reqBody = app.buildRequest(10251, plBody);
        request.setBody(reqBody);
        sendRequest(request);
    }

    /**
     * Sends CID 30031 to group groupId with a sub_action and EID. onResult sends 211 after a
     * profile change and 210 after a device change; the 30032 branch of onResult answers 211 with
     * a group query and 210 with a device info query.
     */
    private void sendGroupNotice(String eid, String groupId, int subAction) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject plBody = new JSONObject();
        plBody.put("sub_action", subAction);
        plBody.put("EID", eid);
        JSONObject reqBody = ProtocolMessage.buildMessageWithTgid(30031, new Long(DateUtils.formatNowGmt()).intValue(), app.getAppEid(), null, groupId, plBody);
        request.setBody(reqBody);
        sendRequest(request);
    }

    /**
     * Uploads a head image as Base64 under the key "GP/<eid>/HEAD/" with CID 40111. mode and the
     * SN are stored so the 40112 reply can pick which record to update; the SN is returned as
     * well.
     */
    public int uploadHeadImage(int mode, String eid, byte[] headImageData) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        // A large payload, so it gets a longer timeout before the loop alarm expires it.
        request.setTimeout(60000);
        JSONObject plBody = new JSONObject();
        JSONObject imageData = new JSONObject();
        imageData.put("head_image_date", Base64.encodeToString(headImageData, Base64.NO_WRAP));
        plBody.put("GP/" + eid + "/HEAD/", imageData);
        int sn = new Long(DateUtils.formatNowGmt()).intValue();
        JSONObject reqBody = ProtocolMessage.buildVersionedMessage(40111, sn, app.getAppEid(), plBody);
        request.setBody(reqBody);
        sendRequest(request);

        app.debugLog("startPhotoZoom sendHeadImageE2c mapBytes.size:" + headImageData.length);
        LogUtil.debug("HYY startPhotoZoom sendHeadImageE2c mapBytes.size:" + headImageData.length);
        headImageMode = mode;
        headImageSn = sn;
        return sn;
    }

    /**
     * Stores a single JSON object under eid + "protect_eye" as a one-element JSON array; null,
     * empty or "[]" input leaves the stored value unchanged.
     */
    public void saveProtectEye(String eid, String protectData) {
        if (protectData == null || protectData.length() <= 0 || protectData.equals("[]"))
            return;
        JSONObject json = (JSONObject) JSONValue.parse(protectData);
        JSONArray protectEyes = new JSONArray();
        protectEyes.add(json);
        app.putStringPref(eid + "protect_eye", protectEyes.toString());
    }

    /**
     * Stores a single JSON object under eid + "sleep_mode" as a one-element JSON array; null,
     * empty or "[]" input leaves the stored value unchanged.
     */
    public void saveSleepMode(String eid, String sleepMode) {
        if (sleepMode == null || sleepMode.length() <= 0 || sleepMode.equals("[]"))
            return;
        JSONObject sleepModeJson = (JSONObject) JSONValue.parse(sleepMode);
        JSONArray sleepModes = new JSONArray();
        sleepModes.add(sleepModeJson);
        app.putStringPref(eid + "sleep_mode", sleepModes.toString());
    }

    /**
     * CID 20061 for group groupId. With disbandGroup the payload is sub_action 220 and GID only;
     * otherwise sub_action 202 with the user's EID, Type "2", a timestamp and name. The 20062
     * branch of onResult reads GID back from this request's payload.
     */
    public int sendGroupAction(String id, String groupId, String name, boolean disbandGroup) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject object = new JSONObject();
        if (disbandGroup) {
            object.put("GID", groupId);
            object.put("sub_action", 220);
        } else {
            object.put("GID", groupId);
            object.put("EID", app.getFamily().getEid());
            object.put("Type", Integer.valueOf(2).toString());
            object.put("timestamp", DateUtils.formatNow());
            object.put("NickName", name);
            object.put("sub_action", 202);
        }
        int sn = new Long(DateUtils.formatNowGmt()).intValue();
        JSONObject reqBody = ProtocolMessage.buildVersionedMessage(20061, sn, getSessionId(), object);
        request.setBody(reqBody);
        sendRequest(request);
        return sn;
    }

    /**
     * Saves one notice pushed live for a known group. Example: key "GP/g1/MSG/abc" gives group id
     * "g1" (from after "GP/" to the next '/') and notice number "abc" (starting 5 characters after
     * that '/'), which is then converted with reversedKeyChecked into the stored date key.
     */
    private void saveGroupNotice(String noticeKey, JSONObject groupNoticeContent) {
        String noticeNo = noticeKey.substring(3);
        noticeNo = noticeNo.substring(noticeNo.indexOf('/') + 5);
        String groupId = noticeKey.substring(3);
        groupId = groupId.substring(0, groupId.indexOf('/'));
        for (ContactGroup item : app.getFamily().getGroups()) {
            if (groupId.equals(item.getOwner())) {
                String eId = (String) groupNoticeContent.get("EID");
                // Notices the user sent, and those already stored, are skipped, so a notice
                // received both live and through the offline fetch is saved once.
                if (!eId.equals(app.getFamily().getEid())
                        && !ChatMsgDao.getInstance(getApplicationContext()).hasChatMsg(item.getOwner(), app.getFamily().getEid(), DateUtils.reversedKeyChecked(noticeNo))) {
                    NoticeMsgData noticeMsgData = new NoticeMsgData();
                    noticeMsgData.setDate(DateUtils.reversedKeyChecked(noticeNo));
                    noticeMsgData.setEid(eId);
                    noticeMsgData.setSender(item.getOwner());
                    noticeMsgData.setDeviceId(item.getOwner());
                    noticeMsgData.setContent(groupNoticeContent.get("Content").toString());
                    noticeMsgData.setTypeCode(((Integer) groupNoticeContent.get("Type")).intValue());
                    ChatMsgDao.getInstance(getApplicationContext()).insertChatMsg(item.getOwner(), app.getFamily().getEid(), noticeMsgData);
                    // Moves the group's next key past this notice so the next offline fetch starts
                    // after it.
                    app.setGroupNextKey(item, DateUtils.nextTimestamp(DateUtils.reversedKeyChecked(noticeNo)));
                    sendBroadcast(new Intent("com.jalderel.robot.acion.parse.notice.msg.done"));
                    app.setNewNoticeFlag(item.getOwner(), true);
                }
            }
        }

    }

    /**
     * CID 40141 asking for the number of messages between two keys; the Size in its 40142 reply
     * decides how many pages of up to three are fetched.
     */
    private void requestNoticeRange(String begin, String end) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject object = new JSONObject();
        object.put("KeyBegin", begin);
        object.put("KeyEnd", end);
        object.put("Type", "all");
        JSONObject reqBody = app.buildRequest(40141, object);
        request.setBody(reqBody);
        sendRequest(request);
    }

    /**
     * CID 40121 fetching up to num messages from beginKey; the 40122 reply goes to
     * handleOfflineMessages.
     */
    private void requestMessages(int num, String beginKey) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject object = new JSONObject();
        object.put("Key", beginKey);
        object.put("Size", num);
        object.put("Type", "all");
        JSONObject reqBody = app.buildRequest(40121, object);
        request.setBody(reqBody);
        sendRequest(request);
    }

    /**
     * Stores one page of offline messages for groupId and fetches the next page. Messages are
     * skipped when they sit at the remembered boundary key, have no EID, come from the user or are
     * already stored; the rest are inserted and flag the group as having new notices.
     */
    private void handleOfflineMessages(String groupId, JSONObject offlineMsgs) {

        StringBuffer begin = new StringBuffer();
        StringBuffer end = new StringBuffer();
        // Starts from the reversed latest offline key known for the group, or from
        // "99999999999999999" when none is known.
        if (app.getLatestOfflineMsgKeyByGroup().get(groupId) != null) {
            end.append(DateUtils.reversedKeyFromString(app.getLatestOfflineMsgKeyByGroup().get(groupId)));
        } else {
            end.append("99999999999999999");
        }
        if (groupId != null && offlineMsgs != null && app.getFamily().getGroups() != null && app.getFamily().getGroups().size() > 0) {
            JSONArray msgList = (JSONArray) offlineMsgs.get("List");
            for (ContactGroup data : app.getFamily().getGroups()) {
                if (groupId.equals(data.getOwner())) {
                    JSONObject msgData = null;
                    for (int i = 0; i < msgList.size(); i++) {
                        msgData = (JSONObject) msgList.get(i);
                        String reversedKey = (String) msgData.get("Key");
                        // The message at the boundary key remembered when the fetch started was
                        // already seen before.
                        if (app.getReversedNextKeyByGroup().get(data.getOwner()).equals(reversedKey)) {
                            continue;
                        }
                        // Tracks the lexicographically smallest Key of the page and stores its
                        // unreversed form as the group's latest offline key.
                        if (end.toString().compareTo(reversedKey) > 0) {
                            end.delete(0, end.length());
                            end.append(reversedKey);
                            app.getLatestOfflineMsgKeyByGroup().put(groupId, DateUtils.reversedKeyChecked(end.toString()));
                        }
                        if (msgData.get("EID") == null)
                            continue;
                        String eId = (String) msgData.get("EID");
                        if (eId.equals(app.getFamily().getEid())) {
                            continue;
                        }
                        String msgKey = DateUtils.reversedKeyChecked(reversedKey);
                        if (ChatMsgDao.getInstance(getApplicationContext()).hasChatMsg(data.getOwner(), app.getFamily().getEid(), msgKey)) {
                            continue;
                        }
                        NoticeMsgData noticeMsgData = new NoticeMsgData();
                        noticeMsgData.setDate(msgKey);
                        noticeMsgData.setTypeCode(((Integer) msgData.get("Type")).intValue());
                        noticeMsgData.setEid(eId);
                        noticeMsgData.setSender(data.getOwner());
                        noticeMsgData.setDeviceId(data.getOwner());
                        noticeMsgData.setContent(msgData.get("Content").toString());
                        ChatMsgDao.getInstance(getApplicationContext()).insertChatMsg(data.getOwner(), app.getFamily().getEid(), noticeMsgData);
                        app.setNewNoticeFlag(data.getOwner(), true);
                    }
                    // The next page starts just before the page's last message: its key is
                    // unreversed, moved back with DateUtils.previousTimestamp and reversed again.
                    if (msgList.size() > 0) {
                        String endKey = DateUtils.reversedKeyChecked((String) msgData.get("Key"));
                        begin.append("GP/" + data.getOwner() + "/MSG/" + DateUtils.reversedKeyFromString(DateUtils.previousTimestamp(endKey)));
                        // Example: a Size of 8 fetched 3 and left 5; this page then asks for 3
                        // more (2 left), the next for 2 (0 left), and the one after moves the
                        // group's next key past the latest offline message.
                        if (app.getRemainingMsgCountByGroup().get(data.getOwner()).intValue() == 0) {
                            if (app.getLatestOfflineMsgKeyByGroup().get(data.getOwner()) != null) {
                                app.setGroupNextKey(data, DateUtils.nextTimestamp(app.getLatestOfflineMsgKeyByGroup().get(data.getOwner())));
                            }
                        } else if (app.getRemainingMsgCountByGroup().get(data.getOwner()).intValue() > 3) {

                            requestMessages(3, begin.toString());
                            app.getRemainingMsgCountByGroup().put(data.getOwner(), app.getRemainingMsgCountByGroup().get(data.getOwner()).intValue() - 3);
                        } else {
                            requestMessages(app.getRemainingMsgCountByGroup().get(data.getOwner()).intValue(), begin.toString());
                            app.getRemainingMsgCountByGroup().put(data.getOwner(), 0);
                        }

                        sendBroadcast(new Intent("com.jalderel.robot.acion.parse.notice.msg.done"));
                    }
                }
            }
        }
    }

    /**
     * After a successful bind, reloads the group list with CID 20091 and then offers to set up the
     * newly bound device; setType 0 opens WatchFirstSetActivity, any other value FirstSetActivity,
     * both with the device's EID.
     */
    private void refreshGroupsAfterBind(final String eid, final int setType) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(new JsonCallback() {
            @Override
            public void onResult(JSONObject reqMsg, JSONObject respMsg) {
                if (ProtocolMessage.getRc(respMsg) == 1) {
                    app.parseFamilyGroups(ProtocolMessage.getPayloadArray(respMsg));
                    app.setNoGroupNoticePending(false);
                    app.putStringPref("current_user_reflect_id", app.getFamily().getUserId());
                    DeviceInfo watchInfo = app.getFamily().findMember(eid);
                    app.setLastWatch(watchInfo);
                    DialogUtil.showDialog(getApplicationContext(), getString(R.string.set_member_info),
                            getString(R.string.set_member_detail, watchInfo.getNickName()), null, null,
                            new DialogUtil.DialogButtonListener() {
                                @Override
                                public void onClick(View view) {
                                    if (setType == 0) {
                                        Intent intent = new Intent(getApplicationContext(), WatchFirstSetActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("EID", eid);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(getApplicationContext(), FirstSetActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("EID", eid);
                                        startActivity(intent);
                                    }
                                }
                            }, getText(R.string.confirm).toString());
                }
            }
        });
        JSONObject plBody = new JSONObject();
        request.setBody(app.buildRequestWithExtra(20091, null, plBody));
        sendRequest(request);
    }

    /**
     * Default handler for replies whose request had no callback and for unsolicited server
     * messages, in which case reqMsg is null. It switches on the reply CID, which is the request
     * CID plus one, and reads RC as the outcome with 1 treated as success; -201 and -202 are the
     * local network errors from dispatchRequest and failPendingRequests.
     */
    @Override
    public void onResult(JSONObject reqMsg, JSONObject respMsg) {
        int cid = ProtocolMessage.getCid(respMsg);
        int rc = ProtocolMessage.getRc(respMsg);

        switch (cid) {
            case 10012:
                if (rc == 1) {
                    // The SID becomes both the session id and the app EID; onConnected later
                    // checks the app EID to choose the short auth login.
                    sessionId = (String) respMsg.get("SID");
                    setSessionId(sessionId);
                    app.setAppEid(sessionId);
                    setAuthenticated(true);
                    JSONObject plBody = ProtocolMessage.getPayloadObject(respMsg);
                    String eId = (String) plBody.get("EID");
                    app.getFamily().setEid(eId);
                    app.setLoginState(259);
                    // Persisted as 259 under the preference key "login_stae".
                    app.putIntPref("login_stae", 259);
                    app.putStringPref("login_token", sessionId);
                    Log.e("xxxx", "com.robot.logfinish");
                    sendBroadcast(new Intent("com.jalderel.robot.action.receive.login"));
                    if (app.isActive()) {
                        app.syncPushAliases();
                    }
                    queryMyGroups(this);
                } else if (rc == -200 || rc == -201 || rc == -202) {
                    // A local network error on login drops the transport and reconnects;
                    // onConnected then sends the login again.
                    resetConnection();
                }
                break;
            case 10052:
                if (rc == 1) {
                    ToastUtils.showShortToast(this, getString(R.string.modify_success));
                    // Updates the user's own entry in every group with the new name, nickname and
                    // relation and saves it; each group's first member is taken as its device.
                    for (ContactGroup group : app.getFamily().getGroups()) {
                        for (FamilyMember member : group.getContacts()) {
                            if (member.getEid().equals(app.getFamily().getEid())) {
                                DeviceInfo watchInfo = group.getMembers().get(0);
                                member.setName(app.getFamily().getName());
                                member.putRelation(watchInfo.getEid(), app.getFamily().getRelationName(watchInfo.getEid()));
                                member.setNickName(app.getFamily().getNickName());
                                UserRelationDao.getInstance(getApplicationContext()).addUserRelation(member, watchInfo.getWatchId(), watchInfo.getName(), watchInfo.getNickName(), member.getCustomInfo().toJson());
                            }
                        }
                    }
                    // Then tells the primary member's group, with sub_action 211, to reload its
                    // groups.
                    sendGroupNotice(app.getFamily().getEid(), app.getFamily().getPrimaryMember().getWatchId(), 211);
                    sendBroadcast(new Intent("com.jalderel.robot.action.receive.set.device.info").putExtra("setting_result", 0));
                } else {
                    // Local network errors (-201, -202) get a network prompt, any other failure a
                    // generic failure toast; in both cases listeners receive setting_result 1.
                    if (rc != -201 && rc != -202) {
                        ToastUtils.showShortToast(this, getString(R.string.modify_failed));
                    } else {
                        ToastUtils.showShortToast(this, getString(R.string.phone_network_error_prompt));
                    }
                    sendBroadcast(new Intent("com.jalderel.robot.action.receive.set.device.info").putExtra("setting_result", 1));
                }
                break;
            case 10062:
                if (rc == 1) {
                    JSONObject plBody = (JSONObject) respMsg.get("PL");
                    FamilyGroup.fromJson(this.app.getFamily(), plBody);
                    sendBroadcast(new Intent("com.jalderel.robot.action.receive.get.device.info"));
                }
                break;
            case 10252: {
                app.debugLog("startPhotoZoom CID_DEVICE_SET_RESP rc:" + rc);
                DeviceInfo eInfo = app.getFamily().getPrimaryMember();
                if (rc == 1) {
                    ToastUtils.showShortToast(this, getString(R.string.modify_success));
                    DeviceDao.getInstance(getApplicationContext()).updateDevice(eInfo);
                    sendBroadcast(new Intent("com.jalderel.robot.action.receive.set.device.info").putExtra("setting_result", 0));
                    sendGroupNotice(eInfo.getEid(), eInfo.getWatchId(), 210);
                } else {
                    if (rc != -201 && rc != -202) {
                        ToastUtils.showShortToast(this, getString(R.string.modify_failed));
                    } else {
                        ToastUtils.showShortToast(this, getString(R.string.phone_network_error_prompt));
                    }
                    sendBroadcast(new Intent("com.jalderel.robot.action.receive.set.device.info").putExtra("setting_result", 1));
                }
                break;
            }
            case 10262:
                if (rc == 1) {
                    JSONObject plBody = (JSONObject) respMsg.get("PL");
                    String eId = (String) plBody.get("EID");
                    DeviceInfo.fillFromJson(this.app.getFamily().findMember(eId), plBody, null);
                    DeviceDao.getInstance(getApplicationContext())
                            .updateDevice(app.getFamily().getPrimaryMember());
                    sendBroadcast(new Intent("com.jalderel.robot.action.receive.get.device.info"));
                }
                break;
            case 20062: {
                // RC 1 and -1 both count as done. The group id comes from the request that was
                // sent.
                if (rc != 1 && rc != -1) {
                    if (rc != -201 && rc != -202) {
                        ToastUtils.showToast(this, getString(R.string.unbind_failed), 0);
                    } else {
                        ToastUtils.showToast(this, getString(R.string.phone_network_error_prompt), 0);
                    }
                    break;
                }
                String groupId = (String) ProtocolMessage.getPayloadObject(reqMsg).get("GID");
                ContactGroup familyData = null;
                ArrayList<ContactGroup> familyList = this.app.getFamily().getGroups();
                LogUtil.error("netservice familyList:" + familyList.toString() + ":" + groupId);
                app.debugLog("netservice familyList(20062):" + familyList.toString() + ":" + groupId);
                if (familyList != null && familyList.size() > 0) {
                    for (ContactGroup data : familyList) {
                        if (groupId.equals(data.getOwner())) {
                            familyData = data;
                            break;
                        }
                    }
                }
                LogUtil.error("netservice familyData:" + familyData);
                app.debugLog("netservice familyData(20062):" + familyData);
                if (familyData != null) {
                    UserRelationDao.getInstance(getApplicationContext()).deleteFamilyRelations(groupId);
                    LogUtil.error("netservice getWatchList:" + this.app.getFamily().getMembers() + ":" + this.app.getFamily().findMember(familyData.getMembers().get(0).getEid()));
                    app.debugLog("netservice getWatchList:" + this.app.getFamily().getMembers() + ":" + this.app.getFamily().findMember(familyData.getMembers().get(0).getEid()));
                    // The device of the left group is dropped and the first remaining one becomes
                    // primary; with no device left the user is logged out.
                    this.app.getFamily().getMembers().remove(this.app.getFamily().findMember(familyData.getMembers().get(0).getEid()));
                    if (this.app.getFamily().getMembers().size() > 0) {
                        this.app.getFamily().setPrimaryMember(this.app.getFamily().getMembers().get(0));
                    }
                }
                LogUtil.error("netservice familyData size:" + this.app.getFamily().getMembers().size());
                app.debugLog("netservice familyData(20062):" + this.app.getFamily().getMembers().size());
                if (this.app.getFamily().getMembers().size() > 0) {
                    sendBroadcast(new Intent("com.jalderel.robot.action.unbind.resetwatch"));
                } else {
                    app.logout("watchlist size:0 doLogout remove from group");
                }
                break;
            }
            case 20092:
                if (rc == 1) {
                    int groupResult = app.parseFamilyGroups(ProtocolMessage.getPayloadArray(respMsg));
                    app.putStringPref("current_user_reflect_id", app.getFamily().getUserId());
                    if (app.getFamily().getGroups().size() != 0 && app.getFamily().getMembers() != null && app.getFamily().getMembers().size() != 0) {
                        // The groups are known: fetch the notices each one got since its next key.
                        sendBroadcast(new Intent("com.jalderel.robot.action.get.offline.notice.msg"));
                        // A result of -1 from parseFamilyGroups makes screens reset the watch
                        // instead of refreshing all groups.
                        if (groupResult == -1) {
                            sendBroadcast(new Intent("com.jalderel.robot.action.unbind.resetwatch"));
                            break;
                        }
                        sendBroadcast(new Intent("com.jalderel.robot.action.refresh.allgroups"));
                        break;
                    }
                    // With no group or no member left, the user is asked to log out when the app
                    // is in front; otherwise the state is stored in the app for later.
                    if (app.isAppInForeground()) {
                        DialogUtil.showDialog(getApplicationContext(), "\u63d0\u793a",
                                "\u60a8\u5df2\u4e0d\u5728\u4efb\u4f55\u5bb6\u5ead\u7ec4\u4e2d\uff0c\u8bf7\u9000\u51fa",
                                null, null, new DialogUtil.DialogButtonListener() {
                                    @Override
                                    public void onClick(View view) {
                                        app.logout("CID_QUERY_MYGROUPS_RESP no group be out");
                                    }
                                }, getText(R.string.confirm).toString());
                        break;
                    }
                    app.setNoGroupNoticePending(true);
                }
                break;
            case 20172: {
                String bindState = app.getBindStateBySn().get("" + (Integer) respMsg.get("SN"));
                // While BindResultActivity is on top and the bind state stored for this SN is "0",
                // the reply is handed to that screen unchanged.
                if (app.getTopActivityClass().equals(BindResultActivity.class.getName()) && bindState != null && bindState.length() > 0 && bindState.equals("0")) {
                    Intent intent = new Intent("com.jalderel.robot.action.receive.join.watch.resp");
                    intent.putExtra("json_msg", respMsg.toJSONString());
                    sendBroadcast(intent);
                    break;
                }
                int joinRc = ProtocolMessage.getRc(respMsg);
                // RC -156 shows a dialog; RC 1 reloads groups and offers setup, using sdt as setup
                // type (1 when absent); any other RC goes to the bind screen as a broadcast.
                if (joinRc == -156) {
                    DialogUtil.showDialog(getApplicationContext(), "\u63d0\u793a",
                            "\u7ba1\u7406\u5458\u5ffd\u7565\u4e86\u60a8\u7684\u7ed1\u5b9a\u8bf7\u6c42", null, null,
                            new DialogUtil.DialogButtonListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }, getText(R.string.confirm).toString());
                    break;
                }
                if (joinRc == 1) {
                    JSONObject plBody = (JSONObject) respMsg.get("PL");
                    refreshGroupsAfterBind((String) plBody.get("EID"),
                            plBody.get("sdt") != null ? ((Integer) plBody.get("sdt")).intValue() : 1);
                    break;
                }
                Intent intent = new Intent("com.jalderel.robot.action.receive.join.watch.resp");
                intent.putExtra("json_msg", respMsg.toJSONString());
                sendBroadcast(intent);
                break;
            }
            case 30012: {
                JSONObject plBody = (JSONObject) respMsg.get("PL");
                if (plBody == null) {
                    break;
                }
                // A payload without sub_action ends onResult at once.
                if (plBody.get("sub_action") == null) {
                    return;
                }
                int subAction = (Integer) plBody.get("sub_action");
                if (subAction == 102 || subAction == 105) {
                    Intent intent = new Intent("com.jalderel.robot.acion.receive.notice.msg");
                    intent.putExtra("json_msg", respMsg.toJSONString());
                    sendBroadcast(intent);
                } else if (subAction == 200) {
                    // With RC it is a peer's answer to the user's join request; without RC it is a
                    // new join request for the user to answer.
                    if (plBody.containsKey("RC")) {
                        Intent intent = new Intent("com.jalderel.robot.action.receive.resojoingroup");
                        intent.putExtra("json_msg", respMsg.toJSONString());
                        sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent("com.jalderel.robot.action.receive.reqjoingroup");
                        intent.putExtra("json_msg", respMsg.toJSONString());
                        sendBroadcast(intent);
                    }
                } else if (subAction == 501) {
                    // 501 carries device status; saveBatteryLevel keeps only a reading higher than
                    // the stored one.
                    saveBatteryLevel((String) plBody.get("EID"), (String) plBody.get("battery_level"));
                    String watchStatus = (String) plBody.get("watch_status");
                    String status = (String) plBody.get("status");
                    String signalLevel = (String) plBody.get("signal_level");
                    String curSteps = (String) plBody.get("cur_steps");
                } else if (subAction == 116) {
                    // A 116 message carrying RC is not handled as an incoming call.
                    if (!respMsg.containsKey("RC")) {
                        handleCallMessage(((JSONObject) respMsg.get("PL")).toJSONString());
                    }
                } else if (subAction == 117) {
                    // 117 ends the call with the matching SN.
                    handleCallMessage(((JSONObject) respMsg.get("PL")).toJSONString());
                }
                break;
            }
            case 30032: {
                JSONObject plBody = (JSONObject) respMsg.get("PL");
                String senderEid = (String) respMsg.get("SEID");
                Integer sourceType;
                if (plBody != null && plBody.get("sourceType") != null) {
                    sourceType = (Integer) plBody.get("sourceType");
                } else {
                    sourceType = null;
                }
                // Messages without a sender, and the user's own messages without sourceType, are
                // ignored.
                if (senderEid == null || (sourceType == null && app.getFamily().getEid().equals(senderEid))) {
                    break;
                }
                if (plBody.get("sub_action") == null) {
                    app.debugLog("e2g server notice respMsg content= " + respMsg.toString());
                    break;
                }
                int subAction = (Integer) plBody.get("sub_action");
                if (subAction == 102 || subAction == 105) {
                    Intent intent = new Intent("com.jalderel.robot.acion.receive.notice.msg");
                    intent.putExtra("json_msg", respMsg.toJSONString());
                    sendBroadcast(intent);
                } else if (subAction == 202) {
                    // 202 that removes this user (Type "2") drops the group and its device
                    // locally; changes concerning other members only trigger a group reload.
                    String groupId = (String) plBody.get("GID");
                    String eId = (String) plBody.get("EID");
                    String type = (String) plBody.get("Type");
                    if (eId.equals(app.getFamily().getEid()) && type.equals("2")) {
                        ArrayList<ContactGroup> familyList = app.getFamily().getGroups();
                        ContactGroup removedGroup = null;
                        for (ContactGroup group : familyList) {
                            if (groupId.equals(group.getOwner())) {
                                removedGroup = group;
                                break;
                            }
                        }
                        if (removedGroup == null) {
                            break;
                        }
                        DeviceInfo watchInfo = removedGroup.getMembers().get(0);
                        familyList.remove(removedGroup);
                        UserRelationDao.getInstance(getApplicationContext()).deleteFamilyRelations(groupId);
                        app.getFamily().getMembers().remove(watchInfo);
                        if (app.getFamily().getMembers().size() > 0) {
                            // If the removed device was primary, the first remaining one takes
                            // over and screens reset; otherwise the broadcast names the removed
                            // family.
                            if (watchInfo.equals(app.getFamily().getPrimaryMember())) {
                                app.getFamily().setPrimaryMember(app.getFamily().getMembers().get(0));
                                sendBroadcast(new Intent("com.jalderel.robot.action.unbind.resetwatch"));
                            } else {
                                Intent intent = new Intent("com.jalderel.robot.action.unbind.resetwatch");
                                intent.putExtra("family_id", watchInfo.getWatchId());
                                sendBroadcast(intent);
                            }
                        } else {
                            app.logout("CID_E2G_DOWN be remove out");
                        }
                        // sourceType 1 with the user as sender means the user left from another
                        // client, so the toast text differs.
                        if (sourceType != null && sourceType.intValue() == 1 && senderEid.equals(app.getFamily().getEid())) {
                            ToastUtils.showToast(this,
                                    "\u5728\u5176\u4ed6\u5904\u9000\u51fa" + new StringBuilder().append(watchInfo.getNickName())
                                            .append(getText(R.string.family_suffix)).toString(), 0);
                        } else {
                            ToastUtils.showToast(this,
                                    "\u88ab\u7ba1\u7406\u5458\u79fb\u51fa" + new StringBuilder().append(watchInfo.getNickName())
                                            .append(getText(R.string.family_suffix)).toString(), 0);
                        }
                    } else {
                        sendBroadcast(new Intent("com.jalderel.robot.action.query.groups"));
                    }
                } else if (subAction == 220) {
                    // 220 means the whole group was disbanded; the first group with this GID is
                    // removed and the loop stops right after.
                    String groupId = (String) plBody.get("GID");
                    if (groupId != null && groupId.length() > 0) {
                        DeviceInfo watchInfo = null;
                        ArrayList<ContactGroup> familyList = app.getFamily().getGroups();
                        for (ContactGroup group : familyList) {
                            if (!groupId.equals(group.getOwner())) {
                                continue;
                            }
                            watchInfo = group.getMembers().get(0);
                            familyList.remove(group);
                            UserRelationDao.getInstance(getApplicationContext()).deleteFamilyRelations(groupId);
                            app.getFamily().getMembers().remove(watchInfo);
                            if (app.getFamily().getMembers().size() > 0) {
                                if (watchInfo.equals(app.getFamily().getPrimaryMember())) {
                                    app.getFamily().setPrimaryMember(app.getFamily().getMembers().get(0));
                                    sendBroadcast(new Intent("com.jalderel.robot.action.unbind.resetwatch"));
                                }
                            } else {
                                app.logout("CID_E2G_DOWN  group be remove  by admin");
                            }
                            break;
                        }
                        if (watchInfo != null) {
                            ToastUtils.showToast(this,
                                    new StringBuilder().append(watchInfo.getNickName()).append(getText(R.string.family_suffix))
                                            .toString() + "\u88ab\u7ba1\u7406\u5458\u89e3\u6563", 0);
                        }
                    }
                } else if (subAction == 210) {
                    // 210 means a device's info changed, so it is fetched again with CID 10261.
                    String groupId = (String) plBody.get("GID");
                    queryWatchInfo((String) plBody.get("EID"));
                } else if (subAction == 211) {
                    // 211 means group data changed, so the groups are queried again.
                    sendBroadcast(new Intent("com.jalderel.robot.action.query.groups"));
                }
                break;
            }
            case 40112:
                // Only the reply to the latest upload counts; on success headImageMode decides
                // whether the device's or the user's Custom info is saved.
                if (ProtocolMessage.getSn(respMsg) == headImageSn) {
                    DeviceInfo eInfo = app.getFamily().getPrimaryMember();
                    if (rc == 1) {
                        if (headImageMode == 1) {
                            JSONObject plBody = new JSONObject();
                            plBody.put("Custom", eInfo.getCustomInfo().toJson());
                            setDeviceInfo(eInfo.getEid(), plBody);
                        } else if (headImageMode == 2) {
                            modifyDeviceSetting(app.getFamily().getEid(), "Custom", app.getFamily().getCustomInfo().toJson());
                        }
                    } else {
                        if (rc != -201 && rc != -202) {
                            ToastUtils.showShortToast(this, getString(R.string.modify_failed));
                        } else {
                            ToastUtils.showShortToast(this, getString(R.string.phone_network_error_prompt));
                        }
                        sendBroadcast(new Intent("com.jalderel.robot.action.receive.set.device.info").putExtra("setting_result", 1));
                    }
                    sendBroadcast(new Intent("com.jalderel.robot.action.receive.send.image.data"));
                }
                break;
            case 40122: {
                int noticeRc = ProtocolMessage.getRc(respMsg);
                if (1 == noticeRc) {
                    String requestKey = (String) ((JSONObject) reqMsg.get("PL")).get("Key");
                    String keyRest = requestKey.substring(3);
                    // The group id is the text between "GP/" and the next '/' of the Key that was
                    // sent; only keys with the "GP/" prefix are handled.
                    String groupId = keyRest.substring(0, keyRest.indexOf("/"));
                    if (requestKey.substring(0, 3).equals("GP/")) {
                        handleOfflineMessages(groupId, (JSONObject) respMsg.get("PL"));
                    }
                } else if (-12 == noticeRc) {
                    LogUtil.error("error rc = " + noticeRc);
                } else if (-200 == noticeRc) {
                    LogUtil.error("error rc = " + noticeRc);
                }
                break;
            }
            case 40142: {
                int noticeRc = ProtocolMessage.getRc(respMsg);
                if (1 == noticeRc) {
                    JSONObject plBody = (JSONObject) reqMsg.get("PL");
                    StringBuilder noticeKey = new StringBuilder((String) plBody.get("KeyBegin"));
                    if (noticeKey.substring(0, "GP/".length()).equals("GP/") && noticeKey.indexOf("/MSG/") != -1) {
                        String groupId = noticeKey.substring(3, noticeKey.indexOf("/MSG/"));
                        Integer size = (Integer) ((JSONObject) respMsg.get("PL")).get("Size");
                        // Size 1 to 200 fetches at most 3 now and stores the rest; -1 fetches 3
                        // and assumes 197 more; other values do nothing. Example: Size 2 fetches 2
                        // and stores 0.
                        if (size.intValue() <= 200 && size.intValue() > 0) {

                            if (size.intValue() > 3) {
                                requestMessages(3, noticeKey.toString());
                                app.getRemainingMsgCountByGroup().put(groupId, size.intValue() - 3);
                            } else {
                                requestMessages(size.intValue(), noticeKey.toString());
                                app.getRemainingMsgCountByGroup().put(groupId, 0);
                            }
                        } else if (size.intValue() == -1) {
                            requestMessages(3, noticeKey.toString());
                            app.getRemainingMsgCountByGroup().put(groupId, 197);
                        } else {
                            size.intValue();
                        }
                    }
                } else if (-12 == noticeRc) {
                    LogUtil.error("error rc = " + noticeRc);
                } else if (-200 == noticeRc) {
                    LogUtil.error("error rc = " + noticeRc);
                }
                break;
            }
            case 70012:
                // -14 ends the session: the app EID and token are cleared; on the welcome screen
                // the notice is stored and shown in a dialog, elsewhere the user is sent back to
                // the welcome screen with it.
                if (rc == -14) {
                    String notice = "\u60a8\u7684" + getString(R.string.app_name)
                            + "\u767b\u5f55\u72b6\u6001\u5df2\u7ecf\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\uff01";
                    app.setAppEid(null);
                    app.putStringPref("login_token", null);
                    if (app.getTopActivityClass().equals(WelcomeActivity.class.getName())) {
                        app.setPendingLogoutMessage(notice);
                        DialogUtil.showDialog(getApplicationContext(), "\u63d0\u793a", notice, null, null,
                                new DialogUtil.DialogButtonListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                }, getText(R.string.confirm).toString());
                        break;
                    }
                    app.logoutToWelcome(notice);
                    break;
                }
                // Success restores the session id from the app EID, resends requests marked for it
                // and reloads groups.
                if (rc == 1) {
                    sessionId = app.getAppEid();
                    app.setLoginState(259);
                    setAuthenticated(true);
                    if (app.isActive()) {
                        app.syncPushAliases();
                    }
                    resendPendingMessages();
                    sendBroadcast(new Intent("com.jalderel.robot.action.query.groups"));
                }
                break;
            case 70022: {
                int timeRc = ProtocolMessage.getRc(respMsg);
                if (1 == timeRc) {
                    // Groups whose next key equals "**********" start from the server's GMT time,
                    // and groups whose last notice equals it get a fixed default.
                    String lasttime = DateUtils.normalizeTimestamp((String) ((JSONObject) respMsg.get("PL")).get("GMT"));
                    for (ContactGroup data : app.getFamily().getGroups()) {
                        if (app.getNextKey(data.getOwner()).equals("**********")) {
                            app.setGroupNextKey(data, lasttime);
                        }
                        if (app.getLastNoticeMsg(data.getOwner()).equals("**********")) {
                            app.setLastNoticeMsg(data.getOwner(), "20170101010101001");
                        }
                    }
                } else if (-12 == timeRc) {
                    LogUtil.error("error rc = " + timeRc);
                } else if (-200 == timeRc) {
                    LogUtil.error("error rc = " + timeRc);
                }
                break;
            }
            case 79002: {
                String clientInfo = (String) respMsg.get("CP");
                // A CP starting with this device's own base user agent concerns this client's old
                // session: authentication is dropped and the connection reset without logging out.
                // A null or empty CP logs out with the short notice.
                if (clientInfo != null && clientInfo.startsWith(DeviceUtils.buildBaseUserAgent(getApplicationContext()))) {
                    setAuthenticated(false);
                    resetConnection();
                    app.setAppEid(null);
                    app.putStringPref("login_token", null);
                    return;
                }
                String notice = "\u5df2\u7ecf\u5728\u5176\u4ed6\u5904\u767b\u5f55\uff01\u8bf7\u6ce8\u610f\u8d26\u53f7\u5b89\u5168";
                if (clientInfo != null && clientInfo.length() > 0 && app.getLoginType() != null) {
                    // Example: a CP of "A_B_C_D_E" gives device name "D" (part 3); when part 0 is
                    // "iOS" the last part is used instead.
                    String[] parts = clientInfo.split("_");
                    String deviceName = parts[3];
                    if (parts[0].equals("iOS")) {
                        deviceName = parts[parts.length - 1];
                    }
                    String accountType = "\u5c0f\u7c73";
                    // The account label depends on the prefix of the stored login type.
                    if (app.getLoginType().startsWith("qq") || app.getLoginType().startsWith("QQ")) {
                        accountType = "QQ";
                    } else if (app.getLoginType().startsWith("weixin")) {
                        accountType = "\u5fae\u4fe1";
                    }
                    notice = "\u60a8\u7684" + getString(R.string.app_name) + "\u4e8e" + DateUtils.formatRelativeDate(DateUtils.formatNow()) + "\u5728" + deviceName
                            + "\u8bbe\u5907\u4e0a\u901a\u8fc7" + accountType
                            + "\u8d26\u53f7\u767b\u5f55\u3002\u5982\u679c\u8fd9\u4e0d\u662f\u60a8\u7684\u64cd\u4f5c\uff0c\u60a8\u7684"
                            + accountType + "\u8d26\u53f7\u5df2\u7ecf\u6cc4\u9732\uff0c\u8bf7\u5c3d\u5feb\u767b\u5f55" + accountType
                            + "\u8d26\u53f7\u4fee\u6539\u5bc6\u7801\u3002";
                }
                app.logoutToWelcome(notice);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs every 20 s: ages pending requests by 20 s and reconnects while the network is up but
     * the socket is down. Errors in either step are swallowed so the receiver still reschedules
     * the alarm.
     */
    private void onLoopAlarm() {
        try {
            expireStalePending(20000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!socketConnected) {
                app.debugLog("isNetworkOK = " + isNetworkAvailable());
            }
            if (isNetworkAvailable() && !socketConnected) {
                reconnect();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * One-shot, non-waking alarm 20 s ahead; setExact on API 19 and later keeps the system from
     * deferring it.
     */
    private void scheduleLoopAlarm() {
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("com.jalderel.robot.loopalarm"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (isKitKatOrLater()) {
            alarm.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 20000L, pi);
        } else {
            alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 20000L, pi);
        }
    }

    /**
     * Waking alarm heartbeatInterval ms ahead; with request code 0 and FLAG_UPDATE_CURRENT each
     * call replaces the alarm scheduled before.
     */
    private void scheduleHeartbeatAlarm() {
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(HEARTBEAT_TIMEOUT_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (isKitKatOrLater()) {
            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + heartbeatInterval, pi);
        } else {
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + heartbeatInterval, pi);
        }
    }

    /**
     * Builds an equal PendingIntent so AlarmManager.cancel matches the scheduled heartbeat alarm.
     */
    private void cancelHeartbeatAlarm() {
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(HEARTBEAT_TIMEOUT_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(pi);
    }

    /**
     * True when more than 240 s passed since the last activity and some activity was recorded;
     * each true result counts one miss.
     */
    private boolean isHeartbeatTimedOut() {
        long now = System.currentTimeMillis();
        if (now - lastActiveTime > 240000L && lastActiveTime > 0) {
            heartbeatMissCount++;
            return true;
        }
        return false;
    }

    /**
     * True from the second consecutive miss on.
     */
    private boolean hasMissedHeartbeats() {
        if (heartbeatMissCount > 1) {
            return true;
        } else {
            return false;
        }
    }

    private void onHeartbeatExpired() {
        resetConnection();
    }

    /**
     * SDK_INT above 18 means API level 19 or later.
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT > 18;
    }

    /**
     * Example: the third failure in a row (count 3) clears the count and serverIp, so the next
     * reconnect resolves the host again.
     */
    private void onConnectFailed() {
        reconnectFailCount++;
        if (reconnectFailCount > 2) {
            reconnectFailCount = 0;
            serverIp = null;
        }
    }

    /**
     * Only while authenticated, asks the existing transport on a background thread to connect as a
     * liveness check; the task's result is not used and the method returns false.
     */
    private boolean probeSocket() {
        if (authenticated) {
            AsyncTask<String, Void, Boolean> keepAliveTask = new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    return connectInBackground(params);
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    onConnectResult(aBoolean);
                }

                protected Boolean connectInBackground(String... params) {
                    try {
                        socketClient.connect();

                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                }

                protected void onConnectResult(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                }

            };

            keepAliveTask.execute();
        }
        return false;
    }

    /**
     * Keeps the call state in app.activeCount, reaching it through codes: 0 and 1 set 1 and play
     * the ring, 2 sets 2, 3 sets 0 and broadcasts the call end with an optional error text, 4 sets
     * 0 and sends the 117 hang-up, 5 broadcasts that the request was accepted.
     */
    @SuppressLint("HandlerLeak")
    private class CallStateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    app.activeCount = 1;
                    AudioPlayer.getInstance().play(app);
                    break;
                case 1:
                    app.activeCount = 1;
                    AudioPlayer.getInstance().play(app);
                    break;
                case 2:
                    app.activeCount = 2;
                    break;
                case 3:
                    app.activeCount = 0;
                    Intent callRspIntent = new Intent("com.jalderel.robot.action.tutk.call.end");
                    if (msg.obj != null) {
                        String errorMsg = (String) msg.obj;
                        callRspIntent.putExtra("errorMsg", errorMsg);
                    }
                    sendBroadcast(callRspIntent);
                    break;
                case 4:
                    app.activeCount = 0;
                    if (app.getFamily() != null && app.getFamily().getPrimaryMember() != null) {
                        sendCallEndRequest(app.getFamily().getPrimaryMember().getEid());
                        AudioPlayer.getInstance().stop(app);
                    }
                    break;
                case 5:
                    Intent callReqIntent = new Intent("com.jalderel.robot.action.tutk.callreq.success");
                    sendBroadcast(callReqIntent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Repeats the outgoing call request every 2 s while activeCount is 1 and time remains.
     * Example: startCall sets 45; ticks send at 45, 43, ..., 1, which is 23 sends over about 46 s,
     * and the tick at -1 neither sends nor reschedules. Only the first send, at 45, gets a
     * callback.
     */
    @SuppressLint("HandlerLeak")
    private class CallTimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (callRingCountdown >= 0) {
                if (app.activeCount == 1) {
                    sendCallRequest(app.getFamily().getPrimaryMember().getEid(), app.getFamily().getPrimaryMember().getTutkUid(), app.callSn, callRingCountdown == 45);
                    callTimerHandler.sendEmptyMessageDelayed(100, 2000);
                }
            }
            callRingCountdown -= 2;
        }
    }

    /**
     * Sends sub_action 116 with the call SN, the device's tutkUid and the call password to device
     * eid as CID 30011, using the call SN as message SN. Repeats without a callback have their
     * replies routed to onResult.
     */
    private void sendCallRequest(String eid, String tutkUid, int sn, boolean needCallBack) {
        NetworkRequest request = new NetworkRequest();
        if (!needCallBack) {
            request.setCallback(null);
        } else {
            request.setCallback(new JsonCallback() {
                @Override
                public void onResult(JSONObject body, JSONObject respMsg) {
                    int rc = ProtocolMessage.getRc(respMsg);
                    Message msg = Message.obtain();
                    // RC 1 or -204 with tutk_result "0" marks the call answered, "1" ends it, "2"
                    // ends it with R.string.videocall_conversation_ing, and "3" reports the
                    // request as accepted.
                    if (rc == 1 || rc == -204) {
                        JSONObject plBody = (JSONObject) respMsg.get("PL");
                        String state = (String) plBody.get("tutk_result");
                        if ("0".equals(state)) {
                            msg.what = 2;
                        } else if ("1".equals(state)) {
                            msg.what = 3;
                        } else if ("2".equals(state)) {
                            msg.what = 3;
                            msg.obj = app.getString(R.string.videocall_conversation_ing);
                        } else if ("3".equals(state)) {
                            msg.what = 5;
                        }
                    } else {
                        // Errors after the call was answered are ignored, as is -200, the local
                        // timeout; other errors end the call with a text chosen by RC.
                        if (app.activeCount == 2) {
                            return;
                        }
                        msg.what = 3;
                        if (rc == -201) {
                            msg.obj = app.getString(R.string.phone_network_error_prompt);
                        } else if (rc == -202) {
                            msg.obj = app.getString(R.string.phone_network_error_prompt);
                        } else if (rc == -160) {
                            msg.obj = app.getString(R.string.offline);
                        } else if (rc == -200) {
                            return;
                        } else if (rc < 0) {
                            msg.obj = app.getString(R.string.maybe_offline);
                        }
                    }
                    callHandler.sendMessage(msg);
                }
            });
        }
        // With the 20 s loop alarm, 45000 ms runs out on the third alarm, as traced in
        // expireStalePending.
        request.setTimeout(45000);
        String[] to = new String[1];
        to[0] = eid;
        JSONObject callPl = new JSONObject();
        callPl.put("sub_action", 116);
        callPl.put("SN", sn);
        callPl.put("SEID", app.getFamily().getEid());
        callPl.put("tutkUid", tutkUid);
        callPl.put("tutkType", "1");
        // buildCallPassword returns the same password for every send with this SN.
        callPl.put("pwd", buildCallPassword(sn));
        JSONObject callBody = ProtocolMessage.buildMessageWithTeids(30011, sn, app.getAppEid(), null, to, callPl);
        request.setBody(callBody);
        sendRequest(request);
    }


    /**
     * Answers an incoming 116 with the given tutk_result through ProtocolMessage.buildResponse;
     * used with "2" to turn away a second caller, and never resent after reconnect.
     */
    private void sendCallResponse(String sEid, int sn, String state) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(null);
        request.setResendOnReconnect(false);
        String[] to = new String[1];
        to[0] = sEid;
        JSONObject callPl = new JSONObject();
        callPl.put("sub_action", 116);
        callPl.put("tutk_result", state);
        callPl.put("SEID", app.getFamily().getEid());
        JSONObject callBody = ProtocolMessage.buildResponse(30011, sn, to, app.getAppEid(), callPl);
        request.setBody(callBody);
        sendRequest(request);
    }

    /**
     * Hang-up: sub_action 117 carrying the current call SN, so the device can tell which call
     * ends.
     */
    private void sendCallEndRequest(String wEid) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(null);
        String[] to = new String[1];
        to[0] = wEid;
        JSONObject callEndPl = new JSONObject();
        callEndPl.put("sub_action", 117);
        callEndPl.put("SEID", app.getFamily().getEid());
        callEndPl.put("SN", app.callSn);
        JSONObject callBody = ProtocolMessage.buildMessageWithTeids(30011, new Long(DateUtils.formatNowGmt()).intValue(), app.getAppEid(), null, to, callEndPl);
        request.setBody(callBody);
        sendRequest(request);
    }

    /**
     * Starts an outgoing call: a new callSn, the first call request after 2 s through
     * CallTimerHandler, the call screen after 100 ms with the password for this SN, and ringing
     * through callHandler code 0, which also sets activeCount to 1 so the timer keeps sending.
     */
    public void startCall(final DeviceInfo wInfo) {
        callRingCountdown = 45;
        app.callSn = new Long(DateUtils.formatNowGmt()).intValue();
        callTimerHandler.sendEmptyMessageDelayed(100, 2000);
        callHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCallActivity(0, wInfo.getEid(), buildCallPassword(app.callSn));
            }
        }, 100);
        callHandler.sendEmptyMessage(0);
    }


    /**
     * Handles a call payload: 116 with a tutkUid is an incoming call, 117 a hang-up. Payloads that
     * do not parse, lack sub_action or lack tutkUid are ignored.
     */
    private void handleCallMessage(final String data) {
        JSONObject json = (JSONObject) JSONValue.parse(data);
        if (json != null) {
            if (!json.containsKey("sub_action")) {
                return;
            }
        } else {
            return;
        }
        int action = (Integer) json.get("sub_action");
        if (action == 116) {
            if (!json.containsKey("tutkUid")) {
                return;
            }
            if (json.get("tutkUid") == null) {
                return;
            }
            int sn = (Integer) json.get("SN");
            String callerEid = (String) json.get("SEID");
            String tutkUid = (String) json.get("tutkUid");
            String tutkProType = (String) json.get("tutkType");
            String pwd = "";
            if (json.containsKey("pwd")) {
                pwd = (String) json.get("pwd");
            }

            // When idle, a call whose SN equals callSn was already shown and is ignored; otherwise
            // a notification is shown when a secure lock screen is up, else the call screen, and
            // ringing starts.
            if (app.activeCount == 0) {
                if (app.callSn == sn) {
                    return;
                }
                app.callSn = sn;
                app.setLastWatch(app.getFamily().findMember(callerEid));
                KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (mKeyguardManager.inKeyguardRestrictedInputMode() && mKeyguardManager.isKeyguardSecure()) {
                    startCallNotification(1, callerEid, pwd);
                } else {
                    startCallActivity(1, callerEid, pwd);
                }
                callHandler.sendEmptyMessage(1);
                this.callerEid = callerEid;
            } else {
                // When busy, another caller gets state "2"; a repeat from the current caller is
                // ignored.
                if (!callerEid.equals(this.callerEid)) {
                    sendCallResponse(callerEid, sn, "2");
                }
            }
        } else if (action == 117) {
            // Only a hang-up for the current call SN ends the call.
            int sn = (Integer) json.get("SN");
            if (app.callSn != sn) {
                return;
            }
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = getString(R.string.videocall_end_by_other);
            callHandler.sendMessage(msg);
        }
    }

    /**
     * Fills the call screen from the primary member: tutkUid, EID, nickname and head image path
     * <icon dir>/<headKey>.jpg. type 0 is used for outgoing calls by startCall and 1 for incoming
     * calls by handleCallMessage.
     */
    public void startCallActivity(int type, String wEid, String pwd) {
        DeviceInfo info = app.getFamily().getPrimaryMember();
        Intent i = new Intent(this, CallActivity.class);
        i.putExtra("type", type);
        i.putExtra("tutkUid", info.getTutkUid());
        i.putExtra("tutkType", "1");
        i.putExtra("EID", info.getEid());
        i.putExtra("NickName", info.getNickName());
        i.putExtra("pwd", pwd);
        i.putExtra("headPath", XunSmartApp.getIconDir() + "/" + info.getHeadKey() + ".jpg");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    /**
     * Shows CallNotificationActivity and starts CallNotificationService with the same extras
     * startCallActivity puts on the call screen.
     */
    public void startCallNotification(int type, String eid, String pwd) {
        Intent i = new Intent(this, CallNotificationActivity.class);
        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        DeviceInfo info = app.getFamily().getPrimaryMember();
        Intent serviceIntent = new Intent(this, CallNotificationService.class);
        serviceIntent.putExtra("type", type);
        serviceIntent.putExtra("tutkUid", info.getTutkUid());
        serviceIntent.putExtra("tutkType", "1");
        serviceIntent.putExtra("EID", info.getEid());
        serviceIntent.putExtra("NickName", info.getNickName());
        serviceIntent.putExtra("pwd", pwd);
        serviceIntent.putExtra("headPath", XunSmartApp.getIconDir() + "/" + info.getHeadKey() + ".jpg");
        startService(serviceIntent);
    }

    /**
     * Caches one random non-negative int, as text, per SN. Example: startCall and every
     * sendCallRequest for the same callSn share one password; a new callSn draws a new one.
     */
    private String buildCallPassword(int sn) {
        if (callPwd == null || callPwdSn != sn) {
            callPwdSn = sn;
            callPwd = Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE));
        }
        return callPwd;
    }

    /**
     * Shows one dialog per join request for a group the user belongs to. An acknowledging reply
     * with RC 7777 goes out before the dialog opens; its buttons then send RC 0 to ignore or 1 to
     * accept, and each clears lastInviteKey so the next request can be shown.
     */
    public void showJoinRequestDialog(String jsonMsg) {
        if (jsonMsg != null) {
            final JSONObject respMsg = (JSONObject) JSONValue.parse(jsonMsg);
            JSONObject plBody = ProtocolMessage.getPayloadObject(respMsg);
            final int sn = ProtocolMessage.getSn(respMsg);
            String nickname = (String) plBody.get("NickName");
            final String eId = (String) plBody.get("EID");
            final String timeStamp = (String) plBody.get("timestamp");
            final String groupId = (String) plBody.get("GID");
            StringBuilder reqMsg = new StringBuilder();
            reqMsg.append(nickname).append("请求加入");
            final ContactGroup info = app.getFamily().findGroup(groupId);
            if (info == null) {
                return;
            }
            reqMsg.append(info.getFamilyName()).append("   ").append(DateUtils.formatMonthDayTime(timeStamp));
            long now = System.currentTimeMillis();
            // Returns when the key equals the one held for the dialog already open.
            if (!(lastInviteKey == null || !lastInviteKey.equals(eId + groupId + timeStamp))) {
                return;
            }
            lastInviteKey = eId + groupId + timeStamp;

            sendRcReplyPlain(7777, sn, eId, respMsg);
            final DeviceInfo wInfo = info.getMembers().get(0);
            DialogUtil.showDialog(getApplicationContext(),
                    "新成员加入请求",
                    reqMsg.toString(),
                    new DialogUtil.DialogButtonListener() {
                        @Override
                        public void onClick(View view) {
                            sendRcReply(0, sn, eId, respMsg);
                            lastInviteKey = null;
                        }
                    },
                    getText(R.string.bind_ask_ignore).toString(),
                    new DialogUtil.DialogButtonListener() {
                        @Override
                        public void onClick(View view) {
                            sendRcReply(1, sn, eId, respMsg);
                            lastInviteKey = null;
                        }
                    },
                    getText(R.string.bind_ask_accept).toString()
            );
        }
    }

    /**
     * Keeps the highest reading: the number before the first "_" must exceed the stored one.
     * Example: stored "75_x" and new "80_y" saves "80_y" and broadcasts the change; a new "75_z"
     * is dropped. Null or empty input is ignored.
     */
    public void saveBatteryLevel(String eid, String batteryLevel) {
        if (eid == null || batteryLevel == null || eid.length() == 0 || batteryLevel.length() == 0) {
            return;
        }
        String batteryNo = batteryLevel.split("_")[0];
        String oldBatteryNo = app.getStringPref(eid + "battery_level", "");
        if (!TextUtils.isEmpty(oldBatteryNo)) {
            oldBatteryNo = oldBatteryNo.split("_")[0];
            if (Long.parseLong(batteryNo) <= Long.parseLong(oldBatteryNo)) {
                return;
            }
        }
        app.putStringPref(eid + "battery_level", batteryLevel);
        app.debugLog("set battery: battery=" + batteryLevel + "  eid:" + eid);
        sendBroadcast(new Intent("com.jalderel.robot.action.receive.battery.level.change"));
    }

    /**
     * Falls back to the persisted "aes_key" preference when the in-memory key is null or empty.
     */
    public String getAesKey() {
        if (aesKey == null || aesKey.length() == 0) {
            aesKey = app.getStringPref("aes_key", "");
        }
        return aesKey;
    }
}
