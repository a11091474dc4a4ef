package com.tutk.IOTC;

import standin.watch.SimulatedWatch;

/**
 * Stand-in for the P2P SDK's session API (the real one is a native library no registry serves,
 * and it reaches a device). Pure Java, no native library: sessions are numbered from 0, the lowest
 * free slot first, and connect by UID to the standin.watch.SimulatedWatch of that UID. Only the
 * members and constants the app calls.
 */
public class IOTCAPIs {
	public static final int IOTC_ER_NoERROR = 0;
	public static final int IOTC_ER_ALREADY_INITIALIZED = -3;
	public static final int IOTC_ER_NOT_INITIALIZED = -12;
	public static final int IOTC_ER_INVALID_SID = -14;
	public static final int IOTC_ER_EXCEED_MAX_SESSION = -18;
	public static final int IOTC_ER_DEVICE_OFFLINE = -90;
	public static final int IOTC_ER_EXCEED_MAX_CHANNEL = -23;

	static final int MAX_SESSIONS = 8;
	static final int MAX_CHANNELS = 32;

	/** One session slot: the watch it connected to and the channels taken on it. */
	static final class Session {
		SimulatedWatch watch;
		final boolean[] channels = new boolean[MAX_CHANNELS];
	}

	/** The one lock of the stand-in, AVAPIs included. */
	static final Object LOCK = new Object();
	private static boolean initialized;
	static final Session[] sessions = new Session[MAX_SESSIONS];

	public static int IOTC_Initialize2(int udpPort) {
		synchronized (LOCK) {
			if (initialized) {
				return IOTC_ER_ALREADY_INITIALIZED;
			}
			initialized = true;
			return IOTC_ER_NoERROR;
		}
	}

	public static int IOTC_DeInitialize() {
		synchronized (LOCK) {
			initialized = false;
			for (int i = 0; i < MAX_SESSIONS; i++) {
				sessions[i] = null;
			}
			return IOTC_ER_NoERROR;
		}
	}

	public static int IOTC_Get_SessionID() {
		synchronized (LOCK) {
			if (!initialized) {
				return IOTC_ER_NOT_INITIALIZED;
			}
			for (int i = 0; i < MAX_SESSIONS; i++) {
				if (sessions[i] == null) {
					sessions[i] = new Session();
					return i;
				}
			}
			return IOTC_ER_EXCEED_MAX_SESSION;
		}
	}

	/** Connects the session to the watch of this UID; returns the session id. */
	public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
		synchronized (LOCK) {
			Session s = session(sid);
			if (s == null) {
				return IOTC_ER_INVALID_SID;
			}
			SimulatedWatch w = SimulatedWatch.byUid(uid);
			if (w == null || !w.online) {
				return IOTC_ER_DEVICE_OFFLINE;
			}
			s.watch = w;
			return sid;
		}
	}

	/** The lowest channel not yet taken on the session, now taken. */
	public static int IOTC_Session_Get_Free_Channel(int sid) {
		synchronized (LOCK) {
			Session s = session(sid);
			if (s == null) {
				return IOTC_ER_INVALID_SID;
			}
			for (int ch = 0; ch < MAX_CHANNELS; ch++) {
				if (!s.channels[ch]) {
					s.channels[ch] = true;
					return ch;
				}
			}
			return IOTC_ER_EXCEED_MAX_CHANNEL;
		}
	}

	public static void IOTC_Session_Close(int sid) {
		synchronized (LOCK) {
			if (sid >= 0 && sid < MAX_SESSIONS) {
				sessions[sid] = null;
			}
		}
	}

	static Session session(int sid) {
		return sid >= 0 && sid < MAX_SESSIONS ? sessions[sid] : null;
	}
}
