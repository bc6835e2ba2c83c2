/*
 * Expandable list adapter that shows one group per header string and, under it, the
 * HistoryChildObject entries that the map holds for that header. Group and child positions are
 * looked up through the header list and then the map, so the two collections must agree.
 */
package com.talrotor.parentsteachersassociation.QuestionHistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talrotor.parentsteachersassociation.R;

import java.util.HashMap;
import java.util.List;

/**
 * Shows one group per question header, with the question's entries as its children.
 */
public class HistoryAdapter extends BaseExpandableListAdapter {
    Context context;
    List<String> listDataHeader;
    /**
     * Keyed by header text: every header in listDataHeader needs a list here, or getChildrenCount
     * and getChild throw NullPointerException. Equal headers share one list.
     */
    HashMap<String, List<HistoryChildObject>> listDataChild;

    public HistoryAdapter(Context context, List<String> listDataHeader, HashMap<String, List<HistoryChildObject>> listDataChild) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. With hasStableIds false, the list does not rely on them across
        // data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflates a row only when none is offered for reuse, and always resets the header text.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.header)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        // Every child view fills all four fields, so a reused row never keeps text from an earlier
        // child.
        HistoryChildObject child = (HistoryChildObject) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.questionDate)).setText(child.questionDate);
        ((TextView) convertView.findViewById(R.id.questionClass)).setText(child.questionClass);
        ((TextView) convertView.findViewById(R.id.questionSection)).setText(child.questionSection);
        ((TextView) convertView.findViewById(R.id.question)).setText(child.question);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as not selectable, so the list treats their rows as disabled.
        return false;
    }
}
