/*
 * Keeps a per-chat unread counter, and the notification id that shows each chat, in one private
 * preferences file, then builds a group summary notification from them. The caller increments a
 * chat, puts the count on that chat's notification via applyCount, registers the notification id,
 * and then calls updateSummary. updateSummary only counts chats that are already registered.
 * Because the state lives in preferences, counts carry across separate service instances.
 */
package com.zenrolin.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

/**
 * Unread counts per chat key and the notification that shows each chat, kept in the
 * "zenrolin_badges" preferences so that they outlive the service.
 */
final class BadgeCounter {
    private static final String PREFS = "zenrolin_badges";
    /**
     * Unread counts are stored under this prefix plus the chat key. updateSummary looks them up
     * with the id it takes after the notification prefix, so both calls must use the same chat
     * string.
     */
    private static final String UNREAD = "unread:";
    private static final String NOTIFICATION = "notification:";

    private BadgeCounter() {
    }

    static int incrementChat(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        int count = prefs.getInt(UNREAD + key, 0) + 1;
        prefs.edit().putInt(UNREAD + key, count).apply();
        return count;
    }

    static NotificationCompat.Builder applyCount(NotificationCompat.Builder builder, int count) {
        return builder.setNumber(count);
    }

    static void registerNotification(Context context, String chatId, int notificationId) {
        prefs(context).edit().putInt(NOTIFICATION + chatId, notificationId).apply();
    }

    /**
     * The summary's id is the group's hash; its text adds up the unread counts of the registered
     * chats.
     */
    static void updateSummary(Context context, String group) {
        SharedPreferences prefs = prefs(context);
        int unread = 0;
        int chats = 0;
        // For example, c1 pushed twice and c2 pushed once give two notification keys and unread
        // counts of 2 and 1, so the text reads "3 unread in 2 chats".
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(NOTIFICATION)) {
                chats++;
                unread += prefs.getInt(UNREAD + key.substring(NOTIFICATION.length()), 0);
            }
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.notify(group.hashCode(), applyCount(new NotificationCompat.Builder(context, group)
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(unread + " unread in " + chats + " chats")
                .setGroup(group)
                .setGroupSummary(true), unread).build());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
