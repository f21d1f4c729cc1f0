/*
 * Firebase messaging service that passes only Crisp-tagged messages to
 * CrispNotificationClient.handleNotification and forwards every refreshed FCM token through
 * sendTokenToCrisp.
 */
package im.crisp.client.external.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class CrispNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (CrispNotificationClient.isCrispNotification(remoteMessage)) {
            CrispNotificationClient.handleNotification(this, remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        CrispNotificationClient.sendTokenToCrisp(this, token);
    }
}
