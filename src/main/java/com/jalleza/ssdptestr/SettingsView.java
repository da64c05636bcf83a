/*
 * Keeps an expandable settings list and remembers which group is open in the static
 * SettingsAdapter.lastExpandedGroup, so the screen can reopen it later. The group-click listener
 * updates that record before the list toggles the group. Opening a group records its position.
 * Collapsing the only open group resets the record to -1. onStart reads the record back and
 * expands that group.
 */
package com.jalleza.ssdptestr;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

public class SettingsView extends ExpandableListView {

    SettingsAdapter listAdapter = null;

    SettingsView(Activity act, int maxGroups) {
        super(act);

        this.setVerticalScrollBarEnabled(false);
        this.setScrollbarFadingEnabled(false);
        this.setChildDivider(getResources().getDrawable(R.color.transparent)); // Avoid line drawn

        listAdapter = new SettingsAdapter(act, maxGroups);
        this.setAdapter(listAdapter);

        setOnGroupClickListener(new OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                        // The listener runs before the list toggles the group, so
                                        // isGroupExpanded reports the state from before this
                                        // click; "not expanded" means the group is about to open.
                                        if (!isGroupExpanded(groupPosition)) {
                                            SettingsAdapter.lastExpandedGroup = groupPosition;
                                        } else {
                                            // Is there any other group expanded? This one still counts.
                                            final int nrGroups = listAdapter.getGroupCount();
                                            int nrExpandedGroups = 0;
                                            int groupN;
                                            for (groupN = 0; groupN < nrGroups; ++groupN) {
                                                if (isGroupExpanded(groupN)) ++nrExpandedGroups;
                                            }
                                            // The count includes the group being collapsed, so 1
                                            // means no other group stays open; with others open
                                            // the record is left unchanged.
                                            if (nrExpandedGroups == 1) SettingsAdapter.lastExpandedGroup = -1;
                                        }
                                        // Returning false lets the list carry out its default
                                        // expand or collapse after this bookkeeping.
                                        return false;
                                    }
                                }
        );
    }

    // Redisplay in expanded state after screen returns.
    protected void onStart() {
        int groupPosition;

        if (listAdapter != null) {
            groupPosition = SettingsAdapter.lastExpandedGroup;
            // A value of -1 means no group was left open, so nothing is expanded.
            if (groupPosition >= 0) expandGroup(groupPosition);
            listAdapter.notifyDataSetChanged();
        }

    }
}
