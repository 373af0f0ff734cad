/*
 * Lets the foreground service report the bytes sent back to MainActivity.
 */
package jocs.fr.gnss_tortcm;

public interface ServiceCallbacks {
    void updateBytesWritten(int bytes);
}
