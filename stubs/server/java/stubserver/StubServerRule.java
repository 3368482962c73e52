// Stand-in for the app's backend: a JUnit rule that runs a fresh server for each test.
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.calsavia.android.util.SPUtils;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

/**
 * {@code @Rule public final StubServerRule backend = new StubServerRule();} clears the app's signed-in
 * session (its shared preferences) and starts a server with empty state before each test, and stops it after.
 */
public class StubServerRule extends ExternalResource {

    private StubServer server;

    @Override
    protected void before() throws Throwable {
        com.blankj.utilcode.util.SPUtils.getInstance().clear(true);
        server = StubServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public StubServer server() {
        return server;
    }

    public <T extends StubServer.Routes> T area(Class<T> type) {
        return server.area(type);
    }

    /** Leaves the app signed in as the user, as its sign-in screens do. */
    public void signIn(AccountRoutes.User user) {
        SPUtils.getInstance().putString("token", server.signIn(user.id));
        SPUtils.getInstance().putString("userData", area(AccountRoutes.class).profile(user).toString());
        SPUtils.getInstance().putString("userid", String.valueOf(user.id));
        SPUtils.getInstance().putString("username", user.nickname);
    }

    /** Runs the main looper, where the app's answers arrive, until the condition holds; fails after 30 s. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not get there in 30 s");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
