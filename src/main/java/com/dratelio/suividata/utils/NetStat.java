/*
 * Hands the platform's mobile and per-uid byte counters straight back from TrafficStats, so the
 * rest of the code reads traffic through one class.
 */
package com.dratelio.suividata.utils;

import android.net.TrafficStats;

/**
 * The platform's traffic counters, in bytes since boot.
 */
public class NetStat {

	public static long getMobileRxBytes() {
		return TrafficStats.getMobileRxBytes();
	}

	public static long getMobileTxBytes() {
		return TrafficStats.getMobileTxBytes();
	}

	public static long getUidRxBytes(int uid) {
		return TrafficStats.getUidRxBytes(uid);
	}

	public static long getUidTxBytes(int uid) {
		return TrafficStats.getUidTxBytes(uid);
	}
}
