/*
 * Runs ZenrolinMessagingService on Robolectric with data pushes and a new-token intent, and checks
 * the notifications, tones and token upload they produce. Each push uses a fresh service instance,
 * so anything carried between pushes, such as unread counts, lives in preferences. Notifications
 * are looked up by the hash of the chat id or the group name, the same ids the app uses.
 */
package com.zenrolin.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.ToneGenerator;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class ZenrolinMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** Delivers a push as Firebase does: the data as extras of a RECEIVE intent. */
    static void push(String... data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments are key and value pairs; an odd count throws when the missing last value is
        // read.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(ZenrolinMessagingService.class).create().get().handleIntent(intent);
    }

    static Notification notification(NotificationManager manager, String chatId) {
        // Also works for the summary, whose id is the group name's hash.
        return shadowOf(manager).getNotification(chatId.hashCode());
    }

    @Test
    public void messagePushesShowOneNotificationPerChatWithCountAndSummary() {
        push("conversationId", "c1", "title", "Asha", "body", "Invoice sent");
        push("conversationId", "c1", "title", "Asha", "body", "Did you get it?");
        push("conversationId", "c2", "title", "Ravi", "body", "Hi");

        Notification chat = notification(manager, "c1");
        assertEquals("Asha", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Did you get it?", chat.extras.getString(Notification.EXTRA_TEXT));
        // Two pushes to c1 update one notification rather than adding another, and its number is
        // the running count.
        assertEquals(2, chat.number);
        assertEquals("zenrolin://chat/c1?title=Asha", shadowOf(chat.contentIntent).getSavedIntent().getDataString());
        assertEquals(1, notification(manager, "c2").number);
        Notification summary = notification(manager, "zenrolin_messages");
        // The summary adds c1's 2 and c2's 1 across the two registered chats.
        assertEquals("3 unread in 2 chats", summary.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // Message pushes play the prompt tone when no tone is stored.
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void ringingCallPushRingsWithAnswerAndDeclineAndOpensTheApp() {
        push("type", "call", "conversationId", "c9", "callId", "k1", "callType", "video", "fromUserName", "Asha");

        Notification call = notification(manager, "c9");
        assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The same intent is used both for tapping and for full-screen display.
        assertEquals(call.contentIntent, call.fullScreenIntent);
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("Answer", call.actions[0].title);
        assertEquals("Decline", call.actions[1].title);
        // The decline link lists every call field in a fixed order, with empty text for the
        // missing fromUserId, and ends with callAction, which MainActivity strips when it works
        // out the notification id.
        assertEquals("zenrolin://call/c9?title=Zenrolin&type=video&state=ringing&callId=k1&fromUserId=&fromUserName=Asha&callAction=declined",
                shadowOf(call.actions[1].actionIntent).getSavedIntent().getDataString());
        // A ringing call also starts the activity directly.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void newTokenIsPostedWithTheBearerTokenOnlyWhenSignedIn() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back into apiBaseUrl below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/devices/push-token", exchange -> {
            // Records the Authorization header and the body as one string so both can be checked
            // at once.
            received.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-1");
            // commit writes synchronously, so the service sees the base URL right away.
            app.getSharedPreferences("zenrolin", 0).edit()
                    .putString("apiBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            Robolectric.buildService(ZenrolinMessagingService.class).create().get().handleIntent(token);
            // Without an accessToken nothing is posted; this check comes right after handleIntent,
            // so it expects that any post would already have arrived.
            assertTrue(received.isEmpty());

            app.getSharedPreferences("zenrolin", 0).edit().putString("accessToken", "owner-7").commit();
            Robolectric.buildService(ZenrolinMessagingService.class).create().get().handleIntent(token);
            // Expects exactly one request, with the stored token as Bearer and a JSON body naming
            // the device, the platform and the new token.
            assertEquals(List.of("Bearer owner-7 {\"deviceId\":\"android-fcm-service\",\"platform\":\"android\",\"pushToken\":\"fcm-1\"}"), received);
        } finally {
            server.stop(0);
        }
    }
}
