/*
 * Checks three behaviours: where requests go in demonstration mode, how the Helpers dialogs show
 * and report presses, and how a Navstack pops back to its root. Each test drives the app through
 * AppTestBase's sign-in and waitFor helpers. Dialogs are read through Robolectric's latest-dialog
 * tracking, so each check reads the dialog just shown.
 */
package com.bridenia.goedustar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.bridenia.goedustar.Communication.JSRQ;
import com.bridenia.goedustar.Helpers.Helpers;
import com.bridenia.goedustar.Helpers.NavFragment;
import com.bridenia.goedustar.Helpers.Navstack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolapi.SchoolApiStub;

public class CallsTest extends AppTestBase {
    /**
     * Returns the most recent dialog Robolectric has seen, which is the one the previous helper
     * call opened.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertShows(String title, String message) {
        assertTrue(latestDialog().isShowing());
        assertEquals(title, shadowOf(latestDialog()).getTitle().toString());
        assertEquals(message, shadowOf(latestDialog()).getMessage().toString());
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        // Idling the main looper runs the click handler and any dismiss work posted by the press
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void demonstrationModeSendsLaterRequestsToTheDemonstrationApi() {
        // Clearing the stub's log leaves only this test's requests in it.
        SchoolApiStub.requests.clear();
        MainActivity main;
        JSRQ.setDemonstrationMode(true);
        try {
            // The mode is on only for sign-in. The finally block turns it off even if signIn
            // fails, so later tests talk to the regular host.
            main = signIn(USER, PASSWORD);
        } finally {
            JSRQ.setDemonstrationMode(false);
        }
        // Requests made while the mode is on are expected at the demonstration host under its
        // /index.php/api prefix.
        assertTrue(SchoolApiStub.requests.contains("api-dev.example /index.php/api/login/"));
        assertTrue(SchoolApiStub.requests.contains("api-dev.example /index.php/api/students/"));

        openStudent(main, 0);
        // The grades request, made after the mode is switched off, is expected at the regular host
        // and path.
        waitFor(() -> SchoolApiStub.requests.contains("api.example /api/grades/101/"));
    }

    @Test
    public void errorMessagesShowTheirTextAndCloseOnOk() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Helpers.StandardErrorMessage(activity, "Title", "Message");
        assertShows("Title", "Message");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(latestDialog().isShowing());

        final List<String> dismissed = new ArrayList<>();
        // In this overload the listener must run once when OK is pressed.
        Helpers.StandardErrorMessage(activity, "Second", "With listener", dialog -> dismissed.add("dismissed"));
        assertShows("Second", "With listener");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("dismissed"), dismissed);

        Helpers.FragmentedErrorMessage(activity, "Third", "From an activity");
        assertShows("Third", "From an activity");
    }

    @Test
    public void promptsReportTheChoiceAndDestructiveOnesPutYesOnTheNegativeButton() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final List<Boolean> choices = new ArrayList<>();
        Helpers.OkayCancelListener recorder = choices::add;
        // In the plain prompt the positive button is labelled "Yes" and reports true, and the
        // negative reports false.
        Helpers.StandardYesNoPrompt(activity, "Keep?", "Keep it?", "Yes", "No", recorder);
        assertEquals("Yes", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Helpers.StandardYesNoPrompt(activity, "Keep?", "Keep it?", "Yes", "No", recorder);
        press(DialogInterface.BUTTON_NEGATIVE);

        Helpers.DestructiveYesNoPrompt(activity, "Delete?", "Delete it?", "Delete", "Cancel", recorder);
        // The destructive prompt swaps the buttons, putting the "Delete" answer on the negative
        // button. Pressing it reports true and pressing positive reports false, giving true,
        // false, true, false in all.
        assertEquals("Delete", latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        Helpers.DestructiveYesNoPrompt(activity, "Delete?", "Delete it?", "Delete", "Cancel", recorder);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(true, false, true, false), choices);

        final List<Integer> clicked = new ArrayList<>();
        // With a raw click listener, only the negative ("Delete") press reaches it. The positive
        // press leaves the list empty.
        Helpers.DestructiveYesNoPrompt(activity, "Delete?", "Delete it?", "Delete", "Cancel", (dialog, which) -> clicked.add(which));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(clicked.isEmpty());
        Helpers.DestructiveYesNoPrompt(activity, "Delete?", "Delete it?", "Delete", "Cancel", (dialog, which) -> clicked.add(which));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), clicked);
    }

    @Test
    public void popToRootReturnsAStackOfThreeToItsRoot() {
        MainActivity main = signIn(USER, PASSWORD);
        Navstack stack = main.getFragstack();
        NavFragment root = stack.getRootFragment();
        stack.pushFragment(new NavFragment());
        stack.pushFragment(new NavFragment());
        // The stack's count changes at once, but the fragment manager is polled until it actually
        // shows the new top.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainStack) == stack.getTopFragment());
        assertEquals(3, stack.count());

        // After the pop, count and top are checked right away, while the fragment manager is
        // awaited.
        stack.defaultPopToRoot();
        assertEquals(1, stack.count());
        assertSame(root, stack.getTopFragment());
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainStack) == root);
    }
}
