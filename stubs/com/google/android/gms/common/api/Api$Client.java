// Stand-in for Play services' Api.Client, under the top-level name the files import: only the members they use.
package com.google.android.gms.common.api;

public interface Api$Client {
    void disconnect(String reason);
}
