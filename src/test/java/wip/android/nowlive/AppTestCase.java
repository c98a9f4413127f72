package wip.android.nowlive;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the stand-in server is up before the Application fetches its settings,
 * and the app's singletons are released after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    @After
    public void tearDown() {
        ((NowLiveApplication) RuntimeEnvironment.getApplication()).cleanup();
    }
}
