/*
 * Appends lines of text to a log file in the AndroidUtils data directory. A new file is opened on
 * the first write, and again after the day changes or a name part changes. Each file name is built
 * from an optional name, an optional data set name, the opening time and an extension. Closing a
 * file hands it to the media scanner and resets the per-file state, and background threads delete
 * old files according to maxDays. Error texts come from setText, or fall back to English, and are
 * shown through AndroidUtils' toast.
 */
package com.jalleza.ssdptestr;

import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    /**
     * Single instance built by getInstance; its constructor needs AndroidUtils' activity to find
     * the data directory.
     */
    private static FileLogger mgr = null;

    // following text items can be set from different language resources
    private static String problemCreatingDir = null;
    private static String problemCreatingFile = null;
    private static String problemWriting = null;
    private static String problemClosing = null;



    /**
     * Holds the time the current file was opened; its day decides when logData starts a new file.
     */
    private Date date = null;
    private SimpleDateFormat  dateFormat =  null;
    private SimpleDateFormat  dateTimeFormat =  null;
    private File file = null;
    private OutputStreamWriter writer = null;
    private String name = null;
    private String dataSetName = null;
    private String logDir = null;
    private String logFile = null;
    /**
     * Sets the age limit passed to FileUtils.fileIsOlderThan; a value of 0 or less turns deletion
     * off.
     */
    private int maxDays = 0;
    /**
     * Counts the lines written to the current file and is reset when the file closes.
     */
    private int numLines = 0;

    private FileLogger() {
        maxDays = 1;
        dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern("yyyyMMdd");
        dateTimeFormat = new SimpleDateFormat();
        dateTimeFormat.applyPattern("yyyyMMddHHmmss");
        // The alert text goes through translateString, so a matching string resource can replace
        // the English fallback.
        if (!createLogDir()) {

            AndroidUtils.getInstance().displayAlertMsg(
            (problemCreatingDir == null)? "Problem creating log file directory" :
                                            problemCreatingDir, true);
        }
    }


    int getNumLines() {
        return numLines;
    }

    synchronized void logData(String data, String extn) {
        if (file != null) { // need to close file and open a new one if previous file was
            // not started today
            String previous = dateFormat.format(date);
            Date now = new Date();
            String current = dateFormat.format(now);
            // Compares only the yyyyMMdd part: a file opened late one day and written after
            // midnight is closed here, old files are pruned, and the block below opens a fresh
            // file.
            if (previous.compareTo(current) != 0) {
                closeFile();
                startRemovingLogFiles();
            }
        }
        if (file == null) { // need to create a new log file
            StringBuffer sb = new StringBuffer();
            date = new Date();
            // For example, name ssdp, no data set name and extn txt give
            // <logDir>/ssdp_<yyyyMMddHHmmss>.txt; extn must not be empty because its first
            // character is read.
            sb.append(logDir + File.separator);
            if (name != null)
                sb.append(name +"_");
            if (dataSetName != null)
                sb.append(dataSetName + "_");
            sb.append(dateTimeFormat.format(date));
            if (extn.charAt(0) != '.')
                sb.append(".");
            sb.append(extn);
            try {
                logFile = sb.toString();
                file = new File(logFile);
                file.createNewFile();
                file.setReadable(true, false); // make the file readable by everyone
                // false truncates any existing file with the same name.
                writer = new OutputStreamWriter(new FileOutputStream(file, false));
            } catch (IOException e) {
                // Leaving file null makes the next call try to create a file again.
                file = null;
                AndroidUtils.getInstance().displayAlertMsg((problemCreatingFile == null)?
                                                "Problem creating log file" : problemCreatingFile,
                                                true);
            }
        }
        if (file != null) {
            try {
                writer.write(data);
                writer.write('\n');
                numLines++;
            } catch (IOException e) {
                AndroidUtils.getInstance().displayAlertMsg((problemWriting == null)?
                                        "Problem writing to log file" : problemWriting, true);
            }
        }
    }

    synchronized void closeFile() {
        if (file != null) {
            try {
                // Closing flushes the buffered text, and then the media scanner is told about the
                // finished file.
                writer.close();
                // record file for global file search
                MediaScannerConnection.scanFile( AndroidUtils.getInstance().getActivity(),
                                                    new String[] { file.toString() }, null, null);
            } catch (Exception e) {
                AndroidUtils.getInstance().displayAlertMsg((problemClosing == null)?
                                                        "Problem closing log file" : problemClosing,
                                                        true);
            }
            // State is cleared even if close failed, so the next logData opens a new file.
            logFile = null;
            date = null;
            writer = null;
            file = null;
            numLines = 0;
        }
    }
    
    synchronized void setName(String n) {
        // A different name closes the current file so the next write uses the new name, while an
        // equal name keeps it open; n must not be null once a name is set.
        if (name == null || name.compareTo(n) != 0) {
            name = n;
            closeFile(); // close any currently opened log file
        }
    }

    synchronized void setDataSetName(String n) {
        if (dataSetName == null || dataSetName.compareTo(n) != 0) {
            dataSetName = n;
            closeFile(); // close any currently opened log file
        }
    }
    
    /**
     * Not synchronized; DataModelMgr calls it while holding the logger's lock.
     */
    void setMaxDays(int n) {
        maxDays = n;
    }

    private void removeLogFiles() {
        // Deletes every regular file in logDir older than maxDays, including any other files
        // placed in the same data directory.
        if (maxDays > 0 && logDir != null) {
            FileFilter filter = new FileFilter() {
                public boolean accept(File file) {
                    return (file.isFile() && FileUtils.fileIsOlderThan(file.getAbsolutePath(),
                                                                           maxDays));
                }
            };
            File[] logFiles = new File(logDir).listFiles(filter);
            if (logFiles != null) {
                for (int i = 0; i < logFiles.length; i++) {
                    if (logFiles[i].exists())
                        logFiles[i].delete();
                }
            }
        }
    }

    void startRemovingLogFiles() {
        // Each call starts its own thread, so the caller never waits on the directory listing or
        // the deletions.
        new Thread(new Runnable() {
            public void run() {
                removeLogFiles();
            }
        }).start();
    }

    String getLogDir() {
        return logDir;
    }

    String getLogFile() {
        return logFile;
    }

    private boolean createLogDir() {
        boolean created = false;
        try {
            File loggingDir = AndroidUtils.getInstance().getDataDir();

            // An existing directory may already hold old logs, so pruning starts right away; a
            // newly made one has nothing to prune.
            if (loggingDir.exists()) {
                logDir = loggingDir.getPath();
                created = true;
                startRemovingLogFiles();
            }
            else {
                 if (loggingDir.mkdirs()) {
                     logDir = loggingDir.getPath();
                     created = true;
                 }
            }
        }
        catch (Exception ex) { }
        return created;
    }
    
  
    static synchronized FileLogger getInstance() {
        if (mgr == null)
            mgr = new FileLogger();
        return mgr;
    }

    /**
     * A null argument keeps the English fallback for that message; the values are read only when
     * an error occurs, so a later call still takes effect.
     */
    static void setText(String noDir, String noFile, String writeErr, String closeErr) {
        problemCreatingDir = noDir;
        problemCreatingFile = noFile;
        problemWriting = writeErr;
        problemClosing = closeErr;
    }

}
