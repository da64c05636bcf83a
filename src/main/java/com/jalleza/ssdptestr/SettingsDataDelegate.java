package com.jalleza.ssdptestr;

/**
 * Stores and returns setting values by integer id.
 */
interface SettingsDataDelegate {
    void setStringValue(int valId, String value);
    String getStringValue(int valId);
    void setValueId(int valId);         // set before launching the editor
    boolean getBooleanValue(int valId);
    void setBooleanValue(int valId, boolean value);   // from switch child
}
