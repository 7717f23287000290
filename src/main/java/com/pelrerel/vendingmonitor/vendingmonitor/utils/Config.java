/*
 * Holds app-wide constants: event names, notification ids, sound names and push-type codes, plus
 * one mutable appendNotificationMessages switch.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.utils;

public class Config {

    public static final String TOPIC_GLOBAL = "global";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PUSH_NOTIFICATION_CHAT = "pushNotificationChat";
    public static final String PUSH_NOTIFICATION_ERROR = "pushNotificationError";
    public static final String PUSH_NOTIFICATION_QTY = "pushNotificationQty";

    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;

    /**
     * Names of bundled raw sound files; NotificationUtils turns them into android.resource URIs.
     */
    public static final String CHAT_SOUND = "icq_old_sound";
    public static final String QTYS_SOUND = "back_to_the_future";

    public final static int PUSH_TYPE_CHATROOM = 1;
    public final static int PUSH_TYPE_USER = 2;

    public static boolean appendNotificationMessages = true;
}
