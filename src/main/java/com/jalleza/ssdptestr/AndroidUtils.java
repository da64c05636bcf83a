/*
 * Process-wide helper that keeps the current Activity and a few delegates, and offers permission
 * checks, toasts, string lookup, data-directory paths, pixel/mm conversion and screenshots on top
 * of it. Most methods need setActivity to have been called first; without an activity they do
 * nothing or return false, 0, null or their input. Toasts are shown directly on the main thread
 * and posted through runOnUiThread from any other thread. incNumActivities and decNumActivities
 * track how many activities are running and call the AppStateDelegate only when that count leaves
 * or returns to zero.
 */
package com.jalleza.ssdptestr;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AndroidUtils {


    /**
     * Created lazily by getInstance; every caller shares this one object with its activity,
     * delegates and counters.
     */
    static AndroidUtils singleInstance = null;
    String appName = null;
    
    /**
     * Receives each activity passed to setActivity, after the local field is set and the metrics
     * cache is cleared.
     */
    SetActivityDelegate setActivityDelegate = null;
    ExitAppDelegate exitAppDelegate = null;

    /**
     * Told by incNumActivities and decNumActivities when the activity count leaves zero or returns
     * to it.
     */
    AppStateDelegate appStateDelegate = null;
    
    private Activity activity = null;
    private int numActivities = 0;
    private Class<?> parentActivityClass = null;
    /**
     * Display metrics cached by pixelsToMm and mmToPixels; setActivity clears it so the next
     * conversion reads the new activity's resources.
     */
    private DisplayMetrics dm = null;

    
    void setAppName(String name) {
        this.appName = name;
    }
    
    String getAppName() {
        return appName;
    }

    synchronized void setActivity(Activity activity) {
        this.activity = activity;
        dm = null;
        if(setActivityDelegate != null) {
        	setActivityDelegate.setActivity(activity);
        }
    }
    
    synchronized Activity getActivity() {
        return activity;
    }
    
    synchronized void setParentActivityClass(Class<?> cls) {
        this.parentActivityClass = cls;
    }
    
    synchronized Class<?> getParentActivityClass() {
        return parentActivityClass;
    }
    
    /**
     * Asks the user only when the permission is not yet granted, with request code 1; the answer
     * reaches the activity's permission-result callback later, so a grant cannot be read right
     * after this returns. Does nothing without an activity.
     */
    void requestPermission(String permission) {
        if(activity != null) {
            if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{ permission }, 1);
            }
        }
    }

    /**
     * Returns false when no activity is set, even if the permission was granted.
     */
    boolean hasPermission(String permission) {
        if(activity != null) {
            return (ContextCompat.checkSelfPermission(activity, permission) == 
                                                          PackageManager.PERMISSION_GRANTED);
        }
        else {
            return false;
        }
    }

    /**
     * Compares the main looper's thread with the caller's; the toast methods use it to choose
     * between showing directly and posting to the UI thread.
     */
    boolean onUIThread() {
        return (Looper.getMainLooper().getThread() == Thread.currentThread()); 
    }
    
    // looks up a string resource whose name is derived from s, falls back to s itself
    String translateString(String s) {
        String r = null;
        if(s != null && activity != null) {
            try {
                // Builds the resource name: lower case, with spaces, hyphens and slashes turned to
                // underscores and ampersands to n; for example "Max Age" becomes max_age and "R&D"
                // becomes rnd.
                String resName = s.toLowerCase(Locale.ROOT).replace(' ','_').replace('-','_').replace('/','_').replace('&','n');
                int resID = activity.getResources().getIdentifier(resName, "string", activity.getPackageName());
                // getIdentifier returns 0 when no string resource has that name, which leaves r
                // null.
                if(resID != 0)
                    r = activity.getString(resID);
            } catch (Exception ex) {
                //do nothing
            }
        }
        // A missing resource, a missing activity or any exception returns the input unchanged, so
        // callers can pass plain English text such as the FileLogger fallback messages.
        return r != null ? r : s;
    }

    boolean UIisLTR() {
        return (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
            == View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Disabled buttons also get grey text, and enabled ones get black text.
     */
    protected void setButtonEnabled(Button button, boolean en) {
        button.setEnabled(en);
        button.setTextColor(en? Color.BLACK : Color.GRAY); 
   }

    protected void hideKeyboard() {
        if(activity != null) {
            // Only the focused view's window token can dismiss the soft keyboard, so nothing
            // happens when no view has focus.
            View view = activity.getCurrentFocus();
            if(view != null) {
                InputMethodManager imm =
                    (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * shortDelay picks LENGTH_SHORT over LENGTH_LONG, and calls from other threads post the same
     * toast through runOnUiThread. The posted Runnable reads the activity field when it runs, not
     * when it is posted. Nothing is shown when no activity is set.
     */
    protected synchronized void displayAlertMsg(int resId, boolean shortDelay) {
        if(activity != null) {
            if(shortDelay) {
                if(onUIThread()) {
                    Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
                }
                else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            else {
                if(onUIThread())
                    Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
                else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Uses the same thread handling as the resource-id version, but first passes the text through
     * translateString; a null message is ignored.
     */
    synchronized void displayAlertMsg(final String message, boolean shortDelay) {
        if (activity != null && message != null) {

            // Translated before posting, so the Runnable shows the text of this call.
            final String text = translateString(message);
            if(shortDelay) {
                if(onUIThread())
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                else
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                        }
                    });
            }
            else {
                if(onUIThread())
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                else
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }


    /**
     * Tries the app-specific external files directory named data first, then a path built from the
     * external storage root plus Android/data/<package>/data. Any exception moves on to the next
     * attempt, including getExternalFilesDir returning null or no activity being set. Returns null
     * when both attempts fail.
     */
    File getDataDir() {
        File dir = null;
        try { // create dir in storage folder
            dir = activity.getExternalFilesDir("data");
            if (!dir.exists()) {
                if (!dir.mkdirs())
                    dir = null; // coundnt create dir in storage folder
            }
        }
        catch (Exception ex) {
            dir = null;
        }
        if (dir == null) { // couldnt create dir in storage folder, try the fixed path instead
            try {
                String s = Environment.getExternalStorageDirectory().getAbsolutePath();
                dir = new File(s + "/Android/data/" + activity.getPackageName() + "/data");
                if (!dir.exists()) {
                    if (!dir.mkdirs())
                        dir = null;
                }
            }
            catch (Exception ex) {
                dir = null;
            }
        }
        return dir;
    }

    String getDataFilePath(String suffix) {
        // Names the file after the current time to the second, so two calls within the same second
        // return the same path.
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern("yyyyMMddHHmmss");
        StringBuffer file = new StringBuffer(dateFormat.format(new Date()));
        // A suffix of "png" or ".png" both end the name in .png; a null or empty suffix leaves the
        // bare timestamp.
        if(suffix != null && !suffix.isEmpty()) {
            if(suffix.charAt(0) != '.') file.append('.');
            file.append(suffix);
        }
        return new File(getDataDir(), file.toString()).getAbsolutePath();
    }

    /**
     * Returns null for a null name; the directory itself is not created here.
     */
    String getDataDirPath(String name) {
        File dir = null;
        if(name != null)
            dir = new File(getDataDir(), name);
        return (dir != null)? dir.getAbsolutePath() : null;
    }

    /**
     * Reads fresh metrics on each call rather than the dm cache; returns 0 when no activity is
     * set.
     */
    synchronized int getScreenWidthInPixels() {
        int w = 0;
        if (activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            w = metrics.widthPixels;
        }
        return w;
    }

    public float pixelsToMm(float pixels) {
        if (activity != null) {
            if (dm == null)
                dm = activity.getResources().getDisplayMetrics();
            // applyDimension gives the pixel count of one millimetre, so dividing converts; at 10
            // pixels per mm, 50 pixels gives 5.0.
            return pixels / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, dm);
        }
        else
            return 0;
    }

    /**
     * Returns 0 without an activity, so callers cannot tell that case from a zero input.
     */
    public float mmToPixels(float mm) {
        if (activity != null) {
            if (dm == null)
                dm = activity.getResources().getDisplayMetrics();
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm,
                                             activity.getResources().getDisplayMetrics());
        }
        else
            return 0;
    }

    boolean saveScreenshot(View view, String path) {
        try {
            // The cached bitmap is copied before the cache is turned off, because disabling the
            // drawing cache releases that bitmap.
            view.setDrawingCacheEnabled(true);
            Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument of 0 does not change the output.
                b.compress(Bitmap.CompressFormat.PNG, 0, fos);
                fos.flush();
            } finally {
                // The stream is closed even when compression or flush throws; that exception then
                // reaches the outer catch and the method returns false.
                fos.close();
            }
            if(activity != null) { // notify media scanner of the new file
                // Without an activity the file is still written and true is returned; only the
                // media scan is skipped.
                MediaScannerConnection.scanFile( activity,
                        new String[] { file.toString() }, null, null);
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }


    protected static synchronized AndroidUtils getInstance() {
        if(singleInstance == null)
            singleInstance = new AndroidUtils();
        return singleInstance;
    }

    /**
     * Forwards to the registered exit delegate and does nothing when none is set.
     */
    void appCleanup() {
        if(exitAppDelegate != null)
            exitAppDelegate.appCleanup();
    }
    
    /**
     * Only the step from 0 to 1 fires appResume; for example, two activities starting give one
     * appResume, and appSuspend fires only when the second of them stops.
     */
    void incNumActivities() {
        if(numActivities == 0 && appStateDelegate != null)
            appStateDelegate.appResume();
        numActivities++;
    }

    /**
     * The pre-decrement lets the check see the new count, so appSuspend fires on the step from 1
     * to 0.
     */
    void decNumActivities() {
        if(--numActivities == 0 && appStateDelegate != null)
            appStateDelegate.appSuspend();
    }

}
