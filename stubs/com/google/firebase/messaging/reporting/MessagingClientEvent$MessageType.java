// Stand-in for Firebase's MessagingClientEvent.MessageType, under the top-level name the files import: only the constants they use.
package com.google.firebase.messaging.reporting;

public enum MessagingClientEvent$MessageType {
    DATA_MESSAGE,
    DISPLAY_NOTIFICATION
}
