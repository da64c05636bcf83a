/*
 * Holds the app's settings as strings indexed by the E_DT_ constants. Each setting is loaded from
 * a KeyValueMgr store, which is given a default when nothing is stored, and saveValues writes back
 * only the entries marked changed. Booleans are stored as the strings YES and NO. A ValueTypeCache
 * describes the non-boolean settings, with prompt texts taken from string resources. The log-file
 * settings are pushed to the shared FileLogger after loading and after saving, and getInstance
 * needs AndroidUtils to already have its app name and activity.
 */
package com.jalleza.ssdptestr;

import android.app.Activity;
import android.content.res.Resources;

import java.util.UUID;

public class DataModelMgr
                implements SettingsDataDelegate, ValueDataDelegate, ExitAppDelegate {


    static final int E_DT_SERVICE_NAME = 1;
    static final int E_DT_SERVICE_TYPE = 2;
    static final int E_DT_SERVICE_DESC_URL = 3;
    static final int E_DT_MAX_WAIT_TIME = 4;
    static final int E_DT_MAX_AGE = 5;
    static final int E_DT_NUM_SEARCH_PKT = 6;
    static final int E_DT_REPLY_TO_MSEARCH = 7;
    static final int E_DT_SEND_ALIVE = 8;
    static final int E_DT_SEND_BYEBYE = 9;
    static final int E_DT_REPLY_FILTER = 10;
    static final int E_DT_FILTER_SRC_IP_ADDR = 11;
    static final int E_DT_MAX_LINES = 12;
    static final int E_DT_LOG_DATA = 13;
    static final int E_DT_DELETE_LOG_FILES = 14;
    static final int E_DT_LOG_FILE_KEEP_PERIOD = 15;

    /**
     * Sets the array size; index 0 holds no setting, so the valid indexes run from 1 to 15.
     */
    static final int E_DT_NR_OF_TYPES = 16;

    static final int E_MAX_NR_OF_SINGLE_KEY_VALUES = 10;

    private static DataModelMgr instance = null;

    private int singleKeyValueType = 0;


    /**
     * Holds a store key, a current value and a changed flag for each setting; all three arrays
     * share the E_DT_ index.
     */
    private String[] keys = new String[E_DT_NR_OF_TYPES];
    private String[] keyValues =  new String[E_DT_NR_OF_TYPES];
    private boolean[] keyValueChanged = new boolean[E_DT_NR_OF_TYPES];


    private String yes = "YES";
    private String no = "NO";


    private KeyValueMgr kvm = null;

    private ValueTypeCache valueTypeCache = null;

    /**
     * Values are loaded before the type cache exists; loadValueTypes then reads prompts from the
     * current activity's resources, so an activity must be set.
     */
    private DataModelMgr() {
        kvm = new KeyValueMgr(AndroidUtils.getInstance().getAppName(), E_MAX_NR_OF_SINGLE_KEY_VALUES);
        loadValues();
        // Gives 9 slots, matching the nine types added in loadValueTypes.
        valueTypeCache = new ValueTypeCache(E_DT_NR_OF_TYPES - 7); // index 0 and boolean values have no value type
        loadValueTypes();
    }


    public void setValueId(int valueId) {
        this.singleKeyValueType = valueId;
    }

    public int getValueId() {
       return singleKeyValueType;
    }

    public String getStringValue(int idx) {
        return keyValues[idx];
    }

    public void setStringValue(int idx, String s) {
        // A null value is ignored, and an equal string leaves the changed flag alone, so
        // saveValues skips that entry.
        if(s != null && (keyValues[idx] == null || keyValues[idx].compareTo(s) != 0)) {
            keyValues[idx] = s;
            keyValueChanged[idx] = true;
        }
    }

    public boolean getBooleanValue(int idx) {
        // Only the exact string YES reads as true; any other stored text reads as false.
        return keyValues[idx].compareTo(yes) == 0;
    }

    public void setBooleanValue(int idx, boolean b) {
        // Marks the entry changed every time, even when the value is the same.
        keyValues[idx] = b? yes : no;
        keyValueChanged[idx] = true;
    }


    synchronized int getMaxLines() {
        return Maths.s2i(getStringValue(DataModelMgr.E_DT_MAX_LINES), false);
    }

    public synchronized int getNumberOfValues(int idx) {
        // keys[idx] maps the setting to its store key, and valIdx selects among the values kvm
        // keeps for that key.
        return kvm.getNumberOfValues(keys[idx]);
    }

    public synchronized String getValueAtIndex(int idx, int valIdx){
        return kvm.getValueForKeyAtIndex(keys[idx], valIdx);
    }

    public synchronized boolean deleteValueAtIndex(int idx, int valIdx) {
        return kvm.delValueForKeyAtIndex(keys[idx], valIdx);
    }

    public boolean valueAtIndexCanBeDeleted(int idx) {
        // Reports every stored value of every setting as deletable.
        return true;
    }

    public ValueTypeCache getValueTypeCache() {
        return valueTypeCache;
    }



    private void loadValue(int e, String k, String defVal) {
        // A value already in the store wins over defVal.
        String value = kvm.getMostRecentValueForKey(k);
        keys[e] = k;
        keyValueChanged[e] = false;
        if(value == null) { // no value stored in kvm so use value passed in
            // as default value when menu entry was inserted
            keyValues[e] = defVal;
            // The default is written to the store at once with fav value 0, so later loads find it
            // there.
            kvm.setValueForKey(k, defVal, 0, false);
        }
        else
            keyValues[e] = value;
    }

    private void addValue(String k, String val, int favValue) {
        // Adds a preset choice only if that exact key and value pair is missing, so repeated loads
        // do not duplicate it.
        boolean valFound = kvm.valueExists(k, val);
        if(!valFound)
            kvm.setValueForKey(k, val, favValue, valFound);
    }

    private void updateFileLogger(boolean delLogFiles) {
        FileLogger logger = FileLogger.getInstance();
        // Locks the logger itself, the same monitor its synchronized methods use, so these changes
        // cannot interleave with logData or closeFile.
        synchronized(logger) {
            // The keep-period string must parse as a decimal integer, or parseInt throws.
            logger.setMaxDays(Integer.parseInt(keyValues[E_DT_LOG_FILE_KEEP_PERIOD]));
            // Deletion starts only when the caller asks for it and the delete-log-files setting is
            // YES.
            if (delLogFiles && getBooleanValue(E_DT_DELETE_LOG_FILES))
                logger.startRemovingLogFiles();
        }
    }

    private synchronized void loadValueTypes() {

        Activity activity = AndroidUtils.getInstance().getActivity();
        Resources res = activity.getResources();

        String chooseText = res.getString(R.string.choose_value);
        valueTypeCache.addStringValueType(E_DT_SERVICE_NAME,
                        res.getString(R.string.enter_svc_name), chooseText, false);
        valueTypeCache.addStringValueType(E_DT_SERVICE_TYPE,
                        res.getString(R.string.enter_svc_type), chooseText, false);
        valueTypeCache.addStringValueType(E_DT_SERVICE_DESC_URL,
                        res.getString(R.string.enter_svc_desc_url),chooseText, true);
        valueTypeCache.addIntegerValueType(E_DT_MAX_WAIT_TIME,
                        res.getString(R.string.enter_max_wait_time),chooseText, false, 0, 600);
        valueTypeCache.addIntegerValueType(E_DT_MAX_AGE,
                        res.getString(R.string.enter_max_age),chooseText, false, 0, TimeUtils.DAY_NR_OF_SEC);
        valueTypeCache.addIntegerValueType(E_DT_NUM_SEARCH_PKT,
                        res.getString(R.string.enter_nr_of_search_packets),chooseText, false, 0, 10);
        valueTypeCache.addStringValueType(E_DT_FILTER_SRC_IP_ADDR,
                        res.getString(R.string.enter_filter_ip_addr),chooseText, false);
        valueTypeCache.addIntegerValueType(E_DT_MAX_LINES,
                        res.getString(R.string.enter_max_lines),chooseText, false, 0, 1000);
        valueTypeCache.addIntegerValueType(E_DT_LOG_FILE_KEEP_PERIOD,
                res.getString(R.string.enter_log_file_keep_period),chooseText, false, 0, 365);

    }





    private synchronized void loadValues() {


        // The default service name is a fresh random UUID, but it is stored on the first run, so
        // it stays the same afterwards.
        loadValue(E_DT_SERVICE_NAME, "SVNM", UUID.randomUUID().toString());

        loadValue(E_DT_SERVICE_TYPE, "SVTY", "ssdp:all");
        // Adds preset choices under the service type key next to the loaded value.
        addValue("SVTY", "upnp:rootdevice", -1);
        addValue("SVTY", "urn:schemas-upnp-org:device:MediaRenderer:1", -2);
        addValue("SVTY", "urn:schemas-upnp-org:device:MediaServer:1", -3);

        loadValue(E_DT_SERVICE_DESC_URL, "SVDU", "http://192.168.1.1:2800/myservicedesc.xml");

        loadValue(E_DT_MAX_WAIT_TIME, "MXWT", "5");
        loadValue(E_DT_MAX_AGE, "MXAG", "10000");
        loadValue(E_DT_NUM_SEARCH_PKT, "NMSP", "3");
        loadValue(E_DT_REPLY_TO_MSEARCH, "RTMS", yes);
        loadValue(E_DT_SEND_ALIVE, "SDAL", yes);
        loadValue(E_DT_SEND_BYEBYE, "SDBY", yes);

        loadValue(E_DT_REPLY_FILTER, "RPFL", no);
        loadValue(E_DT_FILTER_SRC_IP_ADDR, "FSIA", "192.168.1.1");

        loadValue(E_DT_MAX_LINES, "MAXL", "1000");
        loadValue(E_DT_LOG_DATA, "LODA", yes);
        loadValue(E_DT_DELETE_LOG_FILES, "DELL", yes);
        loadValue(E_DT_LOG_FILE_KEEP_PERIOD, "LFKP", "7");


        // With false, loading sets the keep period but never starts deleting log files.
        updateFileLogger(false);
    }


    synchronized void saveValues() {
        // Starts at 1 because index 0 holds no setting.
        for(int i = 1; i < E_DT_NR_OF_TYPES; i++) {
            if(keyValueChanged[i]) {
                // Writes each changed value with fav value 1 and with whether the pair already
                // exists, then clears the changed flag.
                kvm.setValueForKey(keys[i], keyValues[i], 1, kvm.valueExists(keys[i], keyValues[i]));
                keyValueChanged[i] = false;
            }
        }
        // With true, saving is followed by deletion of old log files if that setting is YES.
        updateFileLogger(true);
    }


    protected static synchronized DataModelMgr getInstance() {
        if(instance == null)
            instance = new DataModelMgr();
        return instance;
    }


    /**
     * Stops the network and SSDP work before the settings are saved.
     */
    public synchronized void appCleanup() {
        NetworkMgr nwm = NetworkMgr.getInstance(null, false);
        nwm.unregister(AndroidUtils.getInstance().getActivity());
        SSDPMgr ssdpMgr = SSDPMgr.getInstance(null, null);
        ssdpMgr.listen(false);
        saveValues();
    }
}
