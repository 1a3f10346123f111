/*
 * Receives Firebase Cloud Messaging callbacks and forwards each new token and each incoming
 * message, with this service as context, to MessagingDelegate.
 */
package org.pridavio.members.gcmservice

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import messaging.MessagingDelegate

class DCGCMService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        MessagingDelegate.onNewToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        MessagingDelegate.onMessageReceived(this, message)
    }
}
