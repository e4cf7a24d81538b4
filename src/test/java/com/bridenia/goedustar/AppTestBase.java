package com.bridenia.goedustar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolapi.SchoolApiStub;

/** Starts the API stand-in and drives the app as a user would: sign in, open a student, wait. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String USER = "jsmith", PASSWORD = "maple-leaf-7";

    @BeforeClass
    public static void startStub() throws Exception {
        SchoolApiStub.start();
    }

    /** Runs the main looper until the condition holds: requests and downloads finish on their own threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static LoginActivity submitSignIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Started activities are queued for the whole test: drop those started before this form.
        while (shadowOf(login).getNextStartedActivity() != null) ;
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** Signs in through the form and starts the MainActivity it asks for, with its student list loaded. */
    static MainActivity signIn(String user, String password) {
        final LoginActivity login = submitSignIn(user, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return startMain(shadowOf(login).getNextStartedActivity());
    }

    static MainActivity startMain(Intent intent) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> studentList(main).getAdapter() != null && studentList(main).getChildCount() > 0);
        return main;
    }

    static ListView studentList(MainActivity main) {
        return main.findViewById(R.id.student_list);
    }

    /** Taps the list row at the given position, as a user would. */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    static MainContainerFragment openStudent(MainActivity main, int position) {
        tapRow(studentList(main), position);
        waitFor(() -> main.getFragstack().getTopFragment() instanceof MainContainerFragment
                && main.getFragstack().getTopFragment().getView() != null);
        return (MainContainerFragment) main.getFragstack().getTopFragment();
    }

    static String text(View parent, int id) {
        View view = parent.findViewById(id);
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }

    static String text(Fragment fragment, int id) {
        return text(fragment.getView(), id);
    }
}
