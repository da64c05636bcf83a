/*
 * Builds the settings list screen: onCreate creates a SettingsView, points its adapter at the
 * DataModelMgr singleton, loads pixel dimensions from resources and adds five groups of text and
 * switch rows. onStart forwards to the view, and onStop saves all values through DataModelMgr
 * before the activity stops. Editable text rows open ValueScreen, and two switches each control
 * whether the row after them is enabled.
 */
package com.jalleza.ssdptestr;

import android.os.Bundle;

public class SettingsScreen extends Screen {
    private SettingsView settingsView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createScreen();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        settingsView.onStart();
    }

    @Override
    protected void onStop() {
        // Runs on every stop, including when another activity such as ValueScreen covers this one,
        // so values already written to the data model are saved then.
        DataModelMgr.getInstance().saveValues();
        super.onStop();
    }

    private void createScreen() {
        settingsView = new SettingsView(this, 5);
        // Assigned before any addSwitchChild call, because those read each switch's starting state
        // from the delegate.
        settingsView.listAdapter.dataDelegate = DataModelMgr.getInstance();
        // getDimension gives a float pixel size for text, getDimensionPixelSize an int for
        // margins; the adapter applies text sizes in pixel units and reads them only when rows are
        // first built, so these come before the rows.
        settingsView.listAdapter.setGroupTextDims(
                getResources().getDimension(R.dimen.ss_list_group_text_size),
                getResources().getDimensionPixelSize(R.dimen.ss_list_group_x_margin),
                getResources().getDimensionPixelSize(R.dimen.ss_list_group_y_margin));
        settingsView.listAdapter.setChildTextDims(
                getResources().getDimension(R.dimen.ss_list_child_text_size),
                getResources().getDimensionPixelSize(R.dimen.ss_list_child_x_margin),
                getResources().getDimensionPixelSize(R.dimen.ss_list_child_y_margin));
        settingsView.listAdapter.setCaretTextDims(
                getResources().getDimension(R.dimen.ss_list_caret_text_size),
                getResources().getDimensionPixelSize(R.dimen.ss_list_caret_x_margin));
        settingsView.listAdapter.setSwitchDims(
                getResources().getDimensionPixelSize(R.dimen.ss_list_child_swl_y_margin),
                getResources().getDimensionPixelSize(R.dimen.ss_list_child_sw_x_margin),
                getResources().getDimensionPixelSize(R.dimen.ss_list_child_sw_y_margin));

        // Build the settings now
        settingsView.listAdapter.addGroup(getResources().getString(R.string.packet_data), 5);
        // The DataModelMgr ids below each select one value in the data model; this group's capacity of 5
        // matches its five children.
        settingsView.listAdapter.addTextChild(getResources().getString(R.string.service_name),
                DataModelMgr.E_DT_SERVICE_NAME, true, ValueScreen.class);
        settingsView.listAdapter.addTextChild(getResources().getString(R.string.service_type),
                DataModelMgr.E_DT_SERVICE_TYPE, true, ValueScreen.class);
        settingsView.listAdapter.addTextChild(getResources().getString(R.string.service_desc_url),
                DataModelMgr.E_DT_SERVICE_DESC_URL, true, ValueScreen.class);
        settingsView.listAdapter.addTextChild(getResources().getString(R.string.max_wait_time),
                DataModelMgr.E_DT_MAX_WAIT_TIME, true, ValueScreen.class);
        settingsView.listAdapter.addTextChild(getResources().getString(R.string.max_age),
                DataModelMgr.E_DT_MAX_AGE, true, ValueScreen.class);

        // Capacity 4: one text row then three independent switches, whose zero arguments reserve
        // no enable or radio siblings.
        settingsView.listAdapter.addGroup(getResources().getString(R.string.reply_send), 4);
        settingsView.listAdapter.addTextChild(getResources().getString(R.string.nr_of_search_packets),
                DataModelMgr.E_DT_NUM_SEARCH_PKT, true, ValueScreen.class);
        settingsView.listAdapter.addSwitchChild(getResources().getString(R.string.reply_to_msearch),
                DataModelMgr.E_DT_REPLY_TO_MSEARCH, 0, 0);
        settingsView.listAdapter.addSwitchChild(getResources().getString(R.string.send_alive),
                DataModelMgr.E_DT_SEND_ALIVE, 0, 0);
        settingsView.listAdapter.addSwitchChild(getResources().getString(R.string.send_bye_bye),
                DataModelMgr.E_DT_SEND_BYEBYE, 0, 0);

        // Capacity 2: the switch becomes child 0 and the address row child 1; the returned indices
        // link them, and the 1 reserves room for that single enable sibling.
        settingsView.listAdapter.addGroup(getResources().getString(R.string.reply_filter), 2);
        int replyFilterSwitchIndex = settingsView.listAdapter.addSwitchChild(
                getResources().getString(R.string.reply_filter),
                DataModelMgr.E_DT_REPLY_FILTER, 1, 0);
        int sourceIpAddrIndex = settingsView.listAdapter.addTextChild(
                getResources().getString(R.string.filter_source_ip_addr),
                DataModelMgr.E_DT_FILTER_SRC_IP_ADDR, true, ValueScreen.class);
        // This also sets the address row's enabled flag to the switch's stored state straight
        // away.
        settingsView.listAdapter.addSwitchEnableSibling(replyFilterSwitchIndex, sourceIpAddrIndex);

        settingsView.listAdapter.addGroup(getResources().getString(R.string.display), 1);
        settingsView.listAdapter.addTextChild(getResources().getString(R.string.max_lines),
                DataModelMgr.E_DT_MAX_LINES, true, ValueScreen.class);

        // Same pattern: the delete switch at index 1 enables the keep-period row at index 2.
        settingsView.listAdapter.addGroup(getResources().getString(R.string.logging), 3);
        settingsView.listAdapter.addSwitchChild(getResources().getString(R.string.log_data),
                DataModelMgr.E_DT_LOG_DATA, 0, 0);
        int delLogFilesSwitchIndex = settingsView.listAdapter.addSwitchChild(
                getResources().getString(R.string.del_log_files),
                DataModelMgr.E_DT_DELETE_LOG_FILES, 1, 0);
        int logKeepPeriodIndex = settingsView.listAdapter.addTextChild(
                getResources().getString(R.string.log_file_keep_period),
                DataModelMgr.E_DT_LOG_FILE_KEEP_PERIOD, true, ValueScreen.class);
        settingsView.listAdapter.addSwitchEnableSibling(delLogFilesSwitchIndex, logKeepPeriodIndex);

        // Set only after the adapter holds every group and row.
        setContentView(settingsView);
    }
}
