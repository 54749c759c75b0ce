/*
 * Turns each incoming push into a tappable notification. The data payload is merged with any
 * notification payload, the type is normalised, and one deep link drives the tap intent, the badge
 * key and, when there is no conversation id, the notification id. Call pushes take an extra path
 * with the default ringtone, a full-screen intent, and Answer and Decline actions while ringing.
 * The tone helpers are static, so they need only a SharedPreferences object. Token registration is
 * separate from message handling and needs a stored access token first.
 */
package com.zenrolin.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives pushes, shows one notification per conversation (or per deep link when there is no
 * conversation id), and posts refreshed push tokens to the backend. Settings come from the "zenrolin"
 * preferences file.
 */
public class ZenrolinMessagingService extends FirebaseMessagingService {
    private static final String PREFS = "zenrolin";
    private static final String KEY_TOKEN = "accessToken";
    private static final String KEY_API = "apiBaseUrl";
    private static final String DEFAULT_API = "https://api.messenger.example";
    /**
     * One high-importance channel serves both messages and calls; the same id is also the group
     * key and is passed to the summary update.
     */
    private static final String CHANNEL_ID = "zenrolin_messages";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Posts the new token at once; if no access token is stored yet, registerToken returns and
        // the token is not sent.
        registerToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Runs before the enabled check, so the channel exists even when notifications are turned
        // off in the app's settings.
        createNotificationChannel();
        Map<String, String> data = message.getData();
        // Data-payload title and body win; the notification payload only fills values that are
        // missing or empty.
        String fallbackTitle = data.get("title");
        String fallbackBody = data.get("body");
        if (message.getNotification() != null) {
            if (fallbackTitle == null || fallbackTitle.isEmpty()) fallbackTitle = message.getNotification().getTitle();
            if (fallbackBody == null || fallbackBody.isEmpty()) fallbackBody = message.getNotification().getBody();
        }
        // The call and message branches below test this normalised value rather than the raw type
        // field.
        String type = normalizeNotificationType(value(data, "type", "message.created"), data);
        // When disabled, the method stops here: no badge increment, no tone and no notification.
        if (!notificationsEnabled()) return;
        // conversationId is preferred over chatId; with neither, the id is empty and the
        // notification id falls back to the deep-link hash.
        String chatId = value(data, "conversationId", value(data, "chatId", ""));
        // Title chain: conversationTitle, then the data title, then the merged fallback title,
        // then "Zenrolin".
        String chatTitle = value(data, "conversationTitle", value(data, "title", fallbackTitle == null ? "Zenrolin" : fallbackTitle));
        Uri deep = buildDeepLink(type, chatId, chatTitle, data);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(deep);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The deep-link hash is the request code, so pushes with different links keep separate
        // pending intents, while a repeat of the same link updates the existing one.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                deep.toString().hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Calls are counted under "call:" plus the callId, or plus the deep link when callId is
        // empty; messages are counted under the chat id, which may be empty. The returned count
        // goes to applyCount below.
        int unread = type.startsWith("call")
                ? BadgeCounter.incrementChat(this, "call:" + value(data, "callId", deep.toString()))
                : BadgeCounter.incrementChat(this, chatId);
        if (type.startsWith("call")) {
            playConfiguredTone("callReceiveSound", "callReceiveTone", true);
        } else {
            playConfiguredTone("messageReceiveSound", "messageReceiveTone", false);
        }
        // Only "call.ringing" gets the incoming-call icon; other call states such as "call.missed"
        // use the chat icon.
        NotificationCompat.Builder builder = BadgeCounter.applyCount(new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon("call.ringing".equals(type) ? android.R.drawable.sym_call_incoming : android.R.drawable.sym_action_chat)
                .setContentTitle(fallbackTitle == null || fallbackTitle.isEmpty() ? "Zenrolin" : fallbackTitle)
                .setContentText(fallbackBody == null || fallbackBody.isEmpty() ? "Open Zenrolin" : fallbackBody)
                .setGroup(CHANNEL_ID)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending), unread);
        if (type.startsWith("call")) {
            // Stays ongoing only while ringing, so notifications for ended or missed calls can be
            // swiped away.
            builder.setCategory(NotificationCompat.CATEGORY_CALL)
                    .setOngoing(isRingingCall(type, data))
                    .setFullScreenIntent(pending, true);
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // No sound is set on the builder when the device has no default ringtone.
            if (ringtone != null) builder.setSound(ringtone, AudioManager.STREAM_RING);
            if (isRingingCall(type, data)) {
                try {
                    // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK; any launch
                    // failure is swallowed, so the notification is still posted.
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {
                }
                // Each action reuses the deep link with an added callAction parameter; see
                // callActionPendingIntent.
                builder.addAction(
                        android.R.drawable.sym_call_incoming,
                        "Answer",
                        callActionPendingIntent(data, deep, "accepted")
                );
                builder.addAction(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "Decline",
                        callActionPendingIntent(data, deep, "declined")
                );
            }
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // The id comes from the chat id, so a new message or call in the same conversation
            // replaces the previous notification; without a chat id the deep-link hash is used
            // instead.
            int notificationId = chatId == null || chatId.isEmpty()
                    ? deep.toString().hashCode()
                    : chatId.hashCode();
            // Registered before notify, under the chat id even when it is empty.
            BadgeCounter.registerNotification(this, chatId, notificationId);
            manager.notify(notificationId, builder.build());
        }
        // Runs even when the notification manager is unavailable.
        BadgeCounter.updateSummary(this, CHANNEL_ID);
    }

    /**
     * For type "call.ringing", chat "c1" and title "Ann" with nothing else in the data, the call
     * form carries type voice, state ringing, empty callId and fromUserId, and fromUserName Ann.
     * State comes from the raw status field, not from the normalised type, and every part is
     * Uri.encode'd, so spaces become %20.
     */
    private Uri buildDeepLink(String type, String chatId, String chatTitle, Map<String, String> data) {
        if (type.startsWith("call")) {
            return Uri.parse(
                    "zenrolin://call/" + Uri.encode(chatId) +
                            "?title=" + Uri.encode(chatTitle) +
                            "&type=" + Uri.encode(value(data, "callType", "voice")) +
                            "&state=" + Uri.encode(value(data, "status", "ringing")) +
                            "&callId=" + Uri.encode(value(data, "callId", "")) +
                            "&fromUserId=" + Uri.encode(value(data, "fromUserId", "")) +
                            "&fromUserName=" + Uri.encode(value(data, "fromUserName", chatTitle))
            );
        }
        // All non-call types share the chat form; an empty chat id leaves the path segment empty.
        return Uri.parse("zenrolin://chat/" + Uri.encode(chatId) + "?title=" + Uri.encode(chatTitle));
    }

    private String normalizeNotificationType(String type, Map<String, String> data) {
        // Trimmed first, so " call " counts as "call". Then a missing status yields "call.ringing"
        // and a status of "missed" yields "call.missed".
        String normalized = type == null ? "" : type.trim();
        if ("call".equals(normalized)) {
            String status = value(data, "status", "ringing");
            return "call." + status;
        }
        // Any other value, including "call.ringing" itself, passes through unchanged; a blank
        // value becomes "message.created".
        return normalized.isEmpty() ? "message.created" : normalized;
    }

    private boolean notificationsEnabled() {
        // Defaults to true, so notifications show until the user turns them off.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("notificationsEnabled", true);
    }

    /**
     * Sound is on by default.
     */
    private void playConfiguredTone(String enabledKey, String toneKey, boolean call) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The enabled key is checked first; a disabled sound skips the tone lookup entirely.
        if (!prefs.getBoolean(enabledKey, true)) return;
        playTone(configuredTone(prefs, toneKey, call), call);
    }

    static String configuredTone(SharedPreferences prefs, String toneKey, boolean call) {
        // Default names are "pulse" for calls and "classic" for messages. "classic" has no branch
        // in playTone, so a message with default settings plays the prompt tone for 170 ms.
        return prefs.getString(toneKey, call ? "pulse" : "classic");
    }

    /**
     * "silent" mutes the tone. Tone names ignore case, and unknown names use the prompt tone. Calls
     * always last 1400 ms.
     */
    static void playTone(String tone, boolean call) {
        // Null becomes empty and falls through to the prompt tone for messages; " Soft " matches
        // "soft".
        String key = tone == null ? "" : tone.trim().toLowerCase(Locale.US);
        if ("silent".equals(key)) return;
        int type;
        int duration;
        if (call) {
            // For calls only "soft" changes the tone; the default "pulse" and any other name give
            // the standard ringtone.
            type = "soft".equals(key) ? ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD : ToneGenerator.TONE_SUP_RINGTONE;
            duration = 1400;
        } else if ("soft".equals(key)) {
            type = ToneGenerator.TONE_PROP_ACK;
            duration = 140;
        } else if ("pulse".equals(key)) {
            type = ToneGenerator.TONE_CDMA_CONFIRM;
            duration = 220;
        } else if ("pop".equals(key)) {
            type = ToneGenerator.TONE_PROP_BEEP;
            duration = 120;
        } else {
            type = ToneGenerator.TONE_PROP_PROMPT;
            duration = 170;
        }
        try {
            // Volume 85 on ToneGenerator's 0 to 100 scale, on the notification stream. The
            // constructor can throw when audio is unavailable, and the catch below absorbs that.
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85);
            generator.startTone(type, duration);
            // Release waits until after the tone, for example 170 + 100 = 270 ms for the prompt
            // tone, so the generator is freed only once it has played. Posting to the main looper
            // works from any calling thread.
            new Handler(Looper.getMainLooper()).postDelayed(generator::release, duration + 100L);
        } catch (RuntimeException ignored) {
        }
    }

    private boolean isRingingCall(String type, Map<String, String> data) {
        // True for the normalised "call.ringing", or when the raw type is "call" and the status is
        // "ringing" or absent.
        return "call.ringing".equals(type)
                || ("call".equals(value(data, "type", "")) && "ringing".equals(value(data, "status", "ringing")));
    }

    private PendingIntent callActionPendingIntent(Map<String, String> data, Uri deep, String choice) {
        Intent actionIntent = new Intent(this, MainActivity.class);
        actionIntent.setAction(Intent.ACTION_VIEW);
        actionIntent.setData(deep.buildUpon()
                .appendQueryParameter("callAction", choice)
                .build());
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code mixes callId and choice, for example "42accepted" and "42declined", so
        // Answer and Decline get separate pending intents; the deep link stands in when callId is
        // empty.
        String seed = value(data, "callId", deep.toString()) + choice;
        return PendingIntent.getActivity(
                this,
                seed.hashCode(),
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private String value(Map<String, String> data, String key, String fallback) {
        String value = data.get(key);
        // Empty strings count as missing, but whitespace-only values do not.
        return value == null || value.isEmpty() ? fallback : value;
    }

    private void registerToken(String token) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String accessToken = prefs.getString(KEY_TOKEN, "");
        // Without a stored access token there is nothing to put in the Bearer header, so the
        // request is skipped.
        if (accessToken == null || accessToken.isEmpty()) return;

        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", "android-fcm-service");
            body.put("platform", "android");
            body.put("pushToken", token);

            String baseUrl = prefs.getString(KEY_API, DEFAULT_API);
            // Covers a stored null; the base URL is used exactly as stored, with the path appended
            // directly.
            if (baseUrl == null) baseUrl = DEFAULT_API;
            URL url = new URL(baseUrl + "/api/devices/push-token");
            // Blocks the current thread for up to 12 s to connect and 12 s to read.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code makes the request complete; the code itself is not
            // checked, and any failure is dropped by the catch below.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from API level O onward; older versions skip this, and
        // NotificationCompat ignores the channel id there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Zenrolin messages and calls",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setShowBadge(true);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Called on every push; creating a channel that already exists does not reset settings the
        // user has changed.
        if (manager != null) manager.createNotificationChannel(channel);
    }
}
