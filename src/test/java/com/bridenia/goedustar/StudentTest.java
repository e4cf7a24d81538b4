/*
 * Student list and student screen behaviour against the stub. Covers whose students appear,
 * recovery after a failed fetch, the header and tabs, wrap-around next and previous, loads that
 * overlap a student change, the back sequence, and photo caching. Two tests hold the stub's calls
 * by locking its request log, which lets a second action start before the first one's response
 * arrives.
 */
package com.bridenia.goedustar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bridenia.goedustar.Communication.ImageCache;
import com.bridenia.goedustar.Helpers.RoundedImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolapi.SchoolApiStub;

public class StudentTest extends AppTestBase {
    /**
     * Only laid-out rows are read, which for these short lists is every row.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.student_name));
        return names;
    }

    private static int photoRequests(String name) {
        int count = 0;
        // The stub's threads append to this log, so it is read under its own lock.
        synchronized (SchoolApiStub.requests) {
            for (String request : SchoolApiStub.requests) if (request.endsWith("/photos/" + name)) count++;
        }
        return count;
    }

    /** The width of the bitmap a photo view shows round: the stand-in's photos are 64 wide, the placeholder 96. */
    private static int shownWidth(View parent) {
        // Fails until the view shows a RoundedImage, so callers poll it inside waitFor.
        ImageView image = parent.findViewById(R.id.student_image);
        assertTrue(image.getDrawable() instanceof RoundedImage);
        return image.getDrawable().getIntrinsicWidth();
    }

    /** The first course the grades tab lists, once it shows the courses rather than a course's assignments. */
    private static String firstCourse(View student) {
        // The grades tab's list is found inside main_container1, the container for the first tab.
        ListView grades = student.findViewById(R.id.main_container1).findViewById(R.id.grade_list);
        // A back button means a course's assignments are open. The empty result keeps waitFor
        // polling until the course list returns.
        boolean courses = grades != null && grades.getChildCount() > 0 && student.findViewById(R.id.back_button) == null;
        return courses ? text(grades.getChildAt(0), R.id.class_name) : "";
    }

    @Test
    public void theListShowsEachOfTheGuardiansStudentsAndNoOneElses() {
        MainActivity main = signIn(USER, PASSWORD);
        ListView list = studentList(main);
        // Only this guardian's three students appear, in this order.
        assertEquals(List.of("Ada Smith", "Ben Smith", "Cora Smith"), names(list));
        assertEquals("7", text(list.getChildAt(1), R.id.student_grade));
        assertEquals("Oak Middle School", text(list.getChildAt(1), R.id.student_school));

        main.findViewById(R.id.logoutButton).performClick();
        // After logging out, a second guardian sees only their one student.
        assertEquals(List.of("Dev Lee"), names(studentList(signIn("mlee", "river-stone-3"))));
    }

    @Test
    public void aListThatCouldNotBeFetchedSaysSoAndLoadsOnReturn() throws Exception {
        // The sign-in leaves a key stored, so the MainActivity built below starts as signed in.
        signIn(USER, PASSWORD);
        ActivityController<MainActivity> controller;
        // With the stub down, the list request fails at the connection level.
        SchoolApiStub.stop();
        try {
            controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("There was a connection error while retrieving your student list. Please try again.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            waitFor(() -> controller.get().findViewById(R.id.progress).getVisibility() == View.GONE);
        } finally {
            // Restarted in finally so the other tests still have a server.
            SchoolApiStub.start();
        }
        // Pausing and resuming the activity must load the list again now that the server is back.
        controller.pause().resume();
        waitFor(() -> studentList(controller.get()).getChildCount() == 3);
    }

    @Test
    public void openingAStudentShowsTheHeaderAndFourTabs() {
        // Position 2 is Cora, the third student in the list.
        MainContainerFragment student = openStudent(signIn(USER, PASSWORD), 2);
        assertEquals("Cora Smith", text(student, R.id.student_name));
        assertEquals("10", text(student, R.id.student_grade));
        assertEquals("Pine High School", text(student, R.id.student_school));

        TabLayout tabs = student.getView().findViewById(R.id.tab_bar);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Grades", "Schedule", "Attendance", "Personal"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        assertTrue(student.getView().findViewById(R.id.main_container1).isShown());
    }

    @Test
    public void nextAndPreviousWrapAndEveryTabFollows() {
        final MainContainerFragment student = openStudent(signIn(USER, PASSWORD), 0);
        final View view = student.getView();
        // A course's assignments are open in the grades tab, and the personal tab is shown.
        final ListView courses = view.findViewById(R.id.grade_list);
        waitFor(() -> courses.getChildCount() > 0);
        tapRow(courses, 0);
        waitFor(() -> view.findViewById(R.id.back_button) != null);
        ((TabLayout) view.findViewById(R.id.tab_bar)).getTabAt(3).select();
        // The personal tab now shows Ada's birth date.
        waitFor(() -> view.findViewById(R.id.dob) != null && text(view, R.id.dob).contains("Mar 14, 2017"));

        // Previous from the first student wraps to the last, and the open personal tab reloads for
        // her.
        view.findViewById(R.id.previous_button).performClick();
        assertEquals("Cora Smith", text(view, R.id.student_name));
        waitFor(() -> text(view, R.id.dob).contains("Jun 21, 2010"));
        ((TabLayout) view.findViewById(R.id.tab_bar)).getTabAt(0).select();
        // The grades tab shows Cora's course list, not the assignments left open for Ada.
        waitFor(() -> firstCourse(view).equals("Algebra II"));

        // Next from the last student wraps back to the first.
        view.findViewById(R.id.next_button).performClick();
        assertEquals("Ada Smith", text(view, R.id.student_name));
        waitFor(() -> firstCourse(view).equals("Reading 3"));
    }

    @Test
    public void aStudentChosenWhileTheLastOneLoadsGetsTheirOwnGrades() {
        MainActivity main = signIn(USER, PASSWORD);
        final View view;
        // The stand-in holds each call, Ada's grades too, while its request log is locked.
        synchronized (SchoolApiStub.requests) {
            // Ada's grades request is held by the lock, so it is still pending when next is
            // pressed.
            view = openStudent(main, 0).getView();
            waitFor(() -> view.findViewById(R.id.grade_list) != null);
            view.findViewById(R.id.next_button).performClick();
        }
        // Ben's first course must be shown. The pending load for Ada must not put her courses in
        // the list.
        waitFor(() -> firstCourse(view).equals("Science 7"));
    }

    @Test
    public void backLeavesTheCourseThenTheStudentThenSignsOut() {
        MainActivity main = signIn(USER, PASSWORD);
        final View view = openStudent(main, 0).getView();
        final ListView grades = view.findViewById(R.id.grade_list);
        waitFor(() -> grades.getChildCount() > 0);
        tapRow(grades, 0);
        waitFor(() -> view.findViewById(R.id.back_button) != null);

        // The first Back closes the course's assignments, and the second leaves the student.
        main.onBackPressed();
        waitFor(() -> view.findViewById(R.id.back_button) == null && view.findViewById(R.id.grade_list) != null);
        main.onBackPressed();
        waitFor(() -> main.getFragstack().getTopFragment() instanceof StudentListFragment);
        assertFalse(main.isFinishing());
        // Back at the student list finishes the activity and clears the stored key.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("AuthKey", null));
    }

    @Test
    public void aPhotoIsDownloadedOnceShownRoundAndCachedUntilRemoved() {
        // The request log is cleared so the photo counts below cover only this test.
        SchoolApiStub.requests.clear();
        final MainActivity main = signIn(USER, PASSWORD);
        final ListView list = studentList(main);
        // Ada and Cora have photos, while Ben gets the wider placeholder.
        waitFor(() -> shownWidth(list.getChildAt(0)) == 64 && shownWidth(list.getChildAt(2)) == 64);
        assertEquals(96, shownWidth(list.getChildAt(1)));
        assertEquals(1, photoRequests("ada.png"));

        String url = "https://api.example/photos/ada.png";
        // The cache file name is derived from the photo URL's hashCode, the same way the app names
        // it.
        File cached = new File(main.getCacheDir(), "1_" + url.hashCode() + ".jpg");
        assertTrue(cached.exists());

        // The header finds the photo in the cache.
        final View header = openStudent(main, 0).getView();
        // The header shows Ada's photo from the cache, with no second download.
        waitFor(() -> shownWidth(header) == 64);
        assertEquals(1, photoRequests("ada.png"));

        // Removing one image deletes only that file. Cora's stays until removeAllImages.
        ImageCache.removeImage(main, 1, url);
        assertFalse(cached.exists());
        File other = new File(main.getCacheDir(), "1_" + "https://api.example/photos/cora.png".hashCode() + ".jpg");
        assertTrue(other.exists());
        ImageCache.removeAllImages(main);
        assertFalse(other.exists());
    }

    @Test
    public void aPhotoThatArrivesLateDoesNotReplaceTheNextStudents() {
        final MainActivity main = signIn(USER, PASSWORD);
        final File ada = new File(main.getCacheDir(), "1_" + "https://api.example/photos/ada.png".hashCode() + ".jpg");
        // Waiting for the list's download to finish, then clearing the cache, makes the header
        // download Ada's photo again.
        waitFor(() -> ada.exists());
        ImageCache.removeAllImages(main);
        final View header;
        // The stand-in holds each call, Ada's photo too, while its request log is locked.
        synchronized (SchoolApiStub.requests) {
            header = openStudent(main, 0).getView();
            // Ada's photo request is still held when next moves the header to Ben, who shows the
            // placeholder.
            header.findViewById(R.id.next_button).performClick();
            assertEquals("Ben Smith", text(header, R.id.student_name));
            waitFor(() -> shownWidth(header) == 96);
        }
        // Once the lock is released Ada's download completes and is cached. Idling runs any UI
        // work it posted, and the header must still show Ben's placeholder.
        waitFor(() -> ada.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(96, shownWidth(header));
    }
}
