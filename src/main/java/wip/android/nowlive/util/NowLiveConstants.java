package wip.android.nowlive.util;

import wip.android.nowlive.BuildConfig;

/**
 * Server addresses, build flags and the keys activities exchange in intents.
 */
public final class NowLiveConstants {

    private NowLiveConstants() {
    }

    /**
     * API base url; the nowlive.url system property overrides the local stand-in server.
     */
    public static String getNowliveUrl() {
        return System.getProperty("nowlive.url", "http://localhost:8089");
    }

    /**
     * Base url of the tracking service; defaults to /woopra on the API server.
     */
    public static String getTrackingUrl() {
        return System.getProperty("nowlive.tracking.url", getNowliveUrl() + "/woopra");
    }

    public static boolean isDevBuild() {
        return BuildConfig.DEBUG;
    }

    public static final class ActivityIntentConstants {

        private ActivityIntentConstants() {
        }

        /** Login/sign-up started to buy an event. */
        public static final String ACTION_MAKE_PURCHASE = "wip.android.nowlive.action.MAKE_PURCHASE";
        /** Card list opened to pick the card to pay with. */
        public static final String ACTION_SELECT_PAYMENT = "wip.android.nowlive.action.SELECT_PAYMENT";

        public static final String INTENT_EXTRA_CARD_ID = "wip.android.nowlive.extra.CARD_ID";
        public static final String INTENT_EXTRA_DISCOUNT_CODE = "wip.android.nowlive.extra.DISCOUNT_CODE";
        public static final String INTENT_EXTRA_EVENT_ID = "wip.android.nowlive.extra.EVENT_ID";
    }
}
