// Stand-in for ExoPlayer 1.x's com.google.android.exoplayer.MediaCodecTrackRenderer, of which the
// app only uses the nested exception type. It is a stand-in because the library is not served.
package com.google.android.exoplayer;

public class MediaCodecTrackRenderer {

    /**
     * Thrown when a decoder cannot be created.
     */
    public static class DecoderInitializationException extends Exception {
    }
}
