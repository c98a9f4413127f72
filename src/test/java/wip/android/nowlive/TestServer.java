package wip.android.nowlive;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

import stubserver.StubServer;

/**
 * The stand-in server for the test JVM, on the port of the nowlive.url setting (surefire sets it),
 * and a wait that lets the main looper and its clock run until a condition holds. paid is the billing answer:
 * only tests set it.
 */
public final class TestServer {
    public static volatile boolean paid;
    private static StubServer sServer;

    public static synchronized StubServer get() {
        if (sServer == null) {
            int port = Integer.parseInt(System.getProperty("nowlive.url").replaceAll(".*:", ""));
            try {
                try {
                    sServer = start(port);
                } catch (java.net.BindException e) {
                    // Another build holds the port: take a free one before the app reads the setting.
                    sServer = start(0);
                    System.setProperty("nowlive.url", sServer.getBaseUrl());
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    private static StubServer start(int port) throws java.io.IOException {
        return new StubServer(port) {
            @Override
            protected boolean chargeCard(String userId, String eventId, String cardId, String amount) {
                return paid;
            }
        }.start();
    }

    /** How many requests the server got whose "METHOD /path?query" line contains the text. */
    public static long requests(String text) {
        return get().getRequestLog().stream().filter(r -> r.contains(text)).count();
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
