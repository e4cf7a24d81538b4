/*
 * Robolectric UI tests for the four tabs of a student's screen: grades (with a course's
 * assignments), schedule, attendance (with a period's record dialog) and personal details. Each
 * test signs in, opens the first student and selects a tab through openTab, which waits for that
 * tab's content. It then compares texts, colours, selection and visibility with the data the
 * server answers with. Dates are built by day() relative to today, so they match a server whose
 * calendar is laid out around the current day. One test holds the lock on SchoolApiStub.requests
 * to keep answers from arriving. It checks that leaving the student while attendance loads still
 * ends on the student list.
 */
package com.bridenia.goedustar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.goedustar.Communication.JSRQ;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import schoolapi.SchoolApiStub;

public class TabsTest extends AppTestBase {
    /**
     * Indexed by tab position, so the order must match the tabs in tab_bar: 0 grades, 1 schedule,
     * 2 attendance, 3 personal; a tab index above 3 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] CONTAINERS = {R.id.main_container1, R.id.main_container2, R.id.main_container3, R.id.main_container4};

    /** Selects the tab and waits until its content view is filled (or shown), then returns the tab's container. */
    private static View openTab(MainContainerFragment student, int tab, int contentID) {
        ((TabLayout) student.getView().findViewById(R.id.tab_bar)).getTabAt(tab).select();
        // Looked up after select() so the container belongs to the tab that is now selected.
        final View container = student.getView().findViewById(CONTAINERS[tab]);
        waitFor(() -> {
            View content = container.findViewById(contentID);
            // A null view means the tab has not been inflated yet; a ViewGroup counts as filled
            // once it has a child (e.g. a list row); any other view counts once it is shown.
            return content != null && (content instanceof ViewGroup ? ((ViewGroup) content).getChildCount() > 0 : content.isShown());
        });
        return container;
    }

    /** The day that lies the given number of days from today, as the screens show it. */
    private static String day(int days) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so day(-3) on the 2nd gives a day in the
        // previous month.
        day.add(Calendar.DAY_OF_MONTH, days);
        // Locale.ENGLISH keeps month names such as "Mar" independent of the machine's locale; the
        // time of day is not printed, so only the date matters.
        return new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(day.getTime());
    }

    private static int background(View view) {
        // Throws ClassCastException if the background is some other drawable, and
        // NullPointerException if it has none.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void gradesListTheCoursesPerGradingPeriod() {
        View grades = openTab(openStudent(signIn(USER, PASSWORD), 0), 0, R.id.grade_list);
        ListView list = grades.findViewById(R.id.grade_list);
        // One row for each grading period and course.
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Reading 3", text(row, R.id.class_name));
        assertEquals("Ms. Hart", text(row, R.id.teacher));
        assertEquals("Quarter 2", text(row, R.id.grading_period));
        assertEquals("C", text(row, R.id.letter));
    }

    @Test
    public void aCourseShowsItsAssignmentsAndGoesBack() {
        final View grades = openTab(openStudent(signIn(USER, PASSWORD), 0), 0, R.id.grade_list);
        // Row 2 is the course whose assignments are checked below; the list's own view swaps to
        // the assignments, so the back button appearing and the row count changing mark the end of
        // loading.
        tapRow((ListView) grades.findViewById(R.id.grade_list), 2);
        waitFor(() -> grades.findViewById(R.id.back_button) != null
                && ((ListView) grades.findViewById(R.id.grade_list)).getChildCount() == 2);
        assertEquals("Quarter 2", text(grades, R.id.title));

        ListView list = grades.findViewById(R.id.grade_list);
        // The ungraded assignment comes first and the graded one second.
        View ungraded = list.getChildAt(0), graded = list.getChildAt(1);
        assertEquals("Test", text(ungraded, R.id.title));
        assertEquals("Points: N/A of 50.00", text(ungraded, R.id.points));
        assertEquals("NG", text(ungraded, R.id.grade_button));
        assertEquals(0xffe55841, background(ungraded.findViewById(R.id.grade_button)));
        // Class name and teacher are joined with no separator.
        assertEquals("Math 3Mr. Cole", text(graded, R.id.course));
        assertEquals("Points: 8 of 10.00", text(graded, R.id.points));
        // The due date is twelve days before today, e.g. on Mar 20 it reads "Due: Mar 8, <year>".
        assertEquals("Due: " + day(-12), text(graded, R.id.duedate));
        assertEquals("B", text(graded, R.id.grade_button));

        grades.findViewById(R.id.back_button).performClick();
        // Back removes the button and restores the three course rows.
        waitFor(() -> grades.findViewById(R.id.back_button) == null
                && ((ListView) grades.findViewById(R.id.grade_list)).getChildCount() == 3);

        // An assignment without a due date still shows its own grade.
        tapRow((ListView) grades.findViewById(R.id.grade_list), 1);
        // Counts adapter items rather than laid-out child rows, and also waits for a due date
        // field to exist.
        waitFor(() -> grades.findViewById(R.id.back_button) != null && grades.findViewById(R.id.duedate) != null
                && ((ListView) grades.findViewById(R.id.grade_list)).getAdapter().getCount() == 3);
        // The first assignment of this course has no due date.
        View undated = ((ListView) grades.findViewById(R.id.grade_list)).getChildAt(0);
        assertEquals("No Due Date", text(undated, R.id.duedate));
        assertEquals("F", text(undated, R.id.grade_button));
    }

    @Test
    public void scheduleShowsTheCurrentPeriodAndLoadsAnother() {
        MainContainerFragment student = openStudent(signIn(USER, PASSWORD), 0);
        final View schedule = openTab(student, 1, R.id.schedule_container);
        ViewGroup periods = schedule.findViewById(R.id.period_container);
        String[] names = {"Quarter 1", "Quarter 2", "Quarter 3", "Summer Term", "Current Year"};
        assertEquals(names.length, periods.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) periods.getChildAt(i)).getText().toString());
            // Only index 1 (Quarter 2) starts selected, as the period that holds today.
            assertEquals(i == 1, periods.getChildAt(i).isSelected());
        }
        final ViewGroup classes = schedule.findViewById(R.id.schedule_container);
        // Two classes meet in Quarter 2.
        assertEquals(2, classes.getChildCount());
        assertEquals("Reading 3", text(classes.getChildAt(0), R.id.class_name));
        assertEquals("Ms. Hart", text(classes.getChildAt(0), R.id.teacher));
        assertEquals("8:00 AM", text(classes.getChildAt(0), R.id.start_time));

        periods.getChildAt(2).performClick();
        // Clicking Quarter 3 reloads the classes (one meets then) and moves the selection to it.
        waitFor(() -> classes.getChildCount() == 1);
        assertEquals("Reading 3", text(classes.getChildAt(0), R.id.class_name));
        assertTrue(periods.getChildAt(2).isSelected());
        assertFalse(periods.getChildAt(1).isSelected());

        periods.getChildAt(3).performClick();
        // Summer Term has no classes, so the no_content view is shown instead.
        waitFor(() -> schedule.findViewById(R.id.no_content).isShown());

        // A period list the server refuses still hides the spinner.
        JSRQ.setAuthKey(RuntimeEnvironment.getApplication(), "expired");
        student.getView().findViewById(R.id.next_button).performClick();
        // The spinner is visible right after the click, before any answer has arrived.
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.progress).getVisibility());
        // It is hidden again once the refused answer is handled.
        waitFor(() -> schedule.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    @Test
    public void attendanceShowsTotalsAndOneRowPerDay() {
        View attendance = openTab(openStudent(signIn(USER, PASSWORD), 0), 2, R.id.attendance_list);
        int red = RuntimeEnvironment.getApplication().getColor(R.color.colorRed);
        int blue = RuntimeEnvironment.getApplication().getColor(R.color.colorPrimary);
        int[] ids = {R.id.absent_total_num, R.id.absent_ytd_num, R.id.tardy_total_num, R.id.tardy_ytd_num};
        // Absences count 1 in the current period and 3 for the year, with the year's count
        // including the period's; tardies count 2 in both.
        String[] totals = {"1", "3", "2", "2"};
        // Absence totals are red and tardy totals are primary blue.
        int[] colours = {red, red, blue, blue};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(totals[i], text(attendance, ids[i]));
            assertEquals(colours[i], background(attendance.findViewById(ids[i])));
        }

        ListView days = attendance.findViewById(R.id.attendance_list);
        assertEquals(2, days.getChildCount());
        // The most recent day comes first, three days before today.
        View latest = days.getChildAt(0);
        assertEquals(day(-3), text(latest, R.id.date));
        assertEquals("1 Tardy, 1 Absent", text(latest, R.id.absent));
        assertEquals("1 Excused, 1 Unexcused", text(latest, R.id.excused));
        ViewGroup buttons = latest.findViewById(R.id.button_layout);
        // One button for each period that has an entry on that day.
        assertEquals(2, buttons.getChildCount());
        assertEquals("Period 1", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("1 Tardy", text(days.getChildAt(1), R.id.absent));
        assertEquals("1 Excused", text(days.getChildAt(1), R.id.excused));
    }

    /** The request threads still running: each waits for its answer or is about to deliver it. */
    private static List<Thread> requestsInFlight() {
        List<Thread> threads = new ArrayList<>();
        // getAllStackTraces covers only live threads, so finished requests are left out.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread instanceof JSRQ) threads.add(thread);
        return threads;
    }

    private static void finish(List<Thread> threads) throws InterruptedException {
        // join has no timeout, so a request that never ends stalls the test; it must run outside
        // the synchronized blocks below, or the held calls can never finish.
        for (Thread thread : threads) thread.join();
    }

    @Test
    public void leavingTheStudentBeforeTheAttendanceArrivesIsSafe() throws InterruptedException {
        MainActivity main = signIn(USER, PASSWORD);
        MainContainerFragment student = openStudent(main, 0);
        waitFor(() -> ((ListView) student.getView().findViewById(R.id.grade_list)).getChildCount() > 0);
        finish(requestsInFlight());
        // The stand-in holds each call while its request log is locked.
        synchronized (SchoolApiStub.requests) {
            ((TabLayout) student.getView().findViewById(R.id.tab_bar)).getTabAt(2).select();
            // Selecting attendance starts the periods request, which is held until the lock is
            // released.
            waitFor(() -> !requestsInFlight().isEmpty());
        }
        // Releasing the lock lets the periods request answer; joining waits for it.
        finish(requestsInFlight());
        // Kept so its context can be checked after the back press.
        Fragment attendance = student.getChildFragmentManager().findFragmentById(R.id.main_container3);
        synchronized (SchoolApiStub.requests) {
            // The periods are in: the attendance call starts, then the user goes back to the list.
            shadowOf(Looper.getMainLooper()).idle();
            // Delivering the periods started the attendance request, now held by the lock.
            assertFalse(requestsInFlight().isEmpty());
            main.onBackPressed();
            // Advances the main looper clock so the back navigation completes while attendance is
            // still unanswered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // A null context shows the attendance fragment is detached.
            assertNull(attendance.getContext());
        }
        finish(requestsInFlight());
        // Delivers the late attendance answer to the detached fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the student ends on the student list even though the attendance answer arrived
        // after the back press.
        assertTrue(main.getFragstack().getTopFragment() instanceof StudentListFragment);
    }

    @Test
    public void aPeriodButtonOpensItsRecord() {
        MainContainerFragment student = openStudent(signIn(USER, PASSWORD), 0);
        View attendance = openTab(student, 2, R.id.attendance_list);
        // First period button of the most recent day.
        ViewGroup buttons = ((ListView) attendance.findViewById(R.id.attendance_list)).getChildAt(0).findViewById(R.id.button_layout);
        buttons.getChildAt(0).performClick();
        // The record opens as a dialog tagged "dialog" in the student fragment's child manager.
        waitFor(() -> student.getChildFragmentManager().findFragmentByTag("dialog") != null);

        View record = ((DialogFragment) student.getChildFragmentManager().findFragmentByTag("dialog")).getView();
        assertEquals("No note received", text(record, R.id.status));
        assertEquals("Unexcused", text(record, R.id.excused));
        // Unexcused is shown in red text.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorRed), ((TextView) record.findViewById(R.id.excused)).getCurrentTextColor());
        assertEquals("Absent", text(record, R.id.type));
        assertEquals("50 minutes", text(record, R.id.time));
    }

    @Test
    public void personalShowsTheStudentAndGuardiansAndCalls() {
        MainActivity main = signIn(USER, PASSWORD);
        View personal = openTab(openStudent(main, 0), 3, R.id.guardian_layout);
        assertEquals("Race:White", text(personal, R.id.race));
        assertEquals("Female", text(personal, R.id.gender));
        assertEquals("Date of Birth:  Mar 14, 2017", text(personal, R.id.dob));
        // Age is whole days since birth divided by 365 with integer division, e.g. 800 days gives
        // 2.
        assertEquals("Age:  " + ChronoUnit.DAYS.between(LocalDate.of(2017, 3, 14), LocalDate.now()) / 365, text(personal, R.id.age));
        assertEquals("Springfield General", text(personal, R.id.hospital));
        assertEquals("Maple Elementary", text(personal, R.id.school_name));

        ViewGroup guardians = personal.findViewById(R.id.guardian_layout);
        assertEquals(2, guardians.getChildCount());
        View father = guardians.getChildAt(0);
        assertEquals("John Smith", text(father, R.id.name));
        assertEquals("Father", text(father, R.id.role));
        assertEquals("3 Elm Court, Springfield", text(father, R.id.address));
        // Hidden because this guardian has no work phone.
        assertEquals(View.GONE, father.findViewById(R.id.work_phone_layout).getVisibility());

        // Without CALL_PHONE nothing happens; with it the number is called.
        while (shadowOf(main).getNextStartedActivity() != null) ;
        father.findViewById(R.id.cell_phone).performClick();
        // Without the CALL_PHONE permission the tap starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        father.findViewById(R.id.cell_phone).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The cell number is dialled as a tel: URI.
        assertEquals("tel:555-0112", call.getDataString());
    }
}
