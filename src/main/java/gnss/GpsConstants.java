/*
 * Shared constants for the GNSS code: unit factors, string keys for stored settings, caster and
 * SBAS option tables, and configuration file names. Most entries are final, but the unit factors,
 * the caster fields and the file names are plain statics. Any code can reassign them, so every
 * reader sees the same current value.
 */
package gnss;

public class GpsConstants {

    public static double SECONDS_NANO     = 1.0E9;      // nanoseconds per second
    public static double LIGHTSPEED       = 299792458.0;// Vitesse de la lumiere
    /**
     * WEEKSEC is seven times DAYSEC: 7 × 86400 = 604800.
     */
    public static int    DAYSEC           = 86400;      // day seconds
    public static int    WEEKSEC          = 604800;     // week seconds

    public static final String PREF_GNSS        = "pref_gnss";
    public static final String PREF_USERNAME    = "pref_username";
    public static final String PREF_PASSWORD    = "pref_password";
    public static final String PREF_SERVER      = "pref_server";
    public static final String PREF_MOUNT_POINT = "pref_mountpoint";

    /**
     * These start as null and are not final; they hold whatever value was last assigned to them.
     */
    public static       String USERNAME_CASTER;
    public static       String PASSWORD_CASTER;
    public static       String SERVER_CASTER;
    public static       String MOUNT_POINT;
    public static       String MOUNT_POINT_CASTER;

    public final static String PREF_SBAS_MOUNT_POINT = "sbas_mount_point";
    /**
     * Parallel to PLACE_POINT_SBAS: the entry at index i here goes with the region at the same
     * index there, so both arrays must stay the same length and order.
     */
    public final static String[] MOUNT_POINT_SBAS = {"EGNOS", "WAAS", "SDCM", "GAGAN", "MSAS"};
    public final static String[] PLACE_POINT_SBAS = {"Europe", "U.S.", "Russia", "India", "Japan"};

    /**
     * The four arrays are indexed together: index i gives the username, password, server and
     * mount-point keys for the same caster slot, three slots in all.
     */
    public final static String PREF_CASTER_USERNAME    [] = {"pref_username1","pref_username2","pref_username3"};
    public final static String PREF_CASTER_PASSWORD    [] = {"pref_password1","pref_password2","pref_password3"};
    public final static String PREF_CASTER_SERVER      [] = {"pref_server1","pref_server2","pref_server3"};
    public final static String PREF_CASTER_MOUNT_POINT [] = {"pref_mountpoint1","pref_mountpoint2","pref_mountpoint3"};

    /**
     * Caster entries are written as credentials@host, an optional :port, /mountpoint, then two
     * numeric fields. Only caster2 gives an explicit port.
     */
    public final static String caster0 = "USERNAME:PASSWORD@products.igs-ip.net/CLK93 7 1";
    public final static String caster1 = "USERNAME:PASSWORD@products.igs-ip.net/RTCM3EPH 7 1";
    public final static String caster2 = "USERNAME:PASSWORD@www.ppp-iaf.net:2101/EGNOS 7 18";

    /**
     * These are not final, so a file name can be replaced at run time before it is read.
     */
    public static String CONF_ROVER_FILE = "rover_brst.txt",
                         CONF_DCB1_FILE = "dcb1.DCB",
                         CONF_DCB2_FILE = "dcb2.DCB",
                         CONF_DCB3_FILE = "dcb3.DCB",
                         CONF_PROCESS_FILE = "conf_process_file.txt",
                         CONF_DIRECTORY = "conf";
}
