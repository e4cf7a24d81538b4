/*
 * Shows one attendance record as a frameless dialog over a dimmed background: status, excused
 * state, type and a minute count, with an unexcused record shown in red. newInstance packs the
 * values into the fragment arguments, and onCreate reads them back into the fields.
 */
package com.bridenia.goedustar;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class ModalAttendanceFragment extends DialogFragment {
    private String statusMessage = "Unknown";
    private String excused = "Excused";
    private String typeText = "Tardy";
    private int time = 0;

    /**
     * Passing the values as arguments rather than through setters lets them survive the system
     * recreating the fragment.
     */
    static ModalAttendanceFragment newInstance(int time, String status, String excused, String type) {
        ModalAttendanceFragment f = new ModalAttendanceFragment();

        // Supply the values as arguments
        Bundle args = new Bundle();
        args.putInt("time", time);
        args.putString("status", status);
        args.putString("excused", excused);
        args.putString("type", type);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the field defaults stay, such as Unknown status and zero minutes.
        if(args != null) {
            time = args.getInt("time");
            statusMessage = args.getString("status");
            typeText = args.getString("type");

            excused = args.getString("excused");
        }

        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_modal_attendance, container, false);

        // Dimming and cancel-on-outside-touch are applied only when the dialog has a window. A
        // dimAmount of 0.25 darkens the screen lightly, and FLAG_DIM_BEHIND is needed for
        // dimAmount to take effect.
        if(getDialog().getWindow() != null) {
            getDialog().setCanceledOnTouchOutside(true);

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.dimAmount = 0.25f;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        ((TextView)view.findViewById(R.id.status)).setText(statusMessage);
        ((TextView)view.findViewById(R.id.excused)).setText(excused);
        ((TextView)view.findViewById(R.id.type)).setText(typeText);
        ((TextView)view.findViewById(R.id.time)).setText(time + " minutes");

        // The match ignores case, so Unexcused or UNEXCUSED both turn the label red. Any other
        // value keeps the layout's color.
        if(excused.toLowerCase().equals("unexcused")) {
            ((TextView) view.findViewById(R.id.excused)).setTextColor(getResources().getColor(R.color.colorRed));
        }

        return view;
    }

}
