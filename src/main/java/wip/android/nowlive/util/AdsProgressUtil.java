package wip.android.nowlive.util;

/**
 * Tells which quartile mark an ad's progress (position / duration, 0..1) has reached. Progress
 * arrives in coarse ticks (whole seconds), so it rarely equals a mark exactly: each mark counts
 * from itself up to the next mark, which every tick sequence of a few seconds or more hits.
 */
public final class AdsProgressUtil {

    private static final float FIRST_QUARTILE = 0.25f;
    private static final float MIDPOINT = 0.5f;
    private static final float THIRD_QUARTILE = 0.75f;

    private AdsProgressUtil() {
    }

    public static boolean isFirstQuartile(float progress) {
        return progress >= FIRST_QUARTILE && progress < MIDPOINT;
    }

    public static boolean isMidpoint(float progress) {
        return progress >= MIDPOINT && progress < THIRD_QUARTILE;
    }

    public static boolean isThirdQuartile(float progress) {
        return progress >= THIRD_QUARTILE && progress <= 1f;
    }
}
