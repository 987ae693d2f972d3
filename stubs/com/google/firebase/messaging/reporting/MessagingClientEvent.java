// Stand-in for Firebase's MessagingClientEvent: only the members this app's files use.
package com.google.firebase.messaging.reporting;

public class MessagingClientEvent {
    public MessagingClientEvent(long projectNumber, String messageId, String instanceId,
            MessagingClientEvent$MessageType messageType, String packageName, String collapseKey,
            int priority, int ttl, String topic, String analyticsLabel, String composerLabel) {
    }
}
