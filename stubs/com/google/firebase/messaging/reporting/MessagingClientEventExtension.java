// Stand-in for Firebase's MessagingClientEventExtension: only the members this app's files use.
package com.google.firebase.messaging.reporting;

public class MessagingClientEventExtension {
    public MessagingClientEventExtension(MessagingClientEvent event) {
    }
}
