package com.jalleza.ssdptestr;

import java.io.File;

public class FileUtils {

    /**
     * True when the file was last modified more than days days ago.
     */
    static boolean fileIsOlderThan(String path, int days) {
        long ageMs = System.currentTimeMillis() - new File(path).lastModified();
        return ageMs > days * 1000L * TimeUtils.DAY_NR_OF_SEC;
    }
}
