/*
 * Shows one student's class schedule for a chosen attendance period, with a horizontal row of
 * period buttons above it. Reload cancels any pending request and calls GetPeriods, which fetches
 * the student's periods and hands them to BuildPeriodButtons. That method filters the periods,
 * picks the current one and draws the buttons, and GetPeriods then chains into GetSchedule for
 * that period. Tapping a button switches the period and fetches its schedule, which BuildSchedule
 * turns into one row per class. The getJ field holds the single request in flight and also acts as
 * a guard: both loaders return early while it is set, so every path clears it before the next load
 * can start.
 */
package com.bridenia.goedustar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenia.goedustar.Communication.JSRQ;
import com.bridenia.goedustar.Helpers.BasicJSONListAdapter;
import com.bridenia.goedustar.Helpers.Helpers;
import com.bridenia.goedustar.Helpers.NavFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleFragment extends NavFragment {
    private LinearLayout periodContainer;
    private LinearLayout scheduleContainer;
    private HorizontalScrollView semesterScrollView;
    /**
     * Holds the views a button tap deselects; both each inflated row and its inner Button are
     * added, so both get cleared.
     */
    private ArrayList<View> periodButtonViews;
    /**
     * Zero stands for the "Current Year" entry, and it makes GetSchedule leave the period out of
     * its request path.
     */
    private long currentPeriodID = 0;
    /**
     * The one request in flight, for either periods or schedule; while it is non-null, GetPeriods
     * and GetSchedule return without starting another.
     */
    private JSRQ getJ = null;
    private JSONObject currentPeriodInfo = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        this.periodContainer = view.findViewById(R.id.period_container);
        this.scheduleContainer = view.findViewById(R.id.schedule_container);
        this.semesterScrollView = view.findViewById(R.id.period_scroll);

        return view;
    }

    @Override
    public void Reload() {
        super.Reload();
        // A load still pending is for the student shown before, so it gives way to this one.
        if (getJ != null) getJ.kill();
        // Clearing it is what lets GetPeriods past its in-flight guard.
        getJ = null;
        GetPeriods();
    }

    private void BuildPeriodButtons(ArrayList<JSONObject> periods) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Matches timestamps written as year-month-day hours:minutes:seconds; Locale.ENGLISH keeps
        // parsing independent of the device locale.
        final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        this.periodButtonViews = new ArrayList<>(periods.size());
        this.periodContainer.removeAllViews();
        View scrollHere = null;

        // Iterates over an array copy, so periods.remove inside the loop does not disturb the
        // iteration. Parsing runs before the term check, so a period whose dates or fields fail to
        // read is logged and kept.
        for(JSONObject p : periods.toArray(new JSONObject[0])) {
            try {
                Date pStart = sdf.parse(p.getString("startdate"));
                Date pEnd = sdf.parse(p.getString("enddate"));
                Date now = new Date();
                int currentYear = 3;

                // Only periods whose termlength_id equals currentYear stay in the list.
                if(p.getInt("termlength_id") != currentYear) {
                    periods.remove(p);
                }
                else {
                    // A period is current when now lies strictly between its start and end; if
                    // several match, the last one read wins.
                    if (pStart.before(now) && pEnd.after(now)) {
                        this.currentPeriodInfo = p;
                        this.currentPeriodID = p.getLong("attendprd_id");
                    }
                }
            }
            catch (JSONException e) {
                Log.w("JSON", e.getLocalizedMessage());
            }
            catch (ParseException e) {
                Log.w("DATE", e.getLocalizedMessage());
            }
        }

        try {
            // Add dummy for current year
            JSONObject curYear = new JSONObject();
            curYear.put("startdate", "");
            curYear.put("enddate", "");
            // With id 0, choosing this entry makes GetSchedule request the schedule without a
            // period in the path.
            curYear.put("attendprd_id", 0);
            curYear.put("bldg_id", 0);
            curYear.put("description", "Current Year");
            periods.add(curYear);

            // If no current period was found, select the first one.
            if(this.currentPeriodID == 0 && periods.size() > 0) {
                // The dummy was just added, so the list is never empty here; if the filter dropped
                // every period, index 0 is the dummy itself.
                this.currentPeriodInfo = periods.get(0);
                this.currentPeriodID = this.currentPeriodInfo.getLong("attendprd_id");
            }
        }
        catch (JSONException e) {
            Log.w("JSON", e.getLocalizedMessage());
        }

        // Builds the buttons in list order, so the dummy "Current Year" button comes last.
        for(JSONObject p : periods.toArray(new JSONObject[0])) {
            try {
                View b = inflater.inflate(R.layout.semester_toolbar_button, this.periodContainer, false);
                // Captured as final so each listener keeps its own period id.
                final long id = p.getLong("attendprd_id");
                this.periodButtonViews.add(b);
                Button sb = b.findViewById(R.id.smt_button);
                sb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentPeriodID = id;
                        currentPeriodInfo = p;

                        // The pending load is killed and cleared so that GetSchedule's guard lets
                        // the new period's request start.
                        if(getJ != null) {
                            getJ.kill();
                            getJ = null;
                        }

                        GetSchedule();
                        // Clears every tracked view first, so that only the tapped button ends up
                        // selected.
                        for(View b : periodButtonViews) {
                            b.setSelected(false);
                        }

                        v.setSelected(true);
                    }
                });

                sb.setText(p.getString("description"));
                // The button matching currentPeriodID starts selected and becomes the scroll
                // target.
                if(id == currentPeriodID) {
                    scrollHere = b;
                    sb.setSelected(true);
                }
                this.periodContainer.addView(b);
                this.periodButtonViews.add(sb);
            }
            catch (JSONException e) {
                Log.w("JSON", e.getLocalizedMessage());
            }
        }

        if(null != scrollHere) {
            final View sh = scrollHere;
            // Posting defers the scroll to the view's message queue, so the button's position is
            // set by the time getLeft is read.
            this.semesterScrollView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        semesterScrollView.scrollTo(sh.getLeft(), 0);
                    }
                    catch (Exception e) {
                        Log.w("SCROLL", "Failed to scroll");
                    }
                }
            });
        }
    }

    /**
     * Loads the period list, then chains into GetSchedule. It does nothing while any request is in
     * flight. The progress shown here is hidden by GetSchedule's callbacks, or by hideProgress
     * when the periods cannot be had.
     */
    private void GetPeriods() {
        // Return if we have a request in progress.
        if(getJ != null) {
            return;
        }

        showProgress(true);
        final Activity act = getActivity();
        final Context ctx = getContext();
        // Requests students/attendance_periods/<studentID>/ with no parameters.
        getJ = new JSRQ(ctx, "students/attendance_periods/" + this.studentID + "/", new HashMap<String, Object>(), "GET");
        getJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("status")) {
                        final ArrayList<JSONObject> periods = BasicJSONListAdapter.GetArrayList(response.getJSONArray("data"));

                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // BuildPeriodButtons must run first because it sets
                                // currentPeriodID. getJ is cleared before GetSchedule, or its
                                // guard would return at once and the schedule would never load.
                                BuildPeriodButtons(periods);
                                getJ = null;
                                GetSchedule();
                            }
                        });
                    } else {
                        // On a false status or an unreadable response the chain stops here, so the
                        // progress is hidden here instead of by GetSchedule.
                        getJ = null;
                        hideProgress(act);
                        Helpers.StandardErrorMessage(ctx, "Schedule Error", "There server could not provide a list of periods. Please try again.");
                    }
                } catch (JSONException e) {
                    getJ = null;
                    hideProgress(act);
                    Log.w("JSON", e.getLocalizedMessage());
                    Helpers.StandardErrorMessage(ctx, "Schedule Error", "There was an error retrieving the list of periods. Please try again.");
                }
            }

            @Override
            public void onFailure(String errorMsg, String response) {
                getJ = null;
                hideProgress(act);
                Helpers.StandardErrorMessage(ctx, "Schedule Error", "There was a connection error while retrieving the list of periods. Please try again.");
            }
        });

    }

    /**
     * Runs showProgress(false) through the activity's UI queue, as every view change from a
     * request callback in this class does.
     */
    private void hideProgress(Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
            }
        });
    }

    /**
     * Replaces the whole schedule list with one inflated row per class object and fills in the
     * trimmed period name, class, teacher and start and end times. A row whose object lacks any of
     * these fields throws, is logged and skipped, while the other rows are still added.
     */
    private void BuildSchedule(ArrayList<JSONObject> schedule) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        this.scheduleContainer.removeAllViews();

        for(JSONObject classObj : schedule) {
            try {
                View classView = inflater.inflate(R.layout.schedule_row, this.scheduleContainer, false);

                TextView periodNum = classView.findViewById(R.id.period_number);
                periodNum.setText(classObj.getString("prdname").trim());

                TextView className = classView.findViewById(R.id.class_name);
                className.setText(classObj.getString("class").trim());

                TextView classTeacher = classView.findViewById(R.id.teacher);
                classTeacher.setText(classObj.getString("staff_name").trim());

                TextView startTime = classView.findViewById(R.id.start_time);
                startTime.setText(classObj.getString("starttime").trim());

                TextView endTime = classView.findViewById(R.id.end_time);
                endTime.setText(classObj.getString("endtime").trim());

                this.scheduleContainer.addView(classView);
            }
            catch (Exception e) {
                Log.w("JSON", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Loads the schedule for currentPeriodID and draws it with BuildSchedule. It shows the
     * no-content state instead when the server reports failure or sends unreadable data, and like
     * GetPeriods it does nothing while getJ is set.
     */
    private void GetSchedule() {
        // Return if we have a request in progress.
        if (getJ != null) {
            return;
        }

        final Activity act = getActivity();
        final Context ctx = getContext();

        // With no activity or context there is nothing to post results to, so no request is made
        // and no progress is shown.
        if(null == act || null == ctx) {
            Log.w("CTX", "No context!");
            return;
        }

        showProgress(true);
        // For example, period 42 gives schedules/<studentID>/42/, while the dummy id 0 gives
        // schedules/<studentID>/.
        String currentID = this.currentPeriodID == 0 ? "" : Long.toString(this.currentPeriodID) + "/";
        this.getJ = new JSRQ(ctx, "schedules/" + this.studentID + "/" + currentID, new HashMap<String, Object>(), "GET");
        getJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("status")) {
                        final ArrayList<JSONObject> schedule = BasicJSONListAdapter.GetArrayList(response.getJSONArray("data"));

                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BuildSchedule(schedule);
                                showNoContent(false);
                                // Cleared only after the rows are built, so no other load starts
                                // while the list is being replaced.
                                getJ = null;
                            }
                        });
                    } else {
                        getJ = null;
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNoContent(true);
                            }
                        });
                    }
                } catch (JSONException e) {
                    getJ = null;
                    Log.w("JSON", e.getLocalizedMessage());
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoContent(true);
                        }
                    });
                }

                // Runs after whichever branch above was taken, so the progress is hidden whatever
                // the response held.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }

            @Override
            public void onFailure(String errorMsg, String response) {
                // Cleared at once so that a later tap or reload can start a new request.
                getJ = null;
                Helpers.StandardErrorMessage(ctx, "Schedule Error", "There was a connection error while retrieving the schedule. Please try again.");
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        showNoContent(true);
                    }
                });
            }
        });
    }
}
