/*
 * Holds an NTP time, its reference and an elapsed-realtime reading.
 */
package gnss;

public class NTPTime {
    long ntpTime;
    long ntpTimeReference;
    long systemElapsedRealtime;
}
