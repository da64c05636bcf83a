package com.jalleza.ssdptestr;

/**
 * What the value editor needs to know about each setting: its prompt, the text above the stored
 * values, whether it takes a URI, and for integer settings the allowed range. Fixed capacity, like
 * SettingsGroup.
 */
class ValueTypeCache {

    static class ValueType {
        int id = 0;
        String prompt = null;
        String chooseText = null;
        boolean uri = false;        // the field gets the URI keyboard
        boolean integer = false;
        int min = 0;
        int max = 0;

        /**
         * Any text is valid for a string setting; an integer setting needs a number within
         * min..max.
         */
        boolean isValid(String text) {
            if (!integer) return true;
            try {
                int value = Integer.parseInt(text);
                return value >= min && value <= max;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }

    private ValueType[] valueTypes = null;
    private int numValueTypes = 0;

    ValueTypeCache(int capacity) {
        valueTypes = new ValueType[capacity];
    }

    private ValueType addValueType(int id, String prompt, String chooseText, boolean uri) {
        if (numValueTypes >= valueTypes.length) {
            throw new IndexOutOfBoundsException("valueTypes array not large enough.");
        }
        ValueType type = new ValueType();
        type.id = id;
        type.prompt = prompt;
        type.chooseText = chooseText;
        type.uri = uri;
        valueTypes[numValueTypes++] = type;
        return type;
    }

    void addStringValueType(int id, String prompt, String chooseText, boolean uri) {
        addValueType(id, prompt, chooseText, uri);
    }

    void addIntegerValueType(int id, String prompt, String chooseText, boolean uri, int min, int max) {
        ValueType type = addValueType(id, prompt, chooseText, uri);
        type.integer = true;
        type.min = min;
        type.max = max;
    }

    /**
     * Null when no value type has that id.
     */
    ValueType getValueType(int id) {
        for (int i = 0; i < numValueTypes; i++) {
            if (valueTypes[i].id == id) return valueTypes[i];
        }
        return null;
    }
}
