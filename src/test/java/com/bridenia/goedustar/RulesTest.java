/*
 * Two rules outside the happy path. A stored key the server refuses leads the student list to its
 * data error, not the connection error. Status.GetStatus matches only exact letters and falls back
 * to N.
 */
package com.bridenia.goedustar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bridenia.goedustar.Communication.JSRQ;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class RulesTest extends AppTestBase {
    @Test
    public void aKeyTheServerRefusesShowsTheListError() {
        // Stores a key the stub never issued, so MainActivity starts as if signed in but the
        // server rejects it.
        JSRQ.setAuthKey(RuntimeEnvironment.getApplication(), "expired");
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("There was an error compiling the student list. Please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void onlyExactStatusLettersCountAndTheyRankBySeverity() {
        assertEquals(AttendanceFragment.Status.N, AttendanceFragment.Status.GetStatus(""));
        // A lowercase letter does not match, just as the empty string does not.
        assertEquals(AttendanceFragment.Status.N, AttendanceFragment.Status.GetStatus("a"));
        assertEquals(AttendanceFragment.Status.H, AttendanceFragment.Status.GetStatus("H"));
        assertEquals("Half Day", AttendanceFragment.Status.H.toString());
        // Ordinal order is the severity rank, with A ranked above H.
        assertTrue(AttendanceFragment.Status.A.ordinal() > AttendanceFragment.Status.H.ordinal());
    }
}
