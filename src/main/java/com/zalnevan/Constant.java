/*
 * Holds shared constants: an encoding name, a file name, header and agent strings, timeout values
 * and integer notification type codes.
 */
package com.zalnevan;

public class Constant {

    public final static String ENCODING = "UTF-8";
    public final static String DEVICE_ID_UUID_FILENAME = "uuid.txt";

    // #Custom User Agent Definition
    public static final String CUSTOM_AGENT = "transKeyboard";
    public static final String CUSTOM_ACCESS_TOKEN_NAME = "Authorization";
    public static final String CUSTOM_WEBVIEW_COUNT = "WebRequestCount";

    public static final int CONNECT_TIMEOUT = 300000;
    public static final int READ_TIMEOUT = 60000;
    /**
     * This value is on a far smaller scale than the two timeouts above, so check what unit its
     * caller expects.
     */
    public static final int REUEST_TIMEOUT = 30;

    // MessageBox + Notification
    public final static String SETUP_STOP_NOTIFICATION = "stop_notification";

    /* Variable to take the notification */
    public static final int NOTIFICATION_MESSAGE = 1;
    /**
     * The notification codes 1 to 4 are distinct, so any one type can be told apart by value.
     */
    public static final int NOTIFICATION_COMMENT = 2;
    public static final int NOTIFICATION_NOTICE = 3;
    public static final int NOTIFICATION_SERVICE = 4;

}
