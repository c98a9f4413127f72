/*
 * Holds app settings fetched from the server in one shared instance: page URLs for FAQ, support,
 * terms and privacy, plus two version strings. setup() asks RestClient for fresh settings when
 * none have been fetched yet or the last fetch is at least a minute old. On success it copies the
 * values into that instance, and it reports the outcome to an optional BuildInfoCallback. The
 * getters return null until the first successful fetch, so readers should wait for
 * settingsFetched.
 */
package wip.android.nowlive;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.model.SettingsResponse;
import wip.android.nowlive.util.Log;

public class BuildInfo {

    private static BuildInfo sInstance = new BuildInfo();

    public static NowLiveApplication sApplication;
    private String mFaqUrl;
    private String mSupportUrl;
    private String mTermsUrl;
    private String mPrivacyUrl;
    private String mDroidVersion;
    private String mTmlDroidVersion;
    /**
     * Time of the last successful fetch in milliseconds, where 0 means none yet. Only success sets
     * it, so after a failure the next setup call fetches again.
     */
    private long mFetchTimestamp;
    private static final long REQUERY_THRESHOLD = 60 * 1000; // 1 minute

    private BuildInfoCallback mUpdateCallback;

    public static BuildInfo getInstance() {
        return sInstance;
    }

    public static void setup() {
        setup(null);
    }

    public static void setup(final BuildInfoCallback callback) {

        // A call 30 seconds after the last fetch sends no request and calls settingsFetched at
        // once with the cached values. At 60 seconds or later a new request is sent.
        if (sInstance == null || sInstance.shouldRefreshSettings()) {
            RestClient.getApiService().getSettings(new Callback<SettingsResponse>() {
                @Override
                public void success(SettingsResponse responseObj, Response response) {
                    SettingsResponse.Settings settings
                            = responseObj.getResult().getSettings();

                    sInstance.mFaqUrl = settings.getFaq();
                    sInstance.mSupportUrl = settings.getSupport();
                    sInstance.mTermsUrl = settings.getTerms();
                    sInstance.mPrivacyUrl = settings.getPrivacy();
                    sInstance.mDroidVersion = settings.getDroidVersion();
                    sInstance.mTmlDroidVersion = settings.getTmlDroidVersion();
                    sInstance.mFetchTimestamp = System.currentTimeMillis();

                    if (callback != null) {
                        callback.settingsFetched();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("BuildInfo", "Failure getting settings : " + error);
                    if (callback != null) {
                        callback.settingsError();
                    }
                }

            });
        } else {
            // no need to fetch new settings
            if (callback != null) {
                callback.settingsFetched();
            }
        }
    }

    public String getFaqUrl() {
        return mFaqUrl;
    }

    public String getSupportUrl() {
        return mSupportUrl;
    }

    public String getTermsUrl() {
        return mTermsUrl;
    }

    public String getPrivacyUrl() {
        return mPrivacyUrl;
    }

    public String getDroidVersion(){
        return mDroidVersion;
    }

    public boolean shouldRefreshSettings() {
        long now = System.currentTimeMillis();

        // Fetched at 1,000,000 ms and asked at 1,059,999 ms, the difference is 59,999, below the
        // 60,000 threshold, so no refresh is needed. One millisecond later this returns true.
        return mFetchTimestamp == 0 || ((now - mFetchTimestamp) >= REQUERY_THRESHOLD);
    }

    public String getTmlDroidVersion() {
        return mTmlDroidVersion;
    }

    public interface BuildInfoCallback {
        void settingsFetched();

        void settingsError();
    }
}
