package standin.watch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.xiph.speex.SpeexEncoder;

import net.minidev.json.JSONObject;

/**
 * Stand-in for a watch at the far end of a video call; no device can be had here. Its call
 * signalling comes through the backend stand-in (standin.backend.CallHandlers), its media through
 * the P2P SDK stand-in (com.tutk.IOTC). It answers a call request as its settings say, takes the
 * P2P login that carries the call's password, sends a 440 Hz tone as Speex narrowband frames and
 * stand-in H.264 frames (start codes and NAL headers around filler bytes, not a picture), acts on
 * the control codes, and counts what the phone sends. It can call the phones of its family and
 * hang up.
 */
public final class SimulatedWatch {
	/** How the watch answers a call request while it is free. */
	public enum Answer {
		ACCEPT, REFUSE, NONE
	}

	/** The backend side: sends a message from the watch to the phones of its family, and hears of each call's end. */
	public interface Link {
		void send(SimulatedWatch from, int sn, JSONObject pl);

		void ended(SimulatedWatch from, Call call);
	}

	/** One call: its serial number and P2P password; ended once either side hangs up. */
	public static final class Call {
		public final int sn;
		public final String pwd;
		public final boolean fromWatch;
		volatile boolean ended;
		/** When the phone's first audio frame came (the call was answered), and when the call ended; 0 until then. */
		public volatile long answeredAt;
		public volatile long endedAt;
		private final SpeexEncoder encoder = new SpeexEncoder();

		Call(int sn, String pwd, boolean fromWatch) {
			this.sn = sn;
			this.pwd = pwd;
			this.fromWatch = fromWatch;
			encoder.init(0, 8, 8000, 1);
		}

		public boolean isEnded() {
			return ended;
		}
	}

	private static final Map<String, SimulatedWatch> WATCHES = new HashMap<>();
	private static final AtomicInteger NEXT_SN = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000000));

	public final String eid;
	public final String uid;
	public volatile boolean online = true;
	public volatile Answer answer = Answer.ACCEPT;
	private volatile Link link;
	private Call call;
	private final AtomicInteger audioFramesReceived = new AtomicInteger();
	private final AtomicInteger videoFramesReceived = new AtomicInteger();
	private final AtomicInteger hangUpsReceived = new AtomicInteger();
	private int callRequests;
	private final List<Integer> ioctrls = new ArrayList<>();

	private SimulatedWatch(String eid, String uid) {
		this.eid = eid;
		this.uid = uid;
	}

	/** Adds the watch with this EID and P2P UID, replacing an earlier one. */
	public static synchronized SimulatedWatch add(String eid, String uid) {
		SimulatedWatch w = new SimulatedWatch(eid, uid);
		WATCHES.put(eid, w);
		return w;
	}

	public static synchronized SimulatedWatch byEid(String eid) {
		return WATCHES.get(eid);
	}

	public static synchronized SimulatedWatch byUid(String uid) {
		for (SimulatedWatch w : WATCHES.values()) {
			if (w.uid.equals(uid)) {
				return w;
			}
		}
		return null;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	// ---- signalling, from the phones through the backend ----

	/**
	 * A phone's call request (sub_action 116): the tutk_result the watch answers, "3" accepted,
	 * "1" refused, "2" busy in another call, or null while it rings unanswered.
	 */
	public synchronized String onCallRequest(int sn, String pwd) {
		callRequests++;
		if (call != null) {
			return call.sn == sn ? "3" : "2";
		}
		switch (answer) {
		case ACCEPT:
			startCall(new Call(sn, pwd, false));
			return "3";
		case REFUSE:
			return "1";
		default:
			return null;
		}
	}

	/** A phone's hang-up (sub_action 117) of the call with this serial number. */
	public void onHangUp(int sn) {
		Call c = null;
		synchronized (this) {
			hangUpsReceived.incrementAndGet();
			if (call != null && call.sn == sn) {
				c = endCall();
			}
		}
		ended(c);
	}

	/** A phone's answer to the watch's own call: "1" refused and "2" busy end it. */
	public void onCallAnswer(int sn, String result) {
		Call c = null;
		synchronized (this) {
			if (call != null && call.sn == sn && ("1".equals(result) || "2".equals(result))) {
				c = endCall();
			}
		}
		ended(c);
	}

	// ---- the watch's own acts ----

	/** Calls the phones of its family; returns the call's serial number, or -1 while in a call. */
	public int callPhones() {
		Call c;
		synchronized (this) {
			if (call != null) {
				return -1;
			}
			int sn = NEXT_SN.incrementAndGet();
			c = new Call(sn, Integer.toString(Math.abs(sn)), true);
			startCall(c);
		}
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 116);
		pl.put("SN", c.sn);
		pl.put("SEID", eid);
		pl.put("tutkUid", uid);
		pl.put("tutkType", "1");
		pl.put("pwd", c.pwd);
		send(c.sn, pl);
		return c.sn;
	}

	/** Ends the current call: tells the phones (117) and closes the P2P session. */
	public void hangUp() {
		Call c;
		synchronized (this) {
			c = call;
			if (c == null) {
				return;
			}
			endCall();
		}
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 117);
		pl.put("SN", c.sn);
		pl.put("SEID", eid);
		send(NEXT_SN.incrementAndGet(), pl);
		ended(c);
	}

	private void send(int sn, JSONObject pl) {
		Link l = link;
		if (l != null) {
			l.send(this, sn, pl);
		}
	}

	private void ended(Call c) {
		Link l = link;
		if (c != null && l != null) {
			l.ended(this, c);
		}
	}

	private void startCall(Call c) {
		call = c;
		audioFramesReceived.set(0);
		videoFramesReceived.set(0);
		synchronized (ioctrls) {
			ioctrls.clear();
		}
	}

	private Call endCall() {
		Call c = call;
		c.endedAt = System.currentTimeMillis();
		c.ended = true;
		call = null;
		return c;
	}

	public synchronized Call currentCall() {
		return call;
	}

	// ---- media, for the P2P stand-in ----

	/** The call a P2P login joins: the current one, when account and password are the call's. */
	public synchronized Call login(String account, String password) {
		if (call != null && eid.equals(account) && password != null && password.equals(call.pwd)) {
			return call;
		}
		return null;
	}

	/** Audio frame n of the call: 20 ms of the tone, Speex-encoded (38 bytes). */
	public byte[] audioFrame(Call c, int n) {
		byte[] pcm = new byte[320];
		for (int i = 0; i < 160; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * 160 + i) / 8000.0));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		synchronized (c.encoder) {
			c.encoder.processData(pcm, 0, pcm.length);
			byte[] out = new byte[c.encoder.getProcessedDataByteSize()];
			c.encoder.getProcessedData(out, 0);
			return out;
		}
	}

	/**
	 * Video frame n: every tenth is SPS, PPS and an IDR slice, the others a P slice; each fits the
	 * 512-byte buffers of the decoder Robolectric gives by default.
	 */
	public byte[] videoFrame(int n) {
		byte[] head = n % 10 == 0
				? new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80, 0, 0, 0, 1, 0x65 }
				: new byte[] { 0, 0, 0, 1, 0x41 };
		byte[] frame = new byte[head.length + (n % 10 == 0 ? 360 : 120)];
		System.arraycopy(head, 0, frame, 0, head.length);
		for (int i = head.length; i < frame.length; i++) {
			frame[i] = (byte) (n + i | 0x10);
		}
		return frame;
	}

	public void onIOCtrl(int type) {
		synchronized (ioctrls) {
			ioctrls.add(type);
		}
	}

	public void onAudio(byte[] data, int size) {
		audioFramesReceived.incrementAndGet();
		Call c = call;
		if (c != null && c.answeredAt == 0) {
			c.answeredAt = System.currentTimeMillis();
		}
	}

	public void onVideo(byte[] data, int size) {
		videoFramesReceived.incrementAndGet();
	}

	// ---- what a test reads ----

	public int audioFramesReceived() {
		return audioFramesReceived.get();
	}

	public int videoFramesReceived() {
		return videoFramesReceived.get();
	}

	public synchronized int callRequestsReceived() {
		return callRequests;
	}

	public int hangUpsReceived() {
		return hangUpsReceived.get();
	}

	public List<Integer> ioctrls() {
		synchronized (ioctrls) {
			return new ArrayList<>(ioctrls);
		}
	}
}
