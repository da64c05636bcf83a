/*
 * Callbacks that AndroidUtils fires when its activity count leaves zero and when it returns to
 * zero.
 */
package com.jalleza.ssdptestr;

interface AppStateDelegate {

    void appResume();

    void appSuspend();

}
