package com.jalleza.ssdptestr;

/**
 * Gives the value editor the setting it edits, its stored values and its value type.
 */
interface ValueDataDelegate {
    int getValueId();                   // the setting being edited
    String getStringValue(int valId);
    void setStringValue(int valId, String value);
    int getNumberOfValues(int valId);
    String getValueAtIndex(int valId, int valIdx);
    boolean deleteValueAtIndex(int valId, int valIdx);
    boolean valueAtIndexCanBeDeleted(int valIdx);
    ValueTypeCache getValueTypeCache();
}
