/*
 * Text row with an editable flag and editor activity class; names gain a trailing colon, so "Max
 * age" becomes "Max age:".
 */
package com.jalleza.ssdptestr;

// for name / value pairs
class SettingsTextChild extends SettingsChild {
    boolean editable = true;
    Class<?> editorActivity = null;

    SettingsTextChild(String cname, int cvId, boolean canEdit, Class<?> editor) {
        super(cname, cvId);
        if (!cname.endsWith(":")) {
            name += ":";
        }
        editable = canEdit;
        editorActivity = editor;
    }
}
