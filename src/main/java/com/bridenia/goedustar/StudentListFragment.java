/*
 * Lists the students fetched from the server and opens the one that is tapped. onResume starts
 * getStudentList unless a request is already pending. The response's data array becomes
 * studentList and feeds StudentAdapter, which draws each student's name, school, grade and picture
 * and reports student_id as the item id. A tap passes the whole list, that id and the tapped
 * object to a new MainContainerFragment pushed on the activity's fragment stack, and studentListJ
 * marks a pending fetch until it is cleared on the UI thread when the fetch ends either way.
 */
package com.bridenia.goedustar;

import android.annotation.SuppressLint;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.goedustar.Communication.JSRQ;
import com.bridenia.goedustar.Helpers.BasicJSONListAdapter;
import com.bridenia.goedustar.Helpers.Helpers;
import com.bridenia.goedustar.Helpers.NavFragment;
import com.bridenia.goedustar.Helpers.RemoteImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentListFragment extends NavFragment {
    /**
     * Non-null only while a fetch is pending; onResume checks it so that resuming mid-fetch starts
     * no second request.
     */
    private JSRQ studentListJ;
    private StudentAdapter studentAdapter;
    private ListView studentListView;
    private ArrayList<JSONObject> studentList;

    public StudentListFragment() {
        this.studentListJ = null;
        this.studentAdapter = null;
        this.studentList = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_student_list, container, false);
        this.studentListView = view.findViewById(R.id.student_list);

        this.studentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Open the selected student's view.
                MainContainerFragment mainContainer = new MainContainerFragment();
                mainContainer.setStudentList(studentList);
                // The id comes from StudentAdapter.getItemId, so it is the row's student_id, or -1
                // when that field cannot be read.
                mainContainer.setStudentID(id);
                mainContainer.setStudentInfo(studentAdapter.getItem(position));
                ((MainActivity) getActivity()).getFragstack().pushFragment(mainContainer);
            }
        });

        ImageButton btn = view.findViewById(R.id.logoutButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).LogOut();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches on every resume once the previous fetch has finished, so the list is refreshed
        // each time the fragment comes back.
        if(null == this.studentListJ) {
            getStudentList();
        }
    }

    private void getStudentList() {
        showProgress(true);
        final HashMap<String, Object> map = new HashMap<>();
        final Activity act = getActivity();
        final Context ctx = getContext();
        // Requests students/ with an empty parameter map.
        this.studentListJ = new JSRQ(ctx, "students/", map, "GET");
        studentListJ.doRequest(new JSRQ.OnFinishListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if(jsonObject.getBoolean("status")) {
                        studentList = BasicJSONListAdapter.GetArrayList(jsonObject.getJSONArray("data"));
                        // The adapter is built here but attached to the ListView only inside
                        // runOnUiThread.
                        studentAdapter = new StudentAdapter(ctx, -1, studentList);

                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                studentListView.setAdapter(studentAdapter);
                            }
                        });
                    }
                    else {
                        // On a false status no adapter is set, so the list keeps whatever it
                        // already showed.
                        Helpers.StandardErrorMessage(ctx, "Student List Error", "There was an error compiling the student list. Please try again.");
                    }
                }
                catch (JSONException e) {
                    Log.w("JSON", e.getLocalizedMessage());
                    Helpers.StandardErrorMessage(ctx, "Student List Error", "There was an error retrieving your student list. Please try again.");
                }

                // Runs after both branches, so the progress always ends and the next onResume may
                // fetch again.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        studentListJ = null;
                    }
                });
            }

            @Override
            public void onFailure(String errorMsg, String jsonData) {
                Log.d("Fart", "This did not work");
                Helpers.StandardErrorMessage(ctx, "Student List Error", "There was a connection error while retrieving your student list. Please try again.");
                // Cleared like the success path, so the next onResume fetches again.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        studentListJ = null;
                    }
                });
            }
        });
    }

    private class StudentAdapter extends BasicJSONListAdapter {
        public StudentAdapter(@NonNull Context context, int resource, ArrayList<JSONObject> objects) {
            super(context, resource, objects);
        }

        @SuppressLint("DefaultLocale")
        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses convertView when the list supplies one and inflates the student row only when
            // it does not.
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(convertView == null) {
                convertView = inflater.inflate(R.layout.student, parent, false);
            }

            JSONObject studentInfo = this.jsonObjects.get(position);
            TextView nameLabel = convertView.findViewById(R.id.student_name);
            TextView schoolLabel = convertView.findViewById(R.id.student_school);
            TextView gradeLabel = convertView.findViewById(R.id.student_grade);
            RemoteImageView studentImage = convertView.findViewById(R.id.student_image);

            String studentName = "Student";
            String studentGrade = "Unknown Grade";
            String studentSchool = "Unknown School";
            String pictureLocation = null;

            // Each missing field keeps its own default. For example, without "bldgname" the
            // school shows "Unknown School" and the other fields are still read.
            try {
                studentGrade = studentInfo.optString("gradelevel", studentGrade);
                studentSchool = studentInfo.optString("bldgname", studentSchool);
                pictureLocation = studentInfo.optString("pic_path", pictureLocation);
                // getString throws when either name part is missing, so the name then stays
                // "Student"; the optString reads above it have already run.
                studentName = studentInfo.getString("firstname") + " " + studentInfo.getString("lastname");
            }
            catch (JSONException e) {
                Log.w("JSON", "Error getting data from student info.");
            }

            // An empty or absent path sets the placeholder, which also replaces a previous
            // student's image on a reused row.
            if(null != pictureLocation && pictureLocation.length() > 0) {
                studentImage.setImage(1, pictureLocation);
            }
            else {
                studentImage.setImageResource(R.mipmap.person_placeholder);
            }

            nameLabel.setText(studentName);
            schoolLabel.setText(studentSchool);
            gradeLabel.setText(studentGrade);

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Falls back to -1 when the item is null or has no readable student_id; the int field
            // is widened to long.
            long id = -1;

            try {
                JSONObject studentInfo = this.getItem(position);
                if(null != studentInfo) {
                    id = studentInfo.getInt("student_id");
                }
            }
            catch (JSONException e) {
                Log.w("JSON", "Error getting data from card info.");
            }

            return id;
        }
    }
}
