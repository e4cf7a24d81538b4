/*
 * A base fragment for screens shown inside a Navstack. It holds a link back to its stack and loads
 * its data again when the selected student changes. It also offers shared helpers for clearing
 * focus and for showing the progress and no-content views. Subclasses fill in Reload, getNavTitle
 * and onBackPressed.
 */
package com.bridenia.goedustar.Helpers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bridenia.goedustar.R;

public class NavFragment extends Fragment {
    /**
     * Set by Navstack when this fragment is pushed or uncovered, and cleared when it is popped.
     */
    protected Navstack parentStack = null;
    /**
     * Both IDs start at 0, so Reload does not run on resume until studentID is set to a nonzero
     * value. For example, after studentID is set to 5, the next resume reloads once and later
     * resumes do not.
     */
    private long lastStudentID = 0;
    public long studentID = 0;

    public void setParentStack(Navstack newParent) {
        parentStack = newParent;
    }
    public Navstack getParentStack() {
        return parentStack;
    }

    @Override
    public void onResume() {
        super.onResume();

        View currView = this.getView();
        if (currView != null)
            currView.setFocusableInTouchMode(true);

        // Reload runs when studentID differs from the student last loaded into this view.
        if (lastStudentID != studentID) {
            lastStudentID = studentID;
            Reload();
        }
    }

    /**
     * Does nothing here; subclasses fetch their content for studentID.
     */
    public void Reload() {

    }

    public String getNavTitle() { return ""; }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view starts empty, so it loads again.
        lastStudentID = 0;
        clearFocus();
    }

    /**
     * Returns true unless a subclass overrides it.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Focus is cleared first, then the fragment's root view takes focus, and only then is the soft
     * keyboard hidden using that view's window token.
     */
    public void clearFocus() {
        Activity currActivity = getActivity();
        View currView = getView();

        if (currActivity != null) {
            View focussed = currActivity.getCurrentFocus();
            if (focussed != null)
                focussed.clearFocus();
        }
        if (currView != null)
            currView.requestFocus();

        if (currActivity != null && currView != null) {
            InputMethodManager im = (InputMethodManager) currActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null)
                im.hideSoftInputFromWindow(currView.getWindowToken(), 0);
        }
    }

    /**
     * Toggles a view with id progress in this fragment's layout. Layouts without that view, or
     * calls made before the view exists, are ignored.
     */
    public void showProgress(boolean shown) {
        View currView = getView();
        if (currView != null) {
            View progressBar = currView.findViewById(R.id.progress);
            if (progressBar != null)
                progressBar.setVisibility((shown) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Works the same way as showProgress, but for the view with id no_content.
     */
    public void showNoContent(boolean shown) {
        View currView = getView();
        if (currView != null) {
            View noContent = currView.findViewById(R.id.no_content);
            if (noContent != null)
                noContent.setVisibility(((shown) ? View.VISIBLE : View.GONE));
        }
    }
}
