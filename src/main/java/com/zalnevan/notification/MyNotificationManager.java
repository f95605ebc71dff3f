/*
 * Creates the app's notification channel group and four channels, and posts notifications either
 * through those channels or through the compat builder. Every notification opens CKMain unless the
 * caller passes its own Intent. Channel-based notifications also carry a delete intent to
 * NotificationClearBroadcastReceiver, which empties the shared notifications list. createChannel
 * must run before sendNotification, because that builder is bound to a channel id that has to
 * exist. isNotificationEnabled checks by reflection whether posting notifications is allowed.
 */
package com.zalnevan.notification;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.StringDef;
import android.support.v4.app.NotificationCompat;

import com.zalnevan.CKMain;
import com.zalnevan.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MyNotificationManager {

    /**
     * Replaced by the app_noti_group_name resource on each createChannel call; until then it holds
     * this default.
     */
    public static String GROUP_ID = "NOTIFICATION GROUP";
    private static String TAG = "MyNotificationManager";

    /**
     * Shared across the app and cleared whenever a channel notification is dismissed, through
     * NotificationClearBroadcastReceiver.
     */
    public static ArrayList<String> notifications;

    static {
        notifications = new ArrayList<String>();
    }

    /**
     * 알림 채널 그룹과 message, comment, notice, service 채널을 생성한다.
     *
     * @param context
     */
    public static void createChannel(Context context) {

        // The group id and its display name are the same string, so changing the resource also
        // changes the group id.
        GROUP_ID = context.getResources().getString(R.string.app_noti_group_name);
        NotificationChannelGroup channel_group
                = new NotificationChannelGroup(GROUP_ID, GROUP_ID);
        getManager(context).createNotificationChannelGroup(channel_group);

        //set message channel
        NotificationChannel messageCh
                = new NotificationChannel(Channel.MESSAGE
                , context.getString(R.string.notification_channel_message_title)
                , NotificationManager.IMPORTANCE_DEFAULT);
        messageCh.setDescription(context.getString(R.string.notification_channel_message_description));
        messageCh.setGroup(GROUP_ID);
        messageCh.setLightColor(Color.GREEN);
        //Sets whether notifications posted to this channel appear on the lockscreen or not, and if so, whether they appear in a redacted form.
        messageCh.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); //Lockscreen showing in a redacted form
        // Creating a channel that already exists only updates its name and description; the
        // importance, light and lockscreen settings here take effect only on first creation.
        getManager(context).createNotificationChannel(messageCh);

        //set comment channel
        NotificationChannel commentCh
                = new NotificationChannel(Channel.COMMENT
                , context.getString(R.string.notification_channel_comment_title)
                , NotificationManager.IMPORTANCE_DEFAULT);
        commentCh.setDescription(context.getString(R.string.notification_channel_comment_description));
        commentCh.setGroup(GROUP_ID);
        commentCh.setLightColor(Color.BLUE);
        commentCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getManager(context).createNotificationChannel(commentCh);

        //set notice channel
        NotificationChannel noticeCh
                = new NotificationChannel(Channel.NOTICE
                , context.getString(R.string.notification_channel_notice_title)
                , NotificationManager.IMPORTANCE_HIGH);
        // Notice is the only channel with high importance, so its notifications may make sound and
        // appear as heads-up.
        noticeCh.setDescription(context.getString(R.string.notification_channel_notice_description));
        noticeCh.setGroup(GROUP_ID);
        noticeCh.setLightColor(Color.RED);
        noticeCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getManager(context).createNotificationChannel(noticeCh);

        //set service channel
        NotificationChannel serviceCh
                = new NotificationChannel(Channel.SERVICE
                , context.getString(R.string.notification_channel_service_title)
                , NotificationManager.IMPORTANCE_NONE);
        // IMPORTANCE_NONE means notifications on the service channel are not shown, and its badge
        // is turned off.
        serviceCh.setDescription(context.getString(R.string.notification_channel_service_description));
        serviceCh.setGroup(GROUP_ID);
        serviceCh.setLightColor(Color.GREEN);
        serviceCh.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        serviceCh.setShowBadge(false);
        getManager(context).createNotificationChannel(serviceCh);

    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void deleteChannel(Context context, @Channel String channelId) {
        // Takes one of the Channel ids; the next createChannel call creates that channel again.
        getManager(context).deleteNotificationChannel(channelId);
    }

    public static void sendNotification(Context context, int notificationId,
                                        @Channel String channelType,
                                        String title, String content) {

        sendNotification(context, notificationId, channelType, title, content, null);
    }

    public static void sendNotification(Context context, int notificationId, @Channel String channelType,
                                        String title, String content, Intent intent) {

        //TODO NotificationClearBroadcastReceiver에서 쌓이던 메세지 Array를 날려버리는데, 이걸 채널별로 구분해줘야 될것 같음.
        Intent delIntent = new Intent(context, NotificationClearBroadcastReceiver.class);
        // Request code 0 with no flags, so every channel notification shares one delete
        // PendingIntent.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, delIntent, 0);

        Notification.Builder builder = new Notification.Builder(context, channelType)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(getPendingIntent(context, notificationId, intent))
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDeleteIntent(deletePendingIntent);

        // BigTextStyle lets the full content show when the notification is expanded; build() on
        // the style builds the attached builder.
        Notification.BigTextStyle style = new Notification.BigTextStyle(builder).bigText(content);

        Notification builed = style.build();

        // Posting again with the same notificationId replaces the earlier notification.
        getManager(context).notify(notificationId, builed);
    }

    public static void sendNotificationOlder(Context context, int notificationId, String title, String content) {
        sendNotificationOlder(context, notificationId, "12", title, content, null, null);
    }

    public static void sendNotificationOlder(Context context, int notificationId, String title, String content, Intent intent) {
        sendNotificationOlder(context, notificationId, "12", title, content, null, intent);
    }

    public static void sendNotificationOlder(Context context, int notificationId, String channelType,
                                             String title, String content, Bitmap bigPicture, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(getSmallIcon());

        builder.setTicker(title);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        // set notification intent
        builder.setContentIntent(getPendingIntent(context, notificationId, intent));
        builder.setAutoCancel(true);

        // Notification Display
        Notification notification = builder.build();
        getManager(context).notify(notificationId, notification);
    }

    /**
     * notificationId doubles as the request code, so each id gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT replaces an existing one's extras with this intent's, and FLAG_ONE_SHOT
     * lets it fire only once.
     */
    public static PendingIntent getPendingIntent(Context context, int notificationId, Intent intent) {
        //TODO 어디에 발생하더라도 같은 Intent로 처리를 한다.
        if (intent == null) {
            // A null intent falls back to launching CKMain.
            intent = new Intent(context, CKMain.class);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId
                , intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * 앱의 알림 표시가 허용되어 있는지 확인한다.
     *
     * @param context
     * @return 허용되어 있으면 true
     */
    public static boolean isNotificationEnabled(Context context) {

        // Stays false if any reflection step fails, so a missing hidden method or field reports
        // notifications as disabled.
        boolean result = false;

        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String packageName = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        try {
            // checkOpNoThrow and OP_POST_NOTIFICATION are looked up by name because they are not
            // part of the public SDK.
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the object passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; ignored, errored or default modes give false.
            result = ((int) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, packageName) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    private static int getSmallIcon() {
        return R.drawable.icon;
    }

    /**
     * A source-retained string constraint: lint checks that Channel-annotated parameters receive
     * one of these four ids, which are also the channel ids createChannel registers.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({Channel.SERVICE, Channel.MESSAGE, Channel.COMMENT, Channel.NOTICE})
    public @interface Channel {
        String MESSAGE = "message";
        String COMMENT = "comment";
        String NOTICE = "notice";
        String SERVICE = "service";
    }
}
