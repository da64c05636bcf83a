/*
 * Base record for one settings row: display name, data-model value id, enabled flag and cached
 * name and value views.
 */
package com.jalleza.ssdptestr;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

// just holds data for this child
class SettingsChild {
    String name = null;
    TextView nameView = null;
    View valueView = null;
    int valueId = 0;
    boolean enabled = true;

    SettingsChild(String cname, int cvId) {
        name = cname;
        valueId = cvId;
    }

    /**
     * The typeface follows the flag only once nameView exists.
     */
    void setEnabled(boolean enable) {
        enabled = enable;
        if (nameView != null) {
            nameView.setTypeface(null, enable ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
