/*
 * Shows one student's attendance for the current attendance period: four counters of absences and
 * tardies, and a list of day records with a button for each period of the day. Reload starts a
 * chain of two requests: GetAttPeriods looks for a period with termlength_id 3 whose start and end
 * dates surround the present moment, then GetAttendanceList fetches that period's records, or the
 * path without a period when none matched. The one request field is a guard that both steps share.
 * It is non-null while either request is pending and is cleared on each success or failure path.
 * Work from network callbacks that touches views is posted through runOnUiThread; studentID,
 * showProgress and showNoContent are inherited.
 */
package com.bridenia.goedustar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceFragment extends NavFragment {

    public AttendanceFragment() {
    }

    /**
     * Parses the server's timestamps, which carry date and time with a 24-hour clock;
     * displayDateFormat renders them as abbreviated month, day and year. Locale.ENGLISH keeps
     * month names English whatever the device locale.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    DateFormat displayDateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);

    /**
     * Null until onCreateView runs, and Reload dereferences it, so Reload must only be called
     * after the view exists.
     */
    private ListView attendListView = null;

    /**
     * Non-null while a periods or attendance request is pending; both Get methods return at once
     * while it is set.
     */
    private JSRQ request;
    /**
     * Day records in the order the adapter shows them, reversed from the server's order.
     */
    private ArrayList<JSONObject> attendances;
    private AttendanceAdapter attendanceAdapter;
    private TextView absentTotalView;
    private TextView absentYTDView;
    private TextView tardyTotalView;
    private TextView tardyYTDView;

    /**
     * The period object matched by GetAttPeriods.
     */
    private JSONObject currentPeriodInfo;


    /**
     * Zero means no current period was found, and GetAttendanceList then leaves the period segment
     * out of its path.
     */
    private long periodID = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_attendance, container, false);

        attendListView = view.findViewById(R.id.attendance_list);
        absentTotalView = view.findViewById(R.id.absent_total_num);
        absentYTDView = view.findViewById(R.id.absent_ytd_num);
        tardyTotalView = view.findViewById(R.id.tardy_total_num);
        tardyYTDView = view.findViewById(R.id.tardy_ytd_num);

        return view;
    }

    @Override
    public void Reload() {
        super.Reload();

        // Clears the previous rows so they don't stay on screen while the new data loads.
        attendListView.setAdapter(null);
        // A load still pending is for the student shown before, so it gives way to this one.
        if (request != null) request.kill();
        // Must be null before GetAttPeriods runs, since that method does nothing while a request
        // is held.
        request = null;
        GetAttPeriods();
    }

    private void GetAttendanceList() {
        if ( request!=null ) {
            return;
        }

        final Activity activity = getActivity();
        final Context context = getContext();

        if ( activity!=null && context!=null ) {
            showProgress(true);
            
            // With studentID 42 and periodID 7 the path is "attendances/42/7/"; with periodID 0 it
            // is "attendances/42/".
            String periodIDStr = periodID!=0?(periodID+"/"):"";
            request = new JSRQ(context, "attendances/"+studentID+"/"+periodIDStr, new HashMap<String, Object>(), "GET");

            request.doRequest(new JSRQ.OnFinishListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if ( result.getBoolean("status") ) {

                            // Get the attendance stuff
                            JSONObject data = result.getJSONObject("data");

                            // The "attnd" array becomes the list the adapter binds. A missing key
                            // throws and ends in the catch below, which shows the empty state.
                            attendances = BasicJSONListAdapter.GetArrayList(data.getJSONArray("attnd") );

                            // Reversed so the server's last entry is shown at the top.
                            Collections.reverse(attendances);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Get these values for totals
                                        JSONObject mp = data.getJSONObject("mp");
                                        JSONObject ytd = data.getJSONObject("ytd");

                                        // Each total adds excused and unexcused counts, so
                                        // unexcusedTdy 2 and excusedTdy 1 show as 3.
                                        int ytdTardyTotal = ytd.getInt("unexcusedTdy") + ytd.getInt("excusedTdy");
                                        int tardyTotal = mp.getInt("unexcusedTdy") + mp.getInt("excusedTdy");

                                        int ytdAbsenceTotal = ytd.getInt("unexcusedAbs") + ytd.getInt("excusedAbs");
                                        int absenceTotal = mp.getInt("unexcusedAbs") + mp.getInt("excusedAbs");

                                        // Set the text of the total values
                                        absentTotalView.setText( absenceTotal+"" );
                                        absentYTDView.setText( ytdAbsenceTotal+"" );

                                        tardyTotalView.setText( tardyTotal+"" );
                                        tardyYTDView.setText( ytdTardyTotal+"" );

                                        // Set styles
                                        // The captured context, since the fragment may be detached by now.
                                        int red = context.getResources().getColor(R.color.colorRed);
                                        int blue = context.getResources().getColor(R.color.colorPrimary);
                                        // A counter turns red only when its unexcused part is
                                        // above zero. For example, unexcusedAbs 0 with excusedAbs
                                        // 4 shows 4 on the primary colour.
                                        absentTotalView.setBackgroundColor(mp.getInt("unexcusedAbs")>0?red:blue);
                                        absentYTDView.setBackgroundColor(ytd.getInt("unexcusedAbs")>0?red:blue);
                                        tardyTotalView.setBackgroundColor(mp.getInt("unexcusedTdy")>0?red:blue);
                                        tardyYTDView.setBackgroundColor(ytd.getInt("unexcusedTdy")>0?red:blue);

                                    } catch (JSONException c) {
                                        // A bad totals block is only logged, and the list below is
                                        // still built.
                                        Log.w("JSON", c.getLocalizedMessage());
                                    }

                                    attendanceAdapter = new AttendanceAdapter(context, -1, attendances);
                                    attendListView.setAdapter(attendanceAdapter);

                                    // The guard is cleared only after the adapter is set. A
                                    // Reload arriving earlier cancels this request instead.
                                    request = null;
                                    // The empty-state view appears when the period has no day
                                    // records.
                                    showNoContent(attendances.size() <= 0);
                                }
                            });
                        }
                        else {
                            // A false status clears the guard and shows the empty state without an
                            // error message.
                            request = null;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showNoContent(true);
                                }
                            });
                        }
                    } catch (JSONException c) {
                        // The guard is cleared before the message so a later Reload can start
                        // again.
                        request = null;
                        Log.w("JSON", c.getLocalizedMessage());
                        Helpers.StandardErrorMessage(context, "Attendance Error", "There was an error retrieving the attendance data. Please try again.");

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNoContent(true);
                            }
                        });
                    }
                    // Runs after every onSuccess path, including the one that posted the list, so
                    // the spinner always ends here.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showProgress(false);
                        }
                    });
                }

                @Override
                public void onFailure(String type, String error) {
                    // Cleared so the next Reload is not blocked by the failed request.
                    request = null;
                    Helpers.StandardErrorMessage(context, "Attendance Error", "There was a connection error while retrieving attendance data. Please try again.");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                        }
                    });

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoContent(true);
                        }
                    });
                }
            });
        }
        else {
            // Without an activity or context no request is made, and the guard stays null.
            Log.w("CTX", "No context!");
        }
    }

    /**
     * This is the first of two chained requests: it finds the current period, then asks
     * GetAttendanceList for that period's attendance. Both share the single request guard.
     */
    private void GetAttPeriods() {
        if ( request!=null ) {
            return;
        }

        // Shown here and hidden either in the callbacks below or by GetAttendanceList once the
        // second request finishes.
        showProgress(true);

        final Activity activity = getActivity();
        final Context context = getContext();

        // Reset on every run, so if no period matches, the list request falls back to the path
        // without a period.
        periodID = 0;

        request = new JSRQ(context, "students/attendance_periods/"+studentID+"/", new HashMap<String, Object>(), "GET");

        request.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if ( result.getBoolean("status") ) {

                        JSONArray periods = result.getJSONArray("data");

                        for ( int i=0;i<periods.length();i++ ) {
                            JSONObject period = periods.getJSONObject(i);

                            // Only entries with termlength_id equal to 3 are candidates; all
                            // others are skipped.
                            if ( period.getInt("termlength_id")==3 ) {
                                // Check if it's current
                                try {
                                    Date startDate = dateFormat.parse(period.getString("startdate"));
                                    Date endDate = dateFormat.parse(period.getString("enddate"));

                                    Date now = new Date();
                                    // Both comparisons are strict, so a period starting or ending
                                    // at exactly this instant is not chosen. The break keeps the
                                    // first match.
                                    if (startDate.before(now) && endDate.after(now)) {
                                        currentPeriodInfo = period;
                                        periodID = period.getLong("attendprd_id");
                                        break;
                                    }

                                } catch (JSONException e) {
                                    // A malformed entry is logged and skipped, and the loop goes
                                    // on to the next period.
                                    Log.w("JSON", e.getLocalizedMessage());
                                } catch (java.text.ParseException e) {
                                    Log.w("DATE", e.getLocalizedMessage());
                                }
                            }
                        }
                        // The guard must be cleared before GetAttendanceList runs, because that method
                        // returns immediately while request is non-null.
                        request = null;
                        // Posted to the UI thread because GetAttendanceList shows progress and
                        // later touches views.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GetAttendanceList();
                            }
                        });
                    }
                    else {
                        // No attendance request follows when the periods call reports failure.
                        request = null;
                        Helpers.StandardErrorMessage(context, "Attendance Error", "There server could not provide a list of attendance periods. Please try again.");
                    }
                } catch (JSONException c) {
                    request = null;
                    Log.w("JSON", c.getLocalizedMessage());
                    Helpers.StandardErrorMessage(context, "Attendance Error", "There was an error retrieving the list of attendance periods. Please try again.");
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Kept while the attendance request that GetAttendanceList started still loads.
                        if (request == null) showProgress(false);
                    }
                });
            }

            @Override
            public void onFailure(String type, String error) {
                // A connection failure ends the chain; only the periods step ran.
                request = null;
                Helpers.StandardErrorMessage(context, "Attendance Error", "There was a connection error while retrieving the list of attendance periods. Please try again.");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }
        });
    }

    /**
     * Declaration order is a severity rank, N < T < H < A, which getView compares by ordinal to
     * keep the most severe mark of a day.
     */
    public enum Status {
        N, // none
        T, // tardy
        H, // half day
        A; // absent

        /**
         * Maps the server's one-letter code to a constant, for example "T" to T. An empty or
         * unrecognised code such as "X" gives N instead of throwing.
         */
        public static Status GetStatus(String status) {
            if ( status.equals("") ) {
                return N;
            }
            else {
                try {
                    return Status.valueOf(status);
                }
                catch ( IllegalArgumentException c ) {
                    return N;
                }
            }
        }

        @Override
        public String toString() {
            switch ( this ) {
                case A:
                    return "Absent";
                case H:
                    return "Half Day";
                case T:
                    return "Tardy";
                case N:
                    return "None";
            }
            // Needed because the compiler does not treat a switch over an enum as covering every
            // case.
            return "";
        }
    }

    /**
     * Binds one day record per row: the formatted date, a button for each period, and a summary of
     * tardies, absences and excuses.
     */
    private class AttendanceAdapter extends BasicJSONListAdapter {

        public AttendanceAdapter(@NonNull Context context, int resource, ArrayList<JSONObject> list) {
            super(context, resource, list);
        }

        @Override
        @SuppressLint("DefaultLocale")
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // context and jsonObjects are fields of BasicJSONListAdapter.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView;
            // A recycled row still holds the last day's texts and buttons, which is why each of
            // them is reset below.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.attendance_row, parent, false);
            }
            else  {
                rowView = convertView;
            }

            JSONObject content = jsonObjects.get(position);

            TextView dateText = rowView.findViewById(R.id.date);
            TextView absentText = rowView.findViewById(R.id.absent);
            TextView excusedText = rowView.findViewById(R.id.excused);
            LinearLayout buttonLayout = rowView.findViewById(R.id.button_layout);

            // Initial Data
            String dateString = "No Date";
            JSONObject prdinfo = null;

            try {
                // Read before the date, so a date that fails to parse still leaves the period data
                // for the loop below.
                prdinfo = content.getJSONObject("prdinfo");

                Date date = dateFormat.parse(content.getString("caldate"));
                if ( date!=null ) {
                    dateString = displayDateFormat.format(date);
                }

            } catch (JSONException e) {
                Log.w("JSON", "Error getting data from student info.");
            }
            catch (ParseException d) {
                Log.w("DATE", "Couldn't parse date : "+d.getLocalizedMessage());
            }

            dateText.setText(dateString);
            absentText.setText("Unknown");
            excusedText.setText("");

            // Needed for recycled rows, which would otherwise keep the previous day's buttons.
            buttonLayout.removeAllViews();

            int absence = 0;
            int tardy = 0;
            int excused_am = 0;
            int unexcused_am = 0;
            Status status = Status.N;
            if ( prdinfo!=null ) {
                try {
                    // Each key is one period column of the day, and each one gets a button whether
                    // or not it has a mark.
                    for (Iterator<String> iter = prdinfo.keys(); iter.hasNext(); ) {

                        // Count up the # of absences...
                        String column = iter.next();
                        JSONObject jo = prdinfo.getJSONObject(column);

                        // Add button
                        String columnStr = column.replace("[]", "");

                        Button button = (Button)inflater.inflate(R.layout.attendance_butt, buttonLayout, false);
                        button.setText(columnStr);
                        buttonLayout.addView(button);

                        Status entryStatus = Status.GetStatus(jo.getString("status"));

                        // Keeps the highest-ranked status of the day; entries T, A, N leave status
                        // at A.
                        if ( entryStatus.ordinal()>status.ordinal() ) {
                            try {
                                jo.getInt("excused");
                                status = entryStatus;

                            } catch (JSONException e) {
                                // No excused information: keep the status but stop counting
                                status = entryStatus;
                                // Leaves the loop for the outer catch. The counts gathered so far
                                // are still shown in the summary.
                                throw e;
                            }
                        }

                        // Only marked periods are counted, coloured and made clickable. H adds to
                        // neither tardy nor absence but does count as excused or unexcused.
                        if ( entryStatus!= Status.N ) {
                            tardy += entryStatus==Status.T?1:0;
                            absence += entryStatus==Status.A?1:0;

                            unexcused_am += jo.getInt("excused")==0?1:0;
                            excused_am += jo.getInt("excused")>0?1:0;

                            // Excused marks use the normal button colour and unexcused ones red.
                            button.setBackgroundColor(getResources().getColor(jo.getInt("excused")>0?R.color.buttonColor:R.color.colorRed));
                            button.setTextColor(Color.WHITE);

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    try {
                                        // Skipped while the fragment is not attached to a fragment
                                        // manager.
                                        if ( getFragmentManager()!=null ) {

                                            String exc = jo.getInt("excused")>0?"Excused":"Unexcused";

                                            DialogFragment modal = ModalAttendanceFragment.newInstance(jo.getInt("time"), jo.getString("description"), exc, Status.GetStatus(jo.getString("status")).toString() );
                                            modal.setShowsDialog(true);
                                            modal.show(getFragmentManager(), "dialog");
                                        }
                                    } catch (JSONException e) {
                                        Log.w("JSON", e.getLocalizedMessage());
                                    }
                                }
                            });

                        }
                    }

                } catch (JSONException e) {
                    Log.w("JSON", "Error getting data from student info.");
                }
            }


            // With tardy 1, absence 2, excused 1 and unexcused 2 the texts are "1 Tardy, 2 Absent"
            // and "1 Excused, 2 Unexcused". A day with only H marks leaves the first text empty.
            if ( status!=Status.N ) {
                String abs = absence>0?(absence+" Absent"):"";
                String tar = tardy>0?(tardy+" Tardy"):"";
                String exc = excused_am>0?(excused_am+" Excused"):"";
                String un = unexcused_am>0?(unexcused_am+" Unexcused"):"";

                String absentTxt = tar+((tardy>0&&absence>0)?", ":"")+abs;
                String excusedTxt = exc+((excused_am>0&&unexcused_am>0)?", ":"")+un;

                absentText.setText(absentTxt);
                excusedText.setText(excusedTxt);
            }

            return  rowView;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
