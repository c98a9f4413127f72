// Stand-in for the Akamai media analytics plugin (com.akamai.android.analytics.AnalyticsPlugin),
// with the members the app calls, doing nothing. It is a stand-in because the library is not
// served.
package com.akamai.android.analytics;

public class AnalyticsPlugin {

    public void handlePlay() {
    }

    public void handlePause() {
    }

    public void handleResume(boolean isBuffering) {
    }

    public void handleBufferStart() {
    }

    public void handleBufferEnd() {
    }

    public void handleError(String errorMessage) {
    }

    public void handlePlayEnd(String endReasonCode) {
    }

    public void handleEnterBackground() {
    }
}
