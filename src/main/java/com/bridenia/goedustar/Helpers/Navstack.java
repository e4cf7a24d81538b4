/*
 * Keeps its own ordered list of NavFragments as a navigation stack and shows the top one in a
 * single container view. It does this with FragmentManager replace transactions instead of the
 * fragment back stack. Each push or pop commits one transaction and updates each fragment's
 * parentStack link, so fragments can reach the stack that shows them. Index 0 is the root and the
 * last index is the top.
 */
package com.bridenia.goedustar.Helpers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.bridenia.goedustar.R;

import java.util.ArrayList;

public class Navstack {
    private FragmentManager fragmentManager;
    private ArrayList<NavFragment> fragstack = new ArrayList<NavFragment>();
    private Context context;
    private int containerView;

    /**
     * The context must be an AppCompatActivity, because it is cast to get the support fragment
     * manager.
     */
    public Navstack(Context context, final int containerView) {
        this.context = context;
        this.containerView = containerView;

        fragmentManager = ((AppCompatActivity)this.context).getSupportFragmentManager();
    }

    /**
     * Uses the fragment's child fragment manager, so the stack lives inside that fragment's
     * layout.
     */
    public Navstack(Fragment fragment, final int containerView) {
        this.context = fragment.getContext();
        this.containerView = containerView;

        fragmentManager = fragment.getChildFragmentManager();
    }

    public NavFragment getTopFragment() {
        if (fragstack.size() == 0) return null;
        return fragstack.get(fragstack.size() - 1);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to count() - 1.
     */
    public NavFragment getFragment(int index) {
        return fragstack.get(index);
    }

    public NavFragment getRootFragment() {
        if (fragstack.size() == 0) return null;
        return fragstack.get(0);
    }

    public int count() {
        return fragstack.size();
    }

    public void pushFragment(NavFragment newFrag) {
        if (fragstack.size() == 0) {
            fragstack.add(newFrag);

            // Do unanimated replace behaviour for the first fragment
            FragmentTransaction frgTran = fragmentManager.beginTransaction();
            frgTran.replace(containerView, newFrag);
            frgTran.commit();
        }
        else {
            fragstack.add(newFrag);

            // Do animated replace behaviour
            FragmentTransaction frgTran = fragmentManager.beginTransaction();
            // The second pair of animations only takes effect for back-stack pops. Pops from this
            // class pass their own animations instead.
            frgTran.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            frgTran.replace(containerView, newFrag);
            frgTran.commit();
        }

        // The link is set after commit, which queues the transaction rather than running it at
        // once.
        newFrag.setParentStack(this);
    }

    public void popFragment(int enterAnim, int exitAnim) {
        // The root is never popped, and an empty stack is left as it is.
        if (fragstack.size() <= 1) return;

        NavFragment nextFrag = fragstack.get(fragstack.size() - 2);
        NavFragment currFrag = fragstack.get(fragstack.size() - 1);
        FragmentTransaction frgTran = fragmentManager.beginTransaction();
        frgTran.setCustomAnimations(enterAnim, exitAnim);
        frgTran.replace(containerView, nextFrag);
        frgTran.commit();

        currFrag.setParentStack(null);
        nextFrag.setParentStack(this);

        // The top entry is removed after the transaction is built, so that nextFrag is still read
        // from the list before the list shrinks.
        fragstack.remove(fragstack.size() - 1);
    }

    /**
     * Shows the root and drops every fragment above it in one transaction, with no step-by-step
     * animation through the middle screens.
     */
    public void popToRoot(int enterAnim, int exitAnim) {
        if (fragstack.size() <= 1) return;

        NavFragment nextFrag = fragstack.get(0);
        NavFragment currFrag = fragstack.get(fragstack.size() - 1);
        FragmentTransaction frgTran = fragmentManager.beginTransaction();
        frgTran.setCustomAnimations(enterAnim, exitAnim);
        frgTran.replace(containerView, nextFrag);
        frgTran.commit();

        currFrag.setParentStack(null);
        nextFrag.setParentStack(this);

        // Removing from the end keeps the lower indices valid. With 4 entries, it removes indices
        // 3, 2 and 1 and keeps 0. The top fragment gets null again here, which has no extra
        // effect.
        for (int i = fragstack.size() - 1; i > 0; i--) {
            fragstack.get(i).setParentStack(null);
            fragstack.remove(i);
        }
    }

    public void defaultPopFragment() {
        popFragment(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void defaultPopToRoot() {
        popToRoot(R.anim.enter_from_left, R.anim.exit_to_right);
    }
}
