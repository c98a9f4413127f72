// Stand-in for the Akamai media analytics plugin's end reason codes
// (com.akamai.android.analytics.EndReasonCodes). It is a stand-in because the library is not
// served.
package com.akamai.android.analytics;

public enum EndReasonCodes {
    Application_Close,
    Play_End_Detected
}
