/*
 * Fetches the grades of the inherited studentID with a JSRQ GET to "grades/<id>/" and shows each
 * course row through CourseGradesAdapter. Reload clears the list, kills any pending load and
 * starts a new one. The request field doubles as an in-flight guard: GetGrades does nothing while
 * it is set, and every outcome of the callback clears it. The grades list and the adapter are
 * replaced together on the UI thread, so a tap's position always indexes the rows shown.
 */
package com.bridenia.goedustar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.goedustar.Communication.JSRQ;
import com.bridenia.goedustar.Helpers.BasicJSONListAdapter;
import com.bridenia.goedustar.Helpers.Helpers;
import com.bridenia.goedustar.Helpers.NavFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The student's courses with their grade in each grading period. Tapping one pushes that course's
 * assignments in a GradeListFragment on this tab's stack.
 */
public class GradesFragment extends NavFragment {

    /**
     * Left empty with no arguments, since Android recreates fragments through a public no-argument
     * constructor and sets studentID on the instance afterwards.
     */
    public GradesFragment() {

    }

    /**
     * Non-null from the moment a load starts until its callback finishes, whether it succeeds,
     * fails or hits a JSON error.
     */
    private JSRQ request = null;
    /**
     * Stays null until the first successful load. It is only replaced together with the adapter.
     */
    private ArrayList<JSONObject> grades = null;

    // List view
    private ListView gradesListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_grades, container, false);

        gradesListView = view.findViewById(R.id.grade_list);
        gradesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps can only come from rows the adapter shows, and that adapter was built from
                // this same list.
                JSONObject grade = grades.get(position);

                try {
                    GradeListFragment assignmentsFragment = new GradeListFragment();
                    assignmentsFragment.studentID = studentID;
                    // getLong throws if the key is missing or not numeric. In that case the tap is
                    // only logged and no fragment is pushed.
                    assignmentsFragment.periodID = grade.getLong("gradingperiod_id");
                    assignmentsFragment.periodInfo = grade;
                    assignmentsFragment.courseID = grade.getLong("course_id");
                    getParentStack().pushFragment(assignmentsFragment);
                } catch (JSONException e) {
                    Log.w("JSON", e.getLocalizedMessage());
                }
            }
        });

        return view;
    }

    @Override
    public void Reload() {
        super.Reload();

        // The previous student's rows are removed at once, so they never show while the new
        // student's grades load.
        gradesListView.setAdapter(null);
        // A load still pending is for the student shown before, so it gives way to this one.
        if (request != null) request.kill();
        request = null;
        GetGrades();
    }

    private void GetGrades() {
        // A second call while a load is pending is ignored rather than queued.
        if ( request!=null ) {
            return;
        }

        final Activity activity = getActivity();
        final Context context = getContext();

        // Both are null once the fragment is detached. Then nothing is requested and the progress
        // indicator is never shown.
        if ( activity!=null && context!=null ) {
            showProgress(true);

            request = new JSRQ(context, "grades/"+studentID+"/", new HashMap<String, Object>(), "GET");

            request.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        // A missing "status" key throws here and lands in the JSON error branch
                        // below.
                        if ( result.getBoolean("status") ) {
                            // The rows are parsed inside the callback. Only the assignment to
                            // fields and the adapter change are posted to the UI thread.
                            final ArrayList<JSONObject> list = BasicJSONListAdapter.GetArrayList(result.getJSONArray("data"));

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    grades = list;
                                    gradesListView.setAdapter(new CourseGradesAdapter(context, -1, grades));
                                    // On success the guard is cleared inside the posted runnable,
                                    // after the new adapter is in place.
                                    request = null;
                                }
                            });
                        }
                        else {
                            request = null;
                            Helpers.StandardErrorMessage(context, "Grades Error", "The server could not provide a list of grades. Please try again.");
                        }
                    } catch (JSONException c) {
                        request = null;
                        Log.w("JSON", c.getLocalizedMessage());
                        Helpers.StandardErrorMessage(context, "Grades Error", "There was an error retrieving the list of grades. Please try again.");
                    }
                    // Posted after every outcome of onSuccess, error branches included, so the
                    // spinner never stays up after a response.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showProgress(false);
                        }
                    });
                }

                @Override
                public void onFailure(String type, String error) {
                    // A transport failure also frees the guard, so the next Reload can try again.
                    request = null;
                    Helpers.StandardErrorMessage(context, "Grades Error", "There was a connection error while retrieving the list of grades. Please try again.");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                        }
                    });
                }
            });
        }
        else {
            Log.w("CTX", "No context!");
        }
    }

    private class CourseGradesAdapter extends BasicJSONListAdapter {

        public CourseGradesAdapter(@NonNull Context context, int resource, ArrayList<JSONObject> list) {
            super(context, resource, list);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as it is, and each of its four text views is overwritten
            // below.
            View rowView = convertView;
            if (rowView == null) {
                rowView = LayoutInflater.from(context).inflate(R.layout.grades_row, parent, false);
            }

            JSONObject content = jsonObjects.get(position);

            // A null letter shows as "NG", as in GradeListFragment.
            ((TextView)rowView.findViewById(R.id.class_name)).setText(content.optString("class"));
            ((TextView)rowView.findViewById(R.id.teacher)).setText(content.optString("staff_name"));
            ((TextView)rowView.findViewById(R.id.grading_period)).setText(content.optString("gradingPeriodDesc"));
            ((TextView)rowView.findViewById(R.id.letter)).setText(content.isNull("letter")?"NG":content.optString("letter"));

            return rowView;
        }
    }
}
