/*
 * Holds billing and trial settings as public static, non-final fields, so any code can read them
 * or reassign them while the program runs. Null and -1 serve as the unset defaults; the expiration
 * launch count starts at 1, and the expiration message and the permit-run URL have fixed text.
 */
package com.brabetix.billing.midp;

public class MasUrl {

    /* Some default values for MasUrl */
    public static String MAS_PACKET_BASE_BILLING_URL = null;
    public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
    public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
    public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
    public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES =-1;
    public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
    /**
     * The try counts and the expiration date start at -1, but this launch limit starts at 1.
     */
    public static int MAS_EXPIRATION_LAUNCHES = 1;
    public static long MAS_EXPIRATION_DATE = -1;
    public static String OTA_NOTIFICATION_RECORD_STORE = null;
    public static String OTA_NOTIFICATION_URL = null;

    /*Trial messages*/
    public static String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";
    public static String MAS_PERMITRUN_URL = "http://mbox.monternet.com/4g/w?d=Nokia3220&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DPERMITRUN_KEY_PLACEHOLDER";


    /* Some default values for MasUrl END */

    /* Default messages for client time */
    public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE =null;
    public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
    public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
    public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
    /* Default messages for client time end */
    

}
