/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, whose tokens come from Google's
 * servers through Google Play services, which can't be had here: its executor, auto-init, and the
 * installation's registration token. No server is asked: the token is made here, once for this
 * installation.
 */
package com.google.firebase.messaging;

import java.util.UUID;
import java.util.concurrent.Executor;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    /** Runs the token work off the caller's thread. */
    public final Executor initExecutor = runnable -> new Thread(runnable, "firebase-messaging").start();

    public volatile boolean autoInitEnabled;

    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    synchronized String token() {
        if (token == null) {
            // A local random UUID, unlike Firebase, which gets the token from its servers.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
