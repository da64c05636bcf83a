/*
 * The main activity. On creation it connects the app's singletons: DataModelMgr serves as the
 * value-list data delegate and the exit delegate, and TestScreenCache serves as the network and
 * SSDP delegate. It also sets the ValueScreen and FileLogger texts, builds a log view above a
 * sideways-scrolling row of Send, Listen, Stop and Clear buttons, and shows the cached text.
 * Button clicks start or stop SSDPMgr listening and send packets whose parameters come from
 * DataModelMgr. updateScreenState sets which buttons are enabled from the WiFi state and the
 * listen flag, and TestScreenCache calls setScreen and updateScreenState back when text or the
 * connection changes.
 */
package com.jalleza.ssdptestr;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Class to implement the standard Test App screen where UPnP messages are exchanged.
 *
 */
public class TestScreen extends Screen {

    private LogView logView = null;
    private Button sendButton = null;
    private Button listenButton = null;
    private Button stopButton = null;
    private Button clearButton = null;
    /**
     * An indeterminate spinner in the action bar, visible only while SSDPMgr listens on WiFi.
     */
    private ProgressBar activityIndicator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DataModelMgr dataModel;
        TestScreenCache screenText;

        super.onCreate(savedInstanceState);

        // Do initialising here.
        AndroidUtils.getInstance().setAppName("SSDPTestr");
        AndroidUtils.getInstance().requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        AndroidUtils.getInstance().requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        AndroidUtils.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AndroidUtils.getInstance().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        dataModel = DataModelMgr.getInstance();
        // The #APP_NAME# and #APP_MAKER# placeholders in the welcome string are filled in.
        // getInstance uses this text only on its first call, because later calls return the
        // existing cache.
        screenText = TestScreenCache.getInstance(StringUtils.substituteString(StringUtils.substituteString(getResources().getString(R.string.welcome), "#APP_NAME#", "SSDP Testr"),
                "#APP_MAKER#", "Example Apps") + "\n\n");
        ValueListAdapter.dataDelegate = dataModel;
        // The cache is passed to NetworkMgr here, and onConnectionNotification later runs on that
        // same cache object.
        NetworkMgr.getInstance(screenText, false).register(this);
        AndroidUtils.getInstance().exitAppDelegate = dataModel;
        // SSDP traffic reaches the cache through onSSDPData, which formats it for the log view.
        SSDPMgr.getInstance(null, null).delegate = screenText;
        // ValueScreen setup
        ValueScreen.setDims(getResources().getDimension(R.dimen.vs_value_text_size), getResources().getDimensionPixelSize(R.dimen.vs_value_x_margin),
                            getResources().getDimensionPixelSize(R.dimen.vs_value_y_margin), getResources().getDimensionPixelSize(R.dimen.vs_list_height));
        ValueScreen.setText(getResources().getString(R.string.edit), getResources().getString(R.string.exit), getResources().getString(R.string.invalid_value));
        FileLogger.setText(getResources().getString(R.string.log_dir_error), getResources().getString(R.string.log_file_create_error),
                           getResources().getString(R.string.log_file_write_error), getResources().getString(R.string.log_file_close_error));
        ValueScreen.setIcons(getResources().getDrawable(R.mipmap.ic_action_edit),
                             getResources().getDrawable(R.mipmap.ic_action_done),
                             getResources().getDrawable(R.mipmap.ic_action_delete));

        // Create screen
        createScreen();

        // Display the cached text.
        setScreen();

        // Set up activity indicator
        activityIndicator = new ProgressBar(this);
        activityIndicator.setVisibility(View.GONE);
        activityIndicator.setIndeterminate(true);
        // The spinner becomes the action bar's custom view, which appears only once custom display
        // is enabled.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(activityIndicator);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep screen on

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_test_screen, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        final int id = item.getItemId();

        // Handle menu item selection
        handled = true;
        // Settings opens SettingsScreen and exit calls exitApp; any other item goes to the
        // superclass, whose result is returned.
        if (id == R.id.settings) startActivity(new Intent(this, SettingsScreen.class));
        else if (id == R.id.exit) exitApp();
        else handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void onStart() {

        // Call inherited functionality
        super.onStart();
        // Redisplay screen and set appropriate button and network manager state.
        setScreen();
        // Runs each time the screen becomes visible, so packets cached while it was hidden appear
        // and the buttons match the current WiFi and listen state.
        updateScreenState();
    }

    @Override protected void onStop(){
        // Stored settings are written out whenever the activity stops, before the superclass
        // handles the stop.
        DataModelMgr.getInstance().saveValues();
        super.onStop();
    }


    /**
     * Does nothing until SSDPMgr is initialised. Send starts listening first if it is off, then
     * sends a search using the service type, max wait time and packet count from the data model.
     * Listen starts listening and may send an alive message. Stop may send byebye, then stops
     * listening and closes the log. Clear empties both the cache and the view.
     */
    private void handleClick(View v){
        boolean clickOK;
        SSDPMgr ssdpMgr;
        DataModelMgr dataModel;

        ssdpMgr = SSDPMgr.getInstance(null, null);
        dataModel = DataModelMgr.getInstance();

        if (ssdpMgr.initialised()) {
            clickOK = true;
            if (v.equals(sendButton)) {
                if (!ssdpMgr.listen) {
                    clickOK = ssdpMgr.listen(true);
                    if (clickOK) updateScreenState();
                }
                // Integer.parseInt throws NumberFormatException if a stored numeric setting isn't
                // a valid integer.
                if (clickOK) ssdpMgr.sendSearch(dataModel.getStringValue(DataModelMgr.E_DT_SERVICE_TYPE),
                            Integer.parseInt(dataModel.getStringValue(DataModelMgr.E_DT_MAX_WAIT_TIME)),
                            Integer.parseInt(dataModel.getStringValue(DataModelMgr.E_DT_NUM_SEARCH_PKT)));
            } else if (v.equals(listenButton)){
                if (!ssdpMgr.listen) {
                    clickOK = ssdpMgr.listen(true);
                    if (clickOK){
                        updateScreenState();
                        // The alive message is sent only when listening has just been switched on,
                        // not when it was already running.
                        if (dataModel.getBooleanValue(DataModelMgr.E_DT_SEND_ALIVE)) ssdpMgr.sendAlive(
                                dataModel.getStringValue(DataModelMgr.E_DT_SERVICE_NAME),
                                dataModel.getStringValue(DataModelMgr.E_DT_SERVICE_DESC_URL),
                                dataModel.getStringValue(DataModelMgr.E_DT_SERVICE_TYPE),
                                Integer.parseInt(dataModel.getStringValue(DataModelMgr.E_DT_MAX_AGE)), 1);
                    }
                }
            } else if (v.equals(stopButton)){
                if (ssdpMgr.listen) {
                    // With byebye disabled, clickOK keeps its earlier true value and listening
                    // still stops; a byebye that returns false leaves SSDPMgr listening.
                    if (dataModel.getBooleanValue(DataModelMgr.E_DT_SEND_BYEBYE)) clickOK = ssdpMgr.sendByeBye(
                                dataModel.getStringValue(DataModelMgr.E_DT_SERVICE_NAME),
                                dataModel.getStringValue(DataModelMgr.E_DT_SERVICE_DESC_URL),
                                dataModel.getStringValue(DataModelMgr.E_DT_SERVICE_TYPE),
                                Integer.parseInt(dataModel.getStringValue(DataModelMgr.E_DT_MAX_AGE)), 1);
                    if (clickOK){
                        if (ssdpMgr.listen(false)) {
                            updateScreenState();
                        }
                    }
                    // This branch runs whenever listening was on, even if stopping it failed.
                    if (dataModel.getBooleanValue(DataModelMgr.E_DT_LOG_DATA)) {
                        // Close the log file after a short delay
                        Handler handler = new Handler();
                        // The Handler is created on the UI thread and binds to its looper, so
                        // closeFile runs there 1000 ms later, while the alert shows at once.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                FileLogger.getInstance().closeFile();
                            }
                        }, 1000);
                        AndroidUtils.getInstance().displayAlertMsg(R.string.closing_log_file, true);
                    }
                }
            } else if (v.equals(clearButton)){
                // Clearing the cache as well as the view stops a later setScreen from bringing
                // back the old lines.
                TestScreenCache.getInstance(null).clearScreenText();
                logView.setText("");
            }
        }
    }

    /**
     * Send is enabled whenever WiFi is connected and SSDP isn't suspended. Listen and Stop are
     * enabled opposite to each other according to the listen flag, and the spinner shows only
     * while listening. Without WiFi, or while SSDP is suspended, all three buttons are disabled.
     * The method touches views, so it must run on the UI thread.
     */
    public void updateScreenState(){
        SSDPMgr ssdpMgr = SSDPMgr.getInstance(null, null);

        if ((NetworkMgr.getInstance(null, false).connectionType == NetworkMgr.eNetworkConType.E_NCT_WIFI) && !ssdpMgr.suspended()) {
            // There is a WiFi conenction
            AndroidUtils.getInstance().setButtonEnabled(sendButton, true);
            if (ssdpMgr.listen) {
                activityIndicator.setVisibility(View.VISIBLE);
                AndroidUtils.getInstance().setButtonEnabled(listenButton, false);
                AndroidUtils.getInstance().setButtonEnabled(stopButton, true);
            } else {
                activityIndicator.setVisibility(View.GONE);
                AndroidUtils.getInstance().setButtonEnabled(listenButton, true);
                AndroidUtils.getInstance().setButtonEnabled(stopButton, false);
            }
        } else {
            // No WiFi connection or SSDP suspended.
            activityIndicator.setVisibility(View.GONE);
            AndroidUtils.getInstance().setButtonEnabled(sendButton, false);
            AndroidUtils.getInstance().setButtonEnabled(listenButton, false);
            AndroidUtils.getInstance().setButtonEnabled(stopButton, false);
        }
    }

    /**
     * Creates a green button with black text from the string resource ID. The button is as wide as
     * its text and as tall as the bar, and sends its clicks to handleClick. It is appended to bar,
     * so buttons appear in the order they are created.
     */
    public Button createToolbarButton(LinearLayout bar, int ID){
        Button Result;

        Result = new Button(this);
        Result.setTextAppearance(this, R.style.Button);
        Result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Result.setText(getResources().getString(ID));
        Result.setTextColor(Color.BLACK);
        Result.setBackgroundColor(Color.GREEN);
        // The size is given in pixels because getDimension already converts the resource value to
        // px.
        Result.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_size));
        Result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v);
            }
        });
        bar.addView(Result);

        return Result;
    }

    /**
     * Builds a black vertical layout. logView sits on top with weight 1, so it fills whatever
     * height the toolbar leaves. Below it, a horizontally centred scroll view holds the button row
     * and scrolls sideways when the buttons are wider than the screen.
     */
    private void createScreen(){
        LinearLayout vertC, horC;
        HorizontalScrollView horS;
        LinearLayout.LayoutParams horParams;

        // Create a vertical view to hold LogView and buttons
        vertC = new LinearLayout(this);
        vertC.setOrientation(LinearLayout.VERTICAL);
        vertC.setBackgroundColor(Color.BLACK);

        // Create the components and add to vertC
        logView = new LogView(this);
        // Height to fill rest of screen
        logView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        vertC.addView(logView);

        // Create horizontal scroll view
        horS = new HorizontalScrollView(this);
        horParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horParams.gravity = Gravity.CENTER_HORIZONTAL;
        vertC.addView(horS, horParams);
        // Create horizontal buttons toolbar
        horC = new LinearLayout(this);
        horC.setOrientation(LinearLayout.HORIZONTAL);
        horS.addView(horC);

        // Create button tool bar
        sendButton = createToolbarButton(horC, R.string.send);
        listenButton = createToolbarButton(horC, R.string.listen);
        stopButton = createToolbarButton(horC, R.string.stop);
        clearButton = createToolbarButton(horC, R.string.clear);

        // Add to Activity.
        setContentView(vertC);
    }

    /**
     * Copies the whole cached text into logView; logView is null until createScreen has run, so
     * this must come after it.
     */
    void setScreen(){
        // Set up screen from the input text
        logView.setText(TestScreenCache.getInstance(null).getScreenText());
    }
}
