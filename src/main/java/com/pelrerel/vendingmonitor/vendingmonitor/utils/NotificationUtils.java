/*
 * Turns push payloads, given as string maps, into Android notifications for three kinds of
 * message: chat, quantity, and error or machine-state events. Each send method reads user switches
 * from the shared MyPreferenceManager and builds a PendingIntent that opens the matching activity.
 * It then registers a notification channel on API 26+ and posts the notification under the numeric
 * id from the payload. Error events go through three private switches on the error code, which
 * pick the sound file, the channel id and the channel name. The other static helpers cancel a
 * notification, test whether the app is in the foreground and parse timestamps, and one instance
 * method downloads a bitmap.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.pelrerel.vendingmonitor.vendingmonitor.ChatActivity;
import com.pelrerel.vendingmonitor.vendingmonitor.MainActivity;
import com.pelrerel.vendingmonitor.vendingmonitor.QtysActivity;
import com.pelrerel.vendingmonitor.vendingmonitor.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NotificationUtils {

    private static String TAG = "NotificationUtils";

    /**
     * Channel ids for API 26+; each error code listed in getErrorNotificationChannelId gets its
     * own id, and every other code shares the generic error channel.
     */
    private static final String CHAT_NOTIFICATION_CHANNEL_ID = "chat_notification_channel";
    private static final String QTYS_NOTIFICATION_CHANNEL_ID = "qtys_notification_channel";
    private static final String ERROR_NOTIFICATION_CHANNEL_ID = "error_notification_channel";
    private static final String ODOOR_NOTIFICATION_CHANNEL_ID = "odoor_notification_channel";
    private static final String CDOOR_NOTIFICATION_CHANNEL_ID = "cdoor_notification_channel";
    private static final String ONLINE_NOTIFICATION_CHANNEL_ID = "online_notification_channel";
    private static final String OFFLINE_NOTIFICATION_CHANNEL_ID = "offline_notification_channel";
    private static final String PUP_NOTIFICATION_CHANNEL_ID = "powerup_notification_channel";
    private static final String PDOWN_NOTIFICATION_CHANNEL_ID = "powerdown_notification_channel";

    /**
     * Posts a chat notification unless the user switched off "notifications_new_message", which is
     * on by default. The map must hold "id" as a decimal integer, because it becomes both the
     * PendingIntent request code and the notification id. It must also hold "color" as a string
     * that Color.parseColor accepts; otherwise the call throws before the notification is posted.
     */
    public static void sendChatNotification(final Map<String, String> data, final Context context) {
        MyPreferenceManager prefmgr = MyPreferenceManager.getPrefManager(context);
        Boolean notificationsEnabled = prefmgr.getBoolean("notifications_new_message", true);

        if (!notificationsEnabled) {
            return;
        }

        final String id = data.get("id");
        String author = data.get("author");
        String message = data.get("msg");
        String ts = data.get("ts");

        // The payload fields travel as extras so ChatActivity can show the message;
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing ChatActivity in the task
        // rather than stacking another copy on top.
        Intent resultIntent = new Intent(context, ChatActivity.class);
        resultIntent.putExtra("author", author);
        resultIntent.putExtra("msg", message);
        resultIntent.putExtra("ts", ts);
        resultIntent.putExtra("id", id);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using the message id as the request code keeps the pending intents for different ids
        // apart, so one message's extras do not replace another's; FLAG_ONE_SHOT lets each one be
        // sent only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, Integer.parseInt(id), resultIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/raw/" + Config.CHAT_SOUND);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Make a channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = "Chat Notifications";
            String description = "Chat Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Once a channel with this id exists, the system keeps the sound, lights and vibration
            // it was first created with, and calling create again does not change them. On API 26+
            // these channel settings take the place of the builder's setLights, setVibrate and
            // setSound below.
            NotificationChannel notificationChannel = new NotificationChannel(CHAT_NOTIFICATION_CHANNEL_ID, name, importance);
            notificationChannel.setDescription(description);
            // The constructor receives DEFAULT, but it is raised to HIGH here before registration,
            // so the channel is created with HIGH.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            // Values alternate between delay and vibration in milliseconds: start at once, buzz
            // 1000, pause 500, buzz 1000.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(alarmSound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());

            // Register the channel with the system
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Auto-cancel removes the notification once it is tapped, which is also when the one-shot
        // intent fires.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHAT_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_message_white_24dp)
                        .setContentTitle(author)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLights(Color.GREEN, 1000, 1000)
                        .setColor(Color.parseColor(data.get("color")))
                        .setContentIntent(resultPendingIntent);

        // Three 200 ms pulses separated by 200 ms pauses; this setting is on by default.
        if (prefmgr.getBoolean("notifications_new_message_vibrate", true)) {
            mBuilder.setVibrate(new long[]{0, 200, 200, 200, 200, 200, 200});
        }

        Uri alarmSoundNewMessage;
        // A custom ringtone is stored as a URI string under "notifications_new_message_ringtone";
        // otherwise the bundled chat sound is used.
        if (prefmgr.getBoolean("notifications_new_message_custom_ringtone", false)) {
            alarmSoundNewMessage = Uri.parse(prefmgr.getString("notifications_new_message_ringtone"));
        }
        else {
            alarmSoundNewMessage = alarmSound;
        }

        mBuilder.setSound(alarmSoundNewMessage);

        Notification mNotification = mBuilder.build();
        // Posting again with the same id replaces the notification already shown instead of adding
        // a second one.
        notificationManager.notify(Integer.parseInt(id), mNotification);
    }

    /**
     * Posts a quantity alert that opens QtysActivity, following the same steps and id and colour
     * rules as sendChatNotification. Only "id", "msg" and "color" are read, and the title is fixed
     * from resources. It has its own channel, vibrate key and ringtone keys.
     */
    public static void sendQtysNotification(final Map<String, String> data, final Context context) {
        MyPreferenceManager prefmgr = MyPreferenceManager.getPrefManager(context);
        Boolean notificationsEnabled = prefmgr.getBoolean("notifications_new_message", true);

        if (!notificationsEnabled) {
            return;
        }

        final String id = data.get("id");
        String message = data.get("msg");

        // No extras are attached, so QtysActivity opens without the payload.
        Intent resultIntent = new Intent(context, QtysActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, Integer.parseInt(id), resultIntent, PendingIntent.FLAG_ONE_SHOT);

        // Resolves to the bundled raw file named by Config.QTYS_SOUND.
        Uri alarmSoundQtys = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/raw/" + Config.QTYS_SOUND);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Make a channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = "Qtys Notifications";
            String description = "Qtys Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(QTYS_NOTIFICATION_CHANNEL_ID, name, importance);
            notificationChannel.setDescription(description);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(alarmSoundQtys, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());

            // Register the channel with the system
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, QTYS_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.qtys)
                        .setContentTitle(context.getString(R.string.qty_notification_title))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLights(Color.GREEN, 1000, 1000)
                        .setColor(Color.parseColor(data.get("color")))
                        .setContentIntent(resultPendingIntent);

        if (prefmgr.getBoolean("notifications_new_qtys_vibrate", true)) {
            mBuilder.setVibrate(new long[]{0, 200, 200, 200, 200, 200, 200});
        }

        Uri alarmSoundNewQtys;
        if (prefmgr.getBoolean("notifications_new_qtys_custom_ringtone", false)) {
            alarmSoundNewQtys = Uri.parse(prefmgr.getString("notifications_new_qtys_ringtone"));
        }
        else {
            alarmSoundNewQtys = alarmSoundQtys;
        }

        mBuilder.setSound(alarmSoundNewQtys);

        Notification mNotification = mBuilder.build();
        notificationManager.notify(Integer.parseInt(data.get("id")), mNotification);
    }

    /**
     * Posts an alert for an error or machine-state event, which opens MainActivity with the
     * payload's "job" as an extra; "id" and "color" follow the same rules as in
     * sendChatNotification.
     */
    public static void sendErrorNotification(final Map<String, String> data, final Context context) {
        MyPreferenceManager prefmgr = MyPreferenceManager.getPrefManager(context);
        Boolean notificationsEnabled = prefmgr.getBoolean("notifications_new_error", true);

        if (!notificationsEnabled) {
            return;
        }

        // Reports are opt-in. The payload must carry a "report" entry, and a value of "yes" is
        // dropped unless the user enabled "notifications_new_report". Any other value passes this
        // check.
        Boolean reportsEnabled = prefmgr.getBoolean("notifications_new_report", false);
        if (data.get("report").equals("yes") && !reportsEnabled) {
            return;
        }

        final String id = data.get("id");
        final String job = data.get("job");
        final String error = data.get("error");
        final String qty = data.get("qty");
        // For example, qty "3" gives "3 x " followed by the text
        // MainFunctions.getErrorMsgTranslated returns for the error code.
        final String message = qty + " x " + MainFunctions.getErrorMsgTranslated(error, context);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("job", job);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, Integer.parseInt(id), resultIntent, PendingIntent.FLAG_ONE_SHOT);

        // The raw sound follows the error code: "ODOOR" plays raw/odoor, while any code not listed
        // in getSoundFile plays raw/error.
        Uri alarmSoundErrors = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/raw/" + getSoundFile(error));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A channel's sound is fixed when the channel is first created, so each listed code gets
        // its own channel and keeps its own sound; for example, "PUP" maps to
        // powerup_notification_channel, named "Power Up".
        String channel_id = getErrorNotificationChannelId(error);
        String channel_name = getErrorNotificationChannelName(error);

        // Make a channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = channel_name;
            String description = channel_name;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channel_id, name, importance);
            notificationChannel.setDescription(description);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(alarmSoundErrors, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());

            // Register the channel with the system
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The small icon is chosen per error code by MainFunctions.getImageId, and the title comes
        // straight from the payload's "title".
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channel_id)
                        .setSmallIcon(MainFunctions.getImageId(error))
                        .setContentTitle(data.get("title"))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLights(Color.RED, 1000, 1000)
                        .setColor(Color.parseColor(data.get("color")))
                        .setContentIntent(resultPendingIntent);

        // Error vibration uses 500 ms pulses, longer than the 200 ms pulses of chat and quantity
        // alerts.
        if (prefmgr.getBoolean("notifications_new_error_vibrate", true)) {
            mBuilder.setVibrate(new long[]{0, 500, 500, 500, 500, 500, 500});
        }

        Uri alarmSoundNewError;
        if (prefmgr.getBoolean("notifications_new_error_custom_ringtone", false)) {
            alarmSoundNewError = Uri.parse(prefmgr.getString("notifications_new_error_ringtone"));
        }
        else {
            alarmSoundNewError = alarmSoundErrors;
        }

        mBuilder.setSound(alarmSoundNewError);

        Notification mNotification = mBuilder.build();
        notificationManager.notify(Integer.parseInt(id), mNotification);
    }

    // Downloads an image and decodes it into a bitmap
    public Bitmap getBitmapFromURL(String strURL) {
        // Runs the request on the calling thread, so it must not be called from the main thread,
        // where Android rejects network access. Returns null when the connection fails or the
        // stream cannot be decoded. The try-with-resources closes the stream before the finally
        // block disconnects.
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                return myBitmap;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Method checks if the app is in background or not
    public static boolean isAppIsInBackground(Context context) {
        // Starts by assuming background and flips to false only when a foreground sign for this
        // package is found.
        boolean isInBackground = true;

        // If screen is OFF: app is in background.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();

        if (!isScreenOn) {
            return true;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On API 21 and later, looks for a process at foreground importance whose package list
        // contains this app's package; any match counts, and the loop keeps scanning after it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : appProcess.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // On older versions, compares the package of the top activity in the most recent task
            // with this app's package.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }

    /**
     * Cancels the notification posted under id, which is the same id the send methods take from
     * the payload; does nothing if the notification service is unavailable.
     */
    public static void clearNotifications(int id, Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }

    // Returns the timestamp in milliseconds
    public static long getTimeMilliSec(String timeStamp) {
        // Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone; text that does not match
        // gives 0 instead of an exception.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(timeStamp);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Maps an error code to a raw sound resource name; codes outside the six listed fall back to
     * "error". A null code throws, because a switch on a String dereferences it.
     */
    private static String getSoundFile(String error) {
        switch (error) {
            case "ODOOR":
                return "odoor";

            case "CDOOR":
                return "cdoor";

            case "ONLINE":
                return "online";

            case "OFFLINE":
                return "offline";

            case "PUP":
                return "powerup";

            case "PDOWN":
                return "powerdown";

            default:
                return "error";
        }
    }

    /**
     * Lists the same six codes as getSoundFile and getErrorNotificationChannelName, so each
     * channel is created with the sound that belongs to its code.
     */
    private static String getErrorNotificationChannelId(String error) {
        switch (error) {
            case "ODOOR":
                return ODOOR_NOTIFICATION_CHANNEL_ID;
            case "CDOOR":
                return CDOOR_NOTIFICATION_CHANNEL_ID;
            case "ONLINE":
                return ONLINE_NOTIFICATION_CHANNEL_ID;
            case "OFFLINE":
                return OFFLINE_NOTIFICATION_CHANNEL_ID;
            case "PUP":
                return PUP_NOTIFICATION_CHANNEL_ID;
            case "PDOWN":
                return PDOWN_NOTIFICATION_CHANNEL_ID;
            default:
                return ERROR_NOTIFICATION_CHANNEL_ID;
        }
    }

    /**
     * Names the channel as it appears in the system notification settings; every code not listed
     * shares "Error".
     */
    private static String getErrorNotificationChannelName(String error) {
        switch (error) {
            case "ODOOR":
                return "Open door";
            case "CDOOR":
                return "Close door";
            case "ONLINE":
                return "Online";
            case "OFFLINE":
                return "Offline";
            case "PUP":
                return "Power Up";
            case "PDOWN":
                return "Power down";
            default:
                return "Error";
        }
    }
}
