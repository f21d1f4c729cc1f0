/*
 * Stand-in for Firebase Cloud Messaging's token runnable, which no registry here serves: completes
 * the source with the installation's registration token.
 */
package com.google.firebase.messaging;

import tasks.ResultTaskSource;

public final class m_2 implements Runnable {

    private final FirebaseMessaging messaging;

    private final ResultTaskSource source;

    public m_2(FirebaseMessaging messaging, ResultTaskSource source, int unused) {
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public void run() {
        source.setResult(messaging.token());
    }
}
