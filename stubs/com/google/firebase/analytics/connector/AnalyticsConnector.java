// Stand-in for Firebase's AnalyticsConnector: the files use only its class literal.
package com.google.firebase.analytics.connector;

public interface AnalyticsConnector {
}
