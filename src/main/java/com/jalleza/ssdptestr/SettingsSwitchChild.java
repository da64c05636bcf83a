/*
 * Switch row holding its on/off state plus two fixed-capacity lists: rows whose enabled flag
 * follows the switch, and radio siblings it turns off when it turns on.
 */
package com.jalleza.ssdptestr;

// for switches (on / off)
class SettingsSwitchChild extends SettingsChild {
    boolean state = false;
    // these are children that are enabled / disabled with switch on / off
    SettingsChild[] enableSiblings = null;
    int numEnableSiblings = 0;
    int maxNumEnableSiblings = 0;
    // these are children for radio buttons (only one can be on)
    SettingsChild[] radioSiblings = null;
    int numRadioSiblings = 0;
    int maxNumRadioSiblings = 0;

    SettingsSwitchChild(String cname, int valId, boolean state,
                        int maxNumEnable, int maxNumRadio) {
        super(cname, valId);
        this.state = state;
        if (maxNumEnable > 0) {
            enableSiblings = new SettingsChild[maxNumEnable];
            maxNumEnableSiblings = maxNumEnable;
        }
        if (maxNumRadio > 0) {
            radioSiblings = new SettingsChild[maxNumRadio];
            maxNumRadioSiblings = maxNumRadio;
        }
    }

    /**
     * Sets the field directly rather than through setEnabled, so the typeface catches up only when
     * the adapter builds the sibling's view; a capacity of zero throws on the first call.
     */
    void addEnableSibling(SettingsChild enableSibling) {
        if (numEnableSiblings >= maxNumEnableSiblings) {
            throw new IndexOutOfBoundsException("enableSiblings array not large enough.");
        }
        enableSiblings[numEnableSiblings++] = enableSibling;
        enableSibling.enabled = state;
    }

    /**
     * A capacity of zero throws on the first call.
     */
    void addRadioSibling(SettingsChild radioSibling) {
        if (numRadioSiblings >= maxNumRadioSiblings) {
            throw new IndexOutOfBoundsException("radioSiblings array not large enough.");
        }
        radioSiblings[numRadioSiblings++] = radioSibling;
    }
}
