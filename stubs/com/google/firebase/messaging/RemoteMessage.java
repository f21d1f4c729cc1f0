/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, beside the FirebaseMessaging stand-in: a
 * push message as the host hands it over, its data map and the time it was sent.
 */
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    private final long sentTime;

    /**
     * Firebase builds this from a Bundle; this stub takes a map and a time.
     */
    public RemoteMessage(Map<String, String> data, long sentTime) {
        this.data = data;
        this.sentTime = sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }
}
