/*
 * ArrayAdapter over StudentInfo items that fills each row's name, roll and mobile number TextViews
 * from the layout passed to its constructor.
 */
package com.talrotor.parentsteachersassociation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each student's name, roll number and mobile number in the row layout it is given.
 */
public class StudentListAdapter extends ArrayAdapter<StudentInfo> {
    /**
     * Kept here because ArrayAdapter's own copy of the layout id is private.
     */
    int resource;

    public StudentListAdapter(Context context, int resource, ArrayList<StudentInfo> students) {
        super(context, resource, students);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates only when no row is offered for reuse. Passing false lets the list attach the
        // row itself.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // A field that was never set is null, and TextView shows null as empty text.
        StudentInfo studentInfo = getItem(position);
        ((TextView) v.findViewById(R.id.name)).setText(studentInfo.getSname());
        ((TextView) v.findViewById(R.id.roll)).setText(studentInfo.getsRoll());
        ((TextView) v.findViewById(R.id.mobile)).setText(studentInfo.getSmobileno());
        return v;
    }
}
