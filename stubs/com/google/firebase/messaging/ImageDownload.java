// Stand-in for Firebase's ImageDownload: only the members this app's files use.
package com.google.firebase.messaging;

public class ImageDownload {
    public Object blockingDownload() {
        return null;
    }
}
