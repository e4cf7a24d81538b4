/*
 * Loads one student's personal record with a GET to students/personal/<studentID>/ and fills the
 * page with contact, medical, school and birth details, plus one row per guardian. getJ holds the
 * single pending request: getInfo refuses to start while it is set, every result path clears it,
 * and Reload kills it first so a new student's data can load. Results are applied through
 * runOnUiThread, and the progress indicator is turned off after success, server error, bad JSON
 * and connection failure alike. Phone numbers become buttons that dial directly when CALL_PHONE is
 * granted.
 */
package com.bridenia.goedustar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenia.goedustar.Communication.JSRQ;
import com.bridenia.goedustar.Helpers.Helpers;
import com.bridenia.goedustar.Helpers.NavFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends NavFragment {
    private JSRQ getJ = null;
    /**
     * Parses the server's timestamp, for example 2010-04-05 00:00:00. Locale.ENGLISH keeps parsing
     * independent of the device language.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Formats the parsed date for display, so that example becomes Apr 5, 2010.
     */
    DateFormat displayDateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);

    public PersonalFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_personal, container, false);
    }

    @Override
    public void Reload() {
        super.Reload();
        // A load still pending is for the student shown before, so it gives way to this one.
        if (getJ != null) getJ.kill();
        // Clearing the field lets getInfo's guard pass. Otherwise a killed request would block the
        // new load.
        getJ = null;
        getInfo();
    }

    /**
     * Returns defaultString when the key is absent or holds JSON null, since isNull is true for
     * both. Otherwise getString converts non-string values, so a number such as 5 comes back as
     * the text 5.
     */
    private String gtstring(JSONObject inJ, String key, String defaultString) {
        String ret = defaultString;

        if(inJ.isNull(key)) {
            return ret;
        }

        try {
            String nv = inJ.getString(key);

            if(nv != null) return nv;
        } catch (JSONException e) {
            Log.w("JSON", e.getLocalizedMessage());
        }

        return ret;
    }

    /**
     * Starts a direct call rather than the dialer, so it needs the CALL_PHONE permission. Without
     * it, or without a context, the tap does nothing and no permission is requested.
     */
    private void callPhone(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        Context ctx = getContext();
        intent.setData(Uri.parse("tel:" + phoneNumber));

        if (ctx != null) {
            if (ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ctx.startActivity(intent);
        }
    }

    private void setup(JSONObject data) {
        View view = getView();
        // The response can arrive after the view is destroyed, and then the data is dropped.
        if(view == null) return;

        LinearLayout guardianLayout = view.findViewById(R.id.guardian_layout);
        // Clears rows from an earlier load so a reload does not duplicate guardians.
        guardianLayout.removeAllViews();

        ((TextView)view.findViewById(R.id.phone)).setText("Phone: " + gtstring(data, "cellphone", "(No Phone)"));

        ((TextView)view.findViewById(R.id.race)).setText("Race:" + gtstring(data, "studrace_string", "Unknown"));

        ((TextView)view.findViewById(R.id.hospital)).setText( gtstring(data, "hospname", "") );
        ((TextView)view.findViewById(R.id.physician)).setText( gtstring(data, "physicianname", ""));

        String gender = "Unknown";
        String birthday = gtstring(data, "birthdate", "");

        try {
            // A missing gender_id leaves Unknown. The values 1 and 2 map to Male and Female, and
            // any other number maps to Other.
            int gender_id = data.getInt("gender_id");

            switch(gender_id) {
                case 1:
                    gender = "Male";
                    break;
                case 2:
                    gender = "Female";
                    break;
                default:
                    gender = "Other";
                    break;
            }
        } catch (JSONException e) {
            Log.w("JSON", e.getLocalizedMessage());
        }

        // Defaults to now, so a birthday that fails to parse, such as the empty default, gives an
        // age of 0 and leaves the raw text shown.
        Date date = new Date();
        try {
            date = dateFormat.parse(birthday);
            birthday = displayDateFormat.format(date);
        } catch (ParseException e) {
            Log.w("Date", e.getLocalizedMessage());
        }

        ((TextView)view.findViewById(R.id.gender)).setText(gender);
        ((TextView)view.findViewById(R.id.dob)).setText("Date of Birth:  " + birthday);

        Date nowdate = new Date();
        long diff = nowdate.getTime() - date.getTime();
        // Integer division truncates to whole 365-day years and ignores leap days. For example,
        // 3,652 days since birth gives 10.
        long age = (diff/1000/60/60/24/365);//years

        ((TextView)view.findViewById(R.id.age)).setText("Age:  " + age);

        ((TextView)view.findViewById(R.id.school_address)).setText( gtstring(data, "bldgaddress", "") );

        ((TextView)view.findViewById(R.id.school_name)).setText( gtstring(data, "bldgname", "") );

        // Declared final so the click listener can capture it.
        final String schoolPhone = gtstring(data, "bldgphone", "");
        // An empty number hides the button entirely instead of showing a blank one.
        if(schoolPhone.equals("")) {
            view.findViewById(R.id.school_phone).setVisibility(View.GONE);
        }
        else {
            ((Button)view.findViewById(R.id.school_phone)).setText(schoolPhone);
            view.findViewById(R.id.school_phone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPhone(schoolPhone);
                }
            });
        }

        final String physicianPhone = gtstring(data, "physicianphone", "");
        if(physicianPhone.equals("")) {
            view.findViewById(R.id.physican_phone).setVisibility(View.GONE);
        }
        else {
            ((Button)view.findViewById(R.id.physican_phone)).setText(physicianPhone);
            view.findViewById(R.id.physican_phone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPhone(physicianPhone);
                }
            });
        }

        //Guardians
        guardianLayout.removeAllViews();
        // Rows are inflated with attachToRoot false, so their layout params come from
        // guardianLayout while addView below places them.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        try {
            // A missing family array or a malformed entry stops the loop, and any rows already
            // added stay visible.
            JSONArray guardians = data.getJSONArray("family");

            for(int i=0; i < guardians.length(); i++) {
                JSONObject Current = guardians.getJSONObject(i);
                View current_view = inflater.inflate(R.layout.guardian_row, guardianLayout, false);

                //Fill in the data
                ((TextView)current_view.findViewById(R.id.name)).setText(
                        gtstring(Current, "firstname", "") + " " + gtstring(Current, "lastname", "")
                );
                ((TextView)current_view.findViewById(R.id.role)).setText( gtstring(Current, "RelationshipDesc", "") );
                ((TextView)current_view.findViewById(R.id.address)).setText(
                        gtstring(Current, "address1", "") + ", " + gtstring(Current, "address2", "")
                );

                // An empty guardian phone hides its whole layout row, not just the button.
                final String home_phone = gtstring(Current, "homephone", "");
                if(home_phone.equals("")) {
                    current_view.findViewById(R.id.home_phone_layout).setVisibility(View.GONE);
                }
                else {
                    ((Button)current_view.findViewById(R.id.home_phone)).setText(home_phone);
                    current_view.findViewById(R.id.home_phone).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callPhone(home_phone);
                        }
                    });
                }

                final String cell_phone = gtstring(Current, "cellphone", "");
                if(cell_phone.equals("")) {
                    current_view.findViewById(R.id.cell_phone_layout).setVisibility(View.GONE);
                }
                else {
                    ((Button)current_view.findViewById(R.id.cell_phone)).setText(cell_phone);
                    current_view.findViewById(R.id.cell_phone).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callPhone(cell_phone);
                        }
                    });
                }

                final String work_phone = gtstring(Current, "workphone", "");
                if(work_phone.equals("")) {
                    current_view.findViewById(R.id.work_phone_layout).setVisibility(View.GONE);
                }
                else {
                    ((Button)current_view.findViewById(R.id.work_phone)).setText(work_phone);
                    current_view.findViewById(R.id.work_phone).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callPhone(work_phone);
                        }
                    });
                }

                guardianLayout.addView(current_view);
            }
        } catch (JSONException e) {
            Log.w("JSON", e.getLocalizedMessage());
        }
    }

    private void getInfo() {
        // Only one request runs at a time. Reload cancels a pending one before calling this.
        if(getJ != null) return;
        // Shown before the request starts. Every callback path below posts showProgress(false).
        showProgress(true);
        // Captured now so the callbacks can use them later, since getActivity and getContext can
        // return null once the fragment is detached.
        final Activity act = getActivity();
        final Context ctx = getContext();

        // studentID comes from NavFragment and is set by the container before this runs. The empty
        // map means the request sends no parameters.
        getJ = new JSRQ(ctx, "students/personal/" + studentID + "/", new HashMap<String, Object>(), "GET");
        getJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(final JSONObject responseObject) {
                try {
                    // A false status means the server answered but refused. The first element of
                    // the data array holds the record.
                    if(responseObject.getBoolean("status")) {
                        final JSONObject obj = responseObject.getJSONArray("data").getJSONObject(0);

                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setup(obj);
                            }
                        });

                        // Cleared after setup is posted, so a new request may start while the old
                        // result is still waiting to be drawn.
                        getJ = null;
                    }
                    else {
                        getJ = null;
                        Helpers.StandardErrorMessage(ctx, "Error", "There was an error retrieving the personal information. Please try again.");
                    }
                } catch (JSONException e) {
                    getJ = null;
                    Log.w("JSON", e.getLocalizedMessage());
                    Helpers.StandardErrorMessage(ctx, "Error", "There was an error retrieving the personal information. Please try again.");
                }

                // Runs after the try block, so the indicator is hidden whether the record loaded
                // or an error message was shown.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }

            @Override
            public void onFailure(String message, String longDesc) {
                // Cleared on connection failure too, so a later Reload or getInfo can retry.
                getJ = null;
                Helpers.StandardErrorMessage(ctx, "Error", "There was a connection error while retrieving the personal information. Please try again.");
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }
        });
    }

}
