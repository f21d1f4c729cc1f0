/*
 * Part of the Firebase Cloud Messaging stand-in: the token work run on FirebaseMessaging's
 * executor, which completes the source with the installation's registration token.
 */
package com.google.firebase.messaging;

import tasks.ResultTaskSource;

public final class TokenRunnable implements Runnable {

    private final FirebaseMessaging messaging;

    private final ResultTaskSource source;

    public TokenRunnable(FirebaseMessaging messaging, ResultTaskSource source, int unused) {
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public void run() {
        source.setResult(messaging.token());
    }
}
