package cysavan.makeyourfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the backend stand-in (stubs/Backend.java) once, clears the app's session before each
 * test, and drives the app as a user would: background work awaited, the main looper idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    @Before
    public void startBackendAndClearSession() throws Exception {
        if (!listening()) {
            Process backend = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/Backend.java").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
            for (int i = 0; i < 600 && !listening(); i++) {
                Thread.sleep(100);
            }
        }
        Field values = SessionStore.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<?, ?>) values.get(null)).clear();
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 6930)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Idles the main looper until the condition holds, as background work posts back to it. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out");
    }

    /** Waits for the next message dialog, not a progress dialog, and returns its text. */
    static String awaitMessage() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    static Intent awaitStarted(Activity activity, Class<? extends Activity> expected) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Registers a new user with the backend and saves its login, as an earlier login would. */
    static String newMobileNumber() {
        return String.valueOf(7000000000L + System.nanoTime() % 1000000000L);
    }

    static String saveNewLogin(String password) throws ApiException {
        String mobileNumber = newMobileNumber();
        UserApi.signUp(mobileNumber, password, password, "Test User", "test@example.com");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mobile-number", mobileNumber).putString("password", password).commit();
        return mobileNumber;
    }

    /** Starts the launcher activity and follows it to MainActivity with the home view shown. */
    static MainActivity startMain() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        MainActivity main = start(MainActivity.class, awaitStarted(first, MainActivity.class));
        await(() -> content(main) != null);
        return main;
    }

    static MainActivity startLoggedIn() throws ApiException {
        saveNewLogin("pass1234");
        return startMain();
    }

    static View content(MainActivity main) {
        return ((LinearLayout) main.findViewById(R.id.homeContentView)).getChildAt(0);
    }

    /** Waits until the content is a new view that holds the given view, and returns it. */
    static View awaitContent(MainActivity main, int viewId, View old) {
        await(() -> content(main) != old && content(main) != null && content(main).findViewById(viewId) != null);
        return content(main);
    }

    static String text(View root, int viewId) {
        return String.valueOf(((TextView) root.findViewById(viewId)).getText());
    }

    static void click(View root, int viewId) {
        View view = root.findViewById(viewId);
        assertNotNull(view);
        view.performClick();
    }

    /** Calls the page's bridge as the backend's web page would. */
    static void callBridge(WebView webView, String value) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Method showToast = bridge.getClass().getDeclaredMethod("showToast", String.class);
        showToast.setAccessible(true);
        showToast.invoke(bridge, value);
    }

    static String loadedUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
