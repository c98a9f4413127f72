// Stand-in for the Crashlytics crash reporting SDK (not served): does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
}
