/*
 * Lists one student's assignments for one course in one grading period. The caller sets the public
 * periodID, periodInfo and courseID fields; periodInfo is read when the view is built. Reload
 * requests the assignments and binds them to GradesAdapter, which colours each row's grade button
 * from red to green by the share of points earned. The request field blocks a second load while
 * one is pending and is cleared on each outcome.
 */
package com.bridenia.goedustar;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.goedustar.Communication.JSRQ;
import com.bridenia.goedustar.Helpers.BasicJSONListAdapter;
import com.bridenia.goedustar.Helpers.Helpers;
import com.bridenia.goedustar.Helpers.NavFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GradeListFragment extends NavFragment {

    public GradeListFragment() {

    }

    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    DateFormat displayDateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);

    /**
     * Set by the creator of the fragment. Both IDs go into the request path, and periodInfo
     * supplies the title in onCreateView.
     */
    public long periodID = 0;
    public JSONObject periodInfo = null;
    public long courseID = 0;

    private JSRQ request = null;
    private ArrayList<JSONObject> assignments = null;
    private GradesAdapter assignmentAdapter = null;

    // List view
    private ListView assignmentsListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_grade_list, container, false);

        try {
            if ( periodInfo!=null ) {
                TextView title = view.findViewById(R.id.title);
                title.setText( periodInfo.getString("gradingPeriodDesc") );
            }
        } catch (JSONException e) {
            Log.w("JSON", e.getLocalizedMessage());
        }

        // Set up go back button
        Button backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen through the inherited parent stack.
                getParentStack().defaultPopFragment();
            }
        });
        assignmentsListView = view.findViewById(R.id.grade_list);

        return view;
    }

    @Override
    public void Reload() {
        super.Reload();

        // Unlike attendance, a pending request is not cancelled, so GetGradesList returns without
        // a new request while one is in flight.
        assignmentsListView.setAdapter(null);
        GetGradesList();
    }

    private void GetGradesList() {
        if ( request!=null ) {
            return;
        }

        final Activity activity = getActivity();
        final Context context = getContext();

        if ( activity!=null && context!=null ) {
            showProgress(true);

            // With studentID 42, periodID 7 and courseID 15 the path is "assignments/42/7/15",
            // with no trailing slash.
            request = new JSRQ(context, "assignments/"+studentID+"/"+periodID+"/"+courseID, new HashMap<String, Object>(), "GET");

            request.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if ( result.getBoolean("status") ) {
                            assignments = BasicJSONListAdapter.GetArrayList(result.getJSONArray("data"));
                            // Reversed so the server's last assignment is shown first.
                            Collections.reverse(assignments);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    assignmentAdapter = new GradesAdapter(context, -1, assignments);
                                    assignmentsListView.setAdapter(assignmentAdapter);

                                    // Cleared only after the adapter is in place, so a Reload
                                    // before then does not start a second load.
                                    request = null;
                                }
                            });
                        }
                        else {
                            // A false status leaves the list empty and shows a message.
                            request = null;
                            Helpers.StandardErrorMessage(context, "Grades Error", "There server could not provide a list of assignments. Please try again.");
                        }
                    } catch (JSONException c) {
                        request = null;
                        Log.w("JSON", c.getLocalizedMessage());
                        Helpers.StandardErrorMessage(context, "Grades Error", "There was an error retrieving the list of assignments. Please try again.");
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showProgress(false);
                        }
                    });
                }

                @Override
                public void onFailure(String type, String error) {
                    // Cleared so a later Reload can retry after the connection error.
                    request = null;
                    Helpers.StandardErrorMessage(context, "Grades Error", "There was a connection error while retrieving the list of assignments. Please try again.");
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

    /**
     * Binds one assignment per row: category, course and teacher, points, due date and a coloured
     * letter grade.
     */
    private class GradesAdapter extends BasicJSONListAdapter {

        public GradesAdapter(@NonNull Context context, int resource, ArrayList<JSONObject> list) {
            super(context, resource, list);
        }

        @Override
        @SuppressLint("DefaultLocale")
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // context and jsonObjects come from BasicJSONListAdapter.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView;
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.grade_list_item, parent, false);
            }
            else  {
                rowView = convertView;
            }

            JSONObject content = jsonObjects.get(position);

            TextView title = rowView.findViewById(R.id.title);
            TextView course = rowView.findViewById(R.id.course);
            TextView points = rowView.findViewById(R.id.points);
            TextView duedateText = rowView.findViewById(R.id.duedate);
            Button gradeButton = rowView.findViewById(R.id.grade_button);

            // Initial Data
            String titles = "...";
            String coursesStr = "";
            String pointsStr = "No Points";
            String duedate = "No Due Date";
            String lett = "NG";

            Double maxPoints = 0.0;
            Double pointsEarned = 0.0;

            try {
                // Read first, so a missing due date or field below keeps this row's own letter.
                lett = content.isNull("letter")?"NG":content.getString("letter");

                // Null point values become 0.0, and zero maxPoints later selects plain red.
                maxPoints = content.isNull("maxptsposs") ? 0.0 : content.getDouble("maxptsposs");
                pointsEarned = content.isNull("ptsearned") ? 0.0 : content.getDouble("ptsearned");

                titles = content.getString("category");
                // The class and staff name are joined with no separator.
                coursesStr = content.getString("class") + content.getString("staff_name");

                String displayptsSrc = content.getString("ptsdisplayed");
                // A literal "null" string shows as N/A. With ptsdisplayed "18" and maxptsposs 20
                // the text is "Points: 18 of 20.00".
                pointsStr = "Points: "+(displayptsSrc==null||displayptsSrc.equals("null")?"N/A":displayptsSrc)+" of "+String.format("%.2f", maxPoints);

                // Parse dates
                Date date = dateFormat.parse(content.getString("datedue"));
                if (date != null) {
                    duedate = "Due: " + displayDateFormat.format(date);
                }
            } catch (JSONException e) {
                Log.w("JSON", "Error getting data from student info.");
            }
            catch (ParseException d) {
                Log.w("DATE", "Couldn't parse date : "+d.getLocalizedMessage());
            }

            title.setText(titles);
            course.setText(coursesStr);
            points.setText(pointsStr);
            duedateText.setText(duedate);
            gradeButton.setText(lett);

            // Earned points are capped at the maximum, so 18 of 20 gives 0.9 and 25 of 20 gives
            // 1.0. Zero maxPoints gives NaN here, but red is picked below in that case.
            double value = ((pointsEarned>maxPoints?maxPoints:pointsEarned)/maxPoints);

            ArgbEvaluator argbEvaluator = new ArgbEvaluator();
            // Plain RGB values with a zero alpha byte.
            int red = 0xe55841;
            int green = 0x65cf7b;

            // Interpolates from red at 0 to green at 1, so 0.9 is mostly green.
            int newColor = maxPoints==0.0?red:(Integer) argbEvaluator.evaluate((float) value, red, green);
            // The constants carry no alpha, so the result is made fully opaque.
            newColor = ColorUtils.setAlphaComponent(newColor, 255);

            gradeButton.setBackgroundColor(newColor);
            return rowView;
        }

        @Override
        public long getItemId(int position) {

            try {
                JSONObject jo = getItem(position);
                if ( jo!=null ) {
                    return jo.getLong("gbassignment_id");
                }

            } catch (JSONException e) {
                Log.w("JSON", "Error getting data from card info.");
            }

            return -1;
        }
    }
}
