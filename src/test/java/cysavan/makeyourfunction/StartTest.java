/*
 * Drives FirstActivity under Robolectric through its three start paths: a stored login that logs
 * in and opens home, one that fails and leaves the city screen open, and a manual city choice. The
 * login fixture, the activity starters and the wait helpers come from AppTestSupport;
 * SessionStore's "logged-user" entry tells whether a login took place.
 */
package cysavan.makeyourfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestSupport {

    @Test
    public void savedLoginLogsInAndOpensHome() throws Exception {
        String mobileNumber = saveNewLogin("pass1234");

        MainActivity main = startMain();

        assertEquals(mobileNumber, ((Map<?, ?>) SessionStore.get("logged-user")).get("mobile-number"));
        assertTrue(content(main).findViewById(R.id.homeCategoryListWebView) != null);
    }

    @Test
    public void savedLoginWithAWrongPasswordStaysOnTheCityChoice() throws Exception {
        saveNewLogin("pass1234");
        // The stored password is overwritten after saveNewLogin; commit() writes it synchronously,
        // so FirstActivity reads the wrong value on start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("password", "wrong").commit();

        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();

        assertNull(SessionStore.get("logged-user"));
        assertNull(shadowOf(first).getNextStartedActivity());
        // The login is refused, so no activity starts and the city spinner stays filled with its
        // four entries.
        assertEquals(4, ((Spinner) first.findViewById(R.id.citySpinner)).getAdapter().getCount());
    }

    @Test
    public void choosingACityOpensHomeAndNoCityIsRefused() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Spinner citySpinner = first.findViewById(R.id.citySpinner);

        // The click handler is called directly with a null view while no city is chosen.
        first.showHomeOnClick(null);
        assertEquals("Please provide city", awaitMessage());
        assertNull(shadowOf(first).getNextStartedActivity());

        assertEquals("Pune", citySpinner.getAdapter().getItem(2).toString());
        citySpinner.setSelection(2);
        first.showHomeOnClick(null);
        MainActivity main = start(MainActivity.class, awaitStarted(first, MainActivity.class));
        await(() -> content(main) != null);
        // Once home opens, the city screen finishes itself.
        assertTrue(first.isFinishing());
    }
}
