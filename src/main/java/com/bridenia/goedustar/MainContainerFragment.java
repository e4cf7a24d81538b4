/*
 * Shows one student's details in four tabs, each backed by its own Navstack bound to a container
 * view, with previous and next buttons that step through a student list. The caller sets the
 * student ID, info and list before the view is built, since onCreateView reads them to seed the
 * grades tab and draw the header. Tab 0 gets its grades fragment at once, and the other tabs get
 * their root fragment the first time switchTab selects them. Changing student writes the new
 * studentID into every stacked fragment, redraws the header and returns each opened stack to a
 * reloaded root.
 */
package com.bridenia.goedustar;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bridenia.goedustar.Helpers.NavFragment;
import com.bridenia.goedustar.Helpers.Navstack;
import com.bridenia.goedustar.Helpers.RemoteImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainContainerFragment extends NavFragment {
    private TabLayout tabber = null;
    private View[] tabLayouts;
    private Navstack[] tabStacks;
    /**
     * Set by switchTab, which onCreateView calls with 0. onBackPressed uses it as an index into
     * tabStacks.
     */
    private int currentTab = -1;
    /**
     * Seeded into each tab's root fragment when that fragment is created, so it must be set before
     * onCreateView or switchTab builds one.
     */
    private long currentStudentID = 0;
    private JSONObject currentStudentInfo = null;
    private ArrayList<JSONObject> studentList = null;

    private ImageButton nextButton, prevButton;

    public MainContainerFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_container, container, false);

        //Setup next and previous buttons
        prevButton = view.findViewById(R.id.previous_button);
        nextButton = view.findViewById(R.id.next_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToStudent(1);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToStudent(-1);
            }
        });

        //setup tabs
        tabLayouts = new View[4];
        // Index i of tabStacks and tabLayouts refers to the same container, which switchTab relies
        // on when it shows one tab and hides the rest.
        tabStacks = new Navstack[4];
        tabStacks[0] = new Navstack(this, R.id.main_container1);
        tabStacks[1] = new Navstack(this, R.id.main_container2);
        tabStacks[2] = new Navstack(this, R.id.main_container3);
        tabStacks[3] = new Navstack(this, R.id.main_container4);

        tabLayouts[0] = view.findViewById(R.id.main_container1);
        tabLayouts[1] = view.findViewById(R.id.main_container2);
        tabLayouts[2] = view.findViewById(R.id.main_container3);
        tabLayouts[3] = view.findViewById(R.id.main_container4);

        GradesFragment gf = new GradesFragment();
        // Only the grades tab is filled here, so switchTab(0) below has nothing to create.
        gf.studentID = currentStudentID;
        tabStacks[0].pushFragment(gf);

        tabber = view.findViewById(R.id.tab_bar);
        tabber.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switchTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //set the correct tab to show
        switchTab(0);

        //render the header
        if(currentStudentInfo != null) {
            // The view is passed in because getView() still returns null until onCreateView has
            // returned.
            setupStudentHeader(view);
        }

        return view;
    }

    /**
     * direction is +1 or -1 from the buttons. The current student is found by matching student_id
     * in studentList, and nothing changes if the list is unset or no entry matches.
     */
    private void moveToStudent(int direction) {
        int currentStudent = -1;

        if(studentList == null) {
            return;
        }

        //determine student index
        for(int i=0; i < studentList.size(); i++) {
            try {
                if (studentList.get(i).getLong("student_id") == currentStudentID) {
                    // There is no break, so with duplicate IDs the last matching index wins.
                    currentStudent = i;
                }
            } catch (JSONException e) {
                Log.w("JSON", e.getLocalizedMessage());
            }
        }

        if(currentStudent != -1) {
            int selectStudent = currentStudent + direction;

            // Wraps around at both ends: with three students, index 2 plus 1 becomes 0, and index
            // 0 minus 1 becomes 2.
            if (selectStudent >= studentList.size()) {
                selectStudent = 0;
            }
            else if(selectStudent < 0) {
                selectStudent = studentList.size() - 1;
            }

            currentStudentInfo = studentList.get(selectStudent);

            try {
                // If student_id is missing here, currentStudentID keeps the previous value while
                // the header shows the new entry.
                currentStudentID = currentStudentInfo.getLong("student_id");
            } catch (JSONException e) {
                Log.w("JSON", e.getLocalizedMessage());
            }

            //Set the new student id on every fragment of all of the stacks, then reload every tab
            for (int i = 0; i < tabStacks.length; i++) {
                for (int n = 0; n < tabStacks[i].count(); n++) {
                    // Tabs that were never opened have empty stacks and are skipped here.
                    // switchTab creates them later with the new ID.
                    tabStacks[i].getFragment(n).studentID = currentStudentID;
                }
            }

            setupStudentHeader(null);
            // A tab opened earlier would keep the previous student's data. A pushed fragment
            // belongs to that student, so its stack returns to the root, which reloads on resume.
            for (Navstack stack : tabStacks) {
                if (stack.count() > 1) stack.defaultPopToRoot();
                else if (stack.count() == 1) stack.getTopFragment().Reload();
            }
        }
    }

    private void setupStudentHeader(View viewIn) {
        View view = viewIn;
        if(viewIn == null) {
            view = getView();

            // There is nothing to draw when the fragment has no view yet or no longer has one.
            if(view == null) return;
        }

        //display student info
        String curName = "", curGrade = "";
        String curSchool = "", curPic = "";
        try {
            // optString returns an empty string for missing keys. The names use getString, which
            // throws, so the optional fields are read first and are kept even when a name is
            // missing.
            curGrade = currentStudentInfo.optString("gradelevel");
            curSchool = currentStudentInfo.optString("bldgname");
            curPic = currentStudentInfo.optString("pic_path");
            curName = currentStudentInfo.getString("firstname") + " " + currentStudentInfo.getString("lastname");
        } catch (JSONException e) {
            //a missing field stays empty
        }

        //image first
        if(curPic == null || curPic.length() == 0) {
            ((RemoteImageView) view.findViewById(R.id.student_image)).setImage(-1, "");
        }
        else {
            ((RemoteImageView) view.findViewById(R.id.student_image)).setImage(1, curPic);
        }

        ((TextView) view.findViewById(R.id.student_name)).setText(curName);
        ((TextView) view.findViewById(R.id.student_grade)).setText(curGrade);
        ((TextView) view.findViewById(R.id.student_school)).setText(curSchool);
    }

    private void switchTab(int tabID)  {
        //check and make sure the fragments have been created in the container
        switch(tabID) {
            case 0:
                break;
            case 1:
                // A count of zero means the tab was never opened. An opened tab keeps its stack as
                // it was.
                if(tabStacks[1].count() == 0) {
                    ScheduleFragment sf = new ScheduleFragment();
                    sf.studentID = currentStudentID;
                    tabStacks[1].pushFragment(sf);
                }
                break;
            case 2:
                if(tabStacks[2].count() == 0) {
                    AttendanceFragment af = new AttendanceFragment();
                    af.studentID = currentStudentID;
                    tabStacks[2].pushFragment(af);
                }
                break;
            case 3:
                if(tabStacks[3].count() == 0) {
                    PersonalFragment pf = new PersonalFragment();
                    pf.studentID = currentStudentID;
                    tabStacks[3].pushFragment(pf);
                }
                break;
        }

        for(int i=0; i < tabLayouts.length; i++) {
            // Only the selected container stays visible, and GONE also frees the space the others
            // would take.
            tabLayouts[i].setVisibility(i == tabID ? View.VISIBLE : View.GONE);
        }

        currentTab = tabID;
    }

    /**
     * These setters only store values and do not redraw anything, so they take effect when
     * onCreateView next runs.
     */
    public void setStudentID(long id) {currentStudentID = id;}

    public void setStudentInfo(JSONObject info) {
        currentStudentInfo = info;
    }

    public void setStudentList(ArrayList<JSONObject> list) { studentList = list; }

    @Override
    public boolean onBackPressed() {
        //pop fragment from current stack
        if(tabStacks[currentTab].count() > 1) {
            tabStacks[currentTab].defaultPopFragment();

            return false;
        }
        else {
            return true;
        }
    }
}
