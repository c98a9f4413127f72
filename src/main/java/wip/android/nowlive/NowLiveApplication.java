/*
 * Sets up app-wide services when the process starts: crash reporting outside dev builds, the
 * settings fetch in BuildInfo, then the database, events and tracker singletons. cleanup()
 * releases the same three singletons that init() creates, in the same order.
 */
package wip.android.nowlive;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import wip.android.nowlive.data.EventsManager;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.util.NowLiveConstants;

public class NowLiveApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        if (!NowLiveConstants.isDevBuild()) {
            Fabric.with(this, new Crashlytics());
        }

        // The application reference is stored on BuildInfo before setup runs. setup is called
        // without a callback, so nothing here waits on the result.
        BuildInfo.sApplication = this;
        BuildInfo.setup();

        init();
    }

    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public void init() {
        DatabaseManager.initInstance(this);
        EventsManager.initInstance(this);
        WoopraTrackerUtils.initTracker(this);
    }

    public void cleanup() {
        DatabaseManager.releaseInstance();
        EventsManager.releaseInstance();
        WoopraTrackerUtils.cleanup();
    }
}
