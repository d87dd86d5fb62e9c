package com.dratelio.suividata;

import android.net.TrafficStats;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

/** The host's per-uid traffic counters, which Robolectric's own shadow does not supply. */
@Implements(TrafficStats.class)
public class HostTrafficStats extends ShadowTrafficStats {
    private static final Map<Integer, long[]> uids = new HashMap<>();

    /** Sets a uid's received and sent byte counters. */
    public static void setUid(int uid, long rx, long tx) {
        uids.put(uid, new long[] {rx, tx});
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return uids.getOrDefault(uid, new long[] {0, 0})[0];
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return uids.getOrDefault(uid, new long[] {0, 0})[1];
    }

    @Resetter
    public static void reset() {
        uids.clear();
        restoreDefaults();
    }
}
