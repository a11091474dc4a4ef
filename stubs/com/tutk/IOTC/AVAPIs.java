package com.tutk.IOTC;

import standin.watch.SimulatedWatch;

/**
 * Stand-in for the P2P SDK's AV API (a native library no registry serves). Pure Java, no native
 * library. A channel index (avIndex) is the lowest free slot of the table avInitialize sizes.
 * A client channel logs in to the session's standin.watch.SimulatedWatch with the call's account
 * and password and receives what the watch sends, paced as a device would: audio every 20 ms
 * once IOCtrl 768 starts it (769 stops it), video 10 frames a second once 511 starts it (262
 * pauses it). A server channel (avServStart) is the one the watch logs in to for what the phone
 * sends; audio sent on it goes at most one frame per 20 ms. Every IOCtrl reaches the watch.
 * Static methods, as the SDK's are; the app also calls them through instances.
 */
public class AVAPIs {
	public static final int AV_ER_NoERROR = 0;
	public static final int AV_ER_INVALID_ARG = -20000;
	public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
	public static final int AV_ER_EXCEED_MAX_CHANNEL = -20002;
	public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
	public static final int AV_ER_INVALID_SID = -20010;
	public static final int AV_ER_DATA_NOREADY = -20012;
	public static final int AV_ER_INCOMPLETE_FRAME = -20013;
	public static final int AV_ER_LOSED_THIS_FRAME = -20014;
	public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
	public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;
	public static final int AV_ER_NOT_INITIALIZED = -20019;

	private static final int AUDIO_MS = 20;
	private static final int VIDEO_MS = 100;
	/** How long a read of audio waits for a frame before it answers AV_ER_DATA_NOREADY. */
	private static final int AUDIO_WAIT_MS = 10;

	/** One AV channel on a session, joined to the watch's current call. */
	private static final class Channel {
		final int sid;
		final int ch;
		final IOTCAPIs.Session session;
		final SimulatedWatch.Call call;
		boolean audioOn;
		boolean videoOn;
		long audioStart;
		long videoStart;
		int audioNext;
		int videoNext;
		long nextAudioSend;

		Channel(int sid, int ch, IOTCAPIs.Session session, SimulatedWatch.Call call) {
			this.sid = sid;
			this.ch = ch;
			this.session = session;
			this.call = call;
		}

		int audioDue(long now) {
			return audioOn ? (int) ((now - audioStart) / AUDIO_MS) + 1 : audioNext;
		}

		int videoDue(long now) {
			return videoOn ? (int) ((now - videoStart) / VIDEO_MS) + 1 : videoNext;
		}
	}

	private static Channel[] channels = new Channel[0];

	public static int avInitialize(int maxChannels) {
		synchronized (IOTCAPIs.LOCK) {
			channels = new Channel[maxChannels];
			return maxChannels;
		}
	}

	public static int avDeInitialize() {
		synchronized (IOTCAPIs.LOCK) {
			channels = new Channel[0];
			return AV_ER_NoERROR;
		}
	}

	public static void avClientSetMaxBufSize(int size) {
	}

	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType, int ch, int[] resend) {
		if (servType != null && servType.length > 0) {
			servType[0] = 0;
		}
		if (resend != null && resend.length > 0) {
			resend[0] = 0;
		}
		return start(sid, account, password, ch);
	}

	public static int avServStart(int sid, byte[] account, byte[] password, int timeoutSec, int servType, int ch) {
		return start(sid, new String(account), new String(password), ch);
	}

	private static int start(int sid, String account, String password, int ch) {
		synchronized (IOTCAPIs.LOCK) {
			if (channels.length == 0) {
				return AV_ER_NOT_INITIALIZED;
			}
			IOTCAPIs.Session s = IOTCAPIs.session(sid);
			if (s == null || s.watch == null) {
				return AV_ER_INVALID_SID;
			}
			if (ch < 0 || ch >= IOTCAPIs.MAX_CHANNELS) {
				return AV_ER_INVALID_ARG;
			}
			SimulatedWatch.Call call = s.watch.login(account, password);
			if (call == null) {
				return AV_ER_WRONG_VIEWACCorPWD;
			}
			for (int i = 0; i < channels.length; i++) {
				if (channels[i] == null) {
					channels[i] = new Channel(sid, ch, s, call);
					s.channels[ch] = true;
					return i;
				}
			}
			return AV_ER_EXCEED_MAX_CHANNEL;
		}
	}

	public static void avClientStop(int avIndex) {
		stop(avIndex);
	}

	public static void avServStop(int avIndex) {
		stop(avIndex);
	}

	private static void stop(int avIndex) {
		synchronized (IOTCAPIs.LOCK) {
			if (avIndex >= 0 && avIndex < channels.length && channels[avIndex] != null) {
				channels[avIndex].session.channels[channels[avIndex].ch] = false;
				channels[avIndex] = null;
			}
		}
	}

	/** The channel, or null when the index is unused. */
	private static Channel channel(int avIndex) {
		return avIndex >= 0 && avIndex < channels.length ? channels[avIndex] : null;
	}

	/** 0 while the channel works, else the error a read or send on it answers. */
	private static int state(Channel c) {
		if (c == null) {
			return AV_ER_INVALID_ARG;
		}
		if (IOTCAPIs.session(c.sid) != c.session) {
			return AV_ER_INVALID_SID;
		}
		if (c.call.isEnded()) {
			return AV_ER_SESSION_CLOSE_BY_REMOTE;
		}
		if (!c.session.watch.online) {
			return AV_ER_REMOTE_TIMEOUT_DISCONNECT;
		}
		return AV_ER_NoERROR;
	}

	public static int avSendIOCtrl(int avIndex, int type, byte[] data, int size) {
		synchronized (IOTCAPIs.LOCK) {
			Channel c = channel(avIndex);
			int st = state(c);
			if (st != AV_ER_NoERROR) {
				return st;
			}
			long now = System.currentTimeMillis();
			if (type == 511 && !c.videoOn) {
				c.videoOn = true;
				c.videoStart = now;
				c.videoNext = 0;
			} else if (type == 262) {
				c.videoOn = false;
			} else if (type == 768 && !c.audioOn) {
				c.audioOn = true;
				c.audioStart = now;
				c.audioNext = 0;
			} else if (type == 769) {
				c.audioOn = false;
			}
			c.session.watch.onIOCtrl(type);
			return AV_ER_NoERROR;
		}
	}

	public static int avSendIOCtrlExit(int avIndex) {
		return AV_ER_NoERROR;
	}

	public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMax, int[] outBufSize, int[] outFrmSize, byte[] frmInfo,
			int frmInfoMax, int[] outFrmInfoSize, int[] outFrmNo) {
		byte[] frame;
		int n;
		synchronized (IOTCAPIs.LOCK) {
			Channel c = channel(avIndex);
			int st = state(c);
			if (st != AV_ER_NoERROR) {
				return st;
			}
			if (c.videoNext >= c.videoDue(System.currentTimeMillis())) {
				return AV_ER_DATA_NOREADY;
			}
			n = c.videoNext++;
			frame = c.session.watch.videoFrame(n);
		}
		if (frame.length > bufMax) {
			return AV_ER_BUFPARA_MAXSIZE_INSUFF;
		}
		System.arraycopy(frame, 0, buf, 0, frame.length);
		outBufSize[0] = frame.length;
		outFrmSize[0] = frame.length;
		outFrmInfoSize[0] = 0;
		outFrmNo[0] = n;
		return frame.length;
	}

	public static int avRecvAudioData(int avIndex, byte[] buf, int bufMax, byte[] frmInfo, int frmInfoMax, int[] outFrmNo) {
		for (int tries = 0; ; tries++) {
			SimulatedWatch.Call call;
			SimulatedWatch watch;
			int n;
			synchronized (IOTCAPIs.LOCK) {
				Channel c = channel(avIndex);
				int st = state(c);
				if (st != AV_ER_NoERROR) {
					return st;
				}
				if (c.audioNext < c.audioDue(System.currentTimeMillis())) {
					n = c.audioNext++;
					call = c.call;
					watch = c.session.watch;
				} else if (tries > 0) {
					return AV_ER_DATA_NOREADY;
				} else {
					n = -1;
					call = null;
					watch = null;
				}
			}
			if (n >= 0) {
				byte[] frame = watch.audioFrame(call, n);
				if (frame.length > bufMax) {
					return AV_ER_BUFPARA_MAXSIZE_INSUFF;
				}
				System.arraycopy(frame, 0, buf, 0, frame.length);
				outFrmNo[0] = n;
				return frame.length;
			}
			try {
				Thread.sleep(AUDIO_WAIT_MS);
			} catch (InterruptedException e) {
				// a native call does not see Java interrupts: the wait just ends
			}
		}
	}

	/** Audio frames the watch has sent that were not read yet. */
	public static int avCheckAudioBuf(int avIndex) {
		synchronized (IOTCAPIs.LOCK) {
			Channel c = channel(avIndex);
			int st = state(c);
			return st != AV_ER_NoERROR ? st : c.audioDue(System.currentTimeMillis()) - c.audioNext;
		}
	}

	/** Drops the audio frames not read yet. */
	public static int avClientCleanAudioBuf(int avIndex) {
		synchronized (IOTCAPIs.LOCK) {
			Channel c = channel(avIndex);
			int st = state(c);
			if (st == AV_ER_NoERROR) {
				c.audioNext = c.audioDue(System.currentTimeMillis());
			}
			return st;
		}
	}

	/** Drops the video and audio frames not read yet. */
	public static int avClientCleanBuf(int avIndex) {
		synchronized (IOTCAPIs.LOCK) {
			Channel c = channel(avIndex);
			int st = state(c);
			if (st == AV_ER_NoERROR) {
				long now = System.currentTimeMillis();
				c.videoNext = c.videoDue(now);
				c.audioNext = c.audioDue(now);
			}
			return st;
		}
	}

	public static int avSendFrameData(int avIndex, byte[] data, int size, byte[] frmInfo, int frmInfoSize) {
		SimulatedWatch watch;
		synchronized (IOTCAPIs.LOCK) {
			Channel c = channel(avIndex);
			int st = state(c);
			if (st != AV_ER_NoERROR) {
				return st;
			}
			watch = c.session.watch;
		}
		watch.onVideo(data, size);
		return AV_ER_NoERROR;
	}

	public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frmInfo, int frmInfoSize) {
		SimulatedWatch watch;
		long wait;
		synchronized (IOTCAPIs.LOCK) {
			Channel c = channel(avIndex);
			int st = state(c);
			if (st != AV_ER_NoERROR) {
				return st;
			}
			long now = System.currentTimeMillis();
			long slot = Math.max(now, c.nextAudioSend);
			c.nextAudioSend = slot + AUDIO_MS;
			wait = slot - now;
			watch = c.session.watch;
		}
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				// as above
			}
		}
		watch.onAudio(data, size);
		return AV_ER_NoERROR;
	}
}
