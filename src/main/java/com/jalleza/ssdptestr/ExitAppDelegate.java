/*
 * Cleanup hook that AndroidUtils.appCleanup calls when one is registered.
 */
package com.jalleza.ssdptestr;

interface ExitAppDelegate {

    void appCleanup();


}
