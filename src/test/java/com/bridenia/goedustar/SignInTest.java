/*
 * Sign-in flows run through the real form and the stub: a correct sign-in stores a key and lists
 * students, a wrong password stays on the form, a stored key skips the form, and logging out
 * clears the key.
 */
package com.bridenia.goedustar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTestBase {
    /**
     * Reads the same preference LoginActivity checks, returning null when no key is stored.
     */
    private static String storedKey() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("AuthKey", null);
    }

    @Test
    public void signInStoresTheKeyAndOpensTheStudentList() {
        MainActivity main = signIn(USER, PASSWORD);
        assertTrue(storedKey().length() > 0);
        // The stub holds three students for this guardian.
        assertEquals(3, studentList(main).getAdapter().getCount());
    }

    @Test
    public void wrongPasswordShowsAnErrorAndStaysOnTheForm() {
        // submitSignIn does not wait, so the error dialog is polled for.
        final LoginActivity login = submitSignIn(USER, "wrong");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The user name or password is incorrect. Please try again.", shadowOf(dialog).getMessage().toString());
        assertNull(storedKey());
        // No activity was started and the form is not finishing, so the user stays on it.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aStoredKeySkipsTheForm() {
        MainActivity main = signIn(USER, PASSWORD);
        main.finish();
        // With the key from the earlier sign-in stored, this form finishes at once and starts
        // MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The skipped sign-in still reaches this guardian's students.
        assertEquals(3, studentList(startMain(next)).getAdapter().getCount());
    }

    @Test
    public void logOutClearsTheKeyAndShowsTheForm() {
        MainActivity main = signIn(USER, PASSWORD);
        // The logout button clears the stored key, finishes MainActivity and starts the form.
        // Built from that intent, the form stays open because no key remains.
        main.findViewById(R.id.logoutButton).performClick();
        assertNull(storedKey());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
    }
}
