/*
 * Fixed-capacity record for one settings group: its name, its cached header label and an array
 * whose first numChildren slots hold its rows.
 */
package com.jalleza.ssdptestr;

import android.widget.TextView;

// just holds data for each group
class SettingsGroup {
    String name = null;
    TextView nameView = null;
    SettingsChild[] children = null;
    int numChildren = 0;
    private int maxNumChildren = 0;

    SettingsGroup(String gname, int maxChildren) {
        name = gname;
        if (maxChildren > 0) {
            children = new SettingsChild[maxChildren];
            maxNumChildren = maxChildren;
        }
    }

    /**
     * Throws once maxChildren rows are stored; a group made with maxChildren of zero or less
     * throws on the first add.
     */
    void addChild(SettingsChild child) {
        if (numChildren >= maxNumChildren) {
            throw new IndexOutOfBoundsException("children array not large enough.");
        }
        children[numChildren++] = child;
    }
}
