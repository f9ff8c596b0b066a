/*
 * Feeds an ExpandableListView from a list of KConstants.Group: each group gives a header row with
 * its title, and each of its topics gives a child row with the topic's title. Counts and items are
 * read from the shared list on every call, so a change to it shows on the next redraw. Both row
 * kinds go through row(), which reuses a recycled view when one is given and otherwise inflates a
 * stock layout.
 */
package com.cyrilio.commonlibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/** The main list: a row for each group, and under it a row for each of its topics. */
public class CustomAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Kept by reference; the adapter only reads it and never adds or removes entries.
     */
    private final List<KConstants.Group> groups;

    public CustomAdapter(Context context, List<KConstants.Group> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).topics.size();
    }

    @Override
    public KConstants.Group getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public KConstants.Topic getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).topics.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they shift whenever the list changes; hasStableIds returns
        // false to match.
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
        return row(android.R.layout.simple_expandable_list_item_1, getGroup(groupPosition).title, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_list_item_1, getChild(groupPosition, childPosition).title, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Both stock layouts hold a TextView with id android.R.id.text1, which is why one helper fills
     * either kind. convertView is reused without checking its layout, because the list hands back
     * a view of the same kind, group or child, that it is asking for.
     */
    private View row(int layout, String title, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(title);
        return view;
    }
}
