// Stand-in for the Fabric SDK that starts crash reporting (not served): does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /** A service Fabric can start. */
    public abstract static class Kit {
    }

    public static void with(Context context, Kit... kits) {
    }
}
