/*
 * Drives MainActivity under Robolectric through its visible texts: the model-pack status, each
 * assistant button's output, tone picking and the sound switch, the notifications switch, and
 * links from notifications. Views are found by exact text or hint. Pushes come through
 * ZenrolinMessagingServiceTest.push, so these tests check the activity and the service together
 * through the shared preferences.
 */
package com.zenrolin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.ToneGenerator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private static MainActivity start(Intent intent) {
        // setup runs create, start and resume, so by the time it returns onCreate has built the
        // screen and handled the intent's link.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launch() {
        // Uses the package's launcher intent, which carries no data, so openLink changes nothing.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The view whose text or hint is exactly this, or null. */
    private static TextView shown(View view, String text) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Matching on String.valueOf of the hint turns a missing hint into "null" instead of
            // failing.
            return text.equals(textView.getText().toString()) || text.equals(String.valueOf(textView.getHint())) ? textView : null;
        }
        // Searches the children depth-first and returns the first match, so the earliest view in
        // layout order wins when texts repeat.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView shown(MainActivity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    private static void click(MainActivity activity, String text) {
        // A text that isn't shown makes shown return null, and this line then throws, failing the
        // test.
        shown(activity, text).performClick();
    }

    @Test
    public void launcherStartsTheAppWithTheModelPackStatus() throws Exception {
        assertNotNull(shown(launch(), "on-device model: Model pack missing. Ranked local intelligence stays active on this device."));
        assertTrue(app instanceof MainApplication);
        // The pack only needs to exist; an empty file switches the second launch to the installed
        // status.
        assertTrue(new File(app.getFilesDir(), MainActivity.MODEL_PACK_FILE).createNewFile());
        assertNotNull(shown(launch(), "on-device model: Model pack installed. Ranked local intelligence is active until the native model runtime is attached."));
    }

    @Test
    public void assistantButtonsShowTheEngineResultsForTheConversation() {
        MainActivity activity = launch();
        // The blank line becomes its own message, which is why the summary reports three messages
        // reviewed.
        shown(activity, "Conversation").setText("Please resend the invoice pdf\n\nCan we meet tomorrow at 5 pm?");
        shown(activity, "Message").setText("ok i will check it");
        String[][] results = {
                {"Rewrite", "Please share the latest invoice here so I can review it."},
                {"Fix grammar", "Ok I will check it."},
                {"Summarize", "Summary:\nMain point: Ok I will check it.\nNext action: Review And Confirm It"},
                {"Summarize chat", "Conversation summary:\nMessages reviewed: 3\nMain topic: documents, schedule, work\n"
                        + "People mentioned: Can\nKey details: resend, invoice, meet, tomorrow\nLatest: Ok I will check it.\n"
                        + "Action items:\n- Send Or Share The Invoice Pdf\n- Follow Up On Can We Meet Tomorrow At 5 Pm?\n"
                        + "- Review And Confirm It\nMood: neutral\nConfidence: 95%"},
                {"Reminder", "Reminder suggestion:\nTask: Send Or Share The Invoice Pdf\nWhen: Tomorrow At 5 Pm\n"
                        + "Based on: Ok I will check it.\nSuggested alert: 30 minutes before"},
                {"Scam check", "Scam check: low risk.\nSignals reviewed: no strong scam markers."},
                {"Replies", "Please resend the invoice here and I will check it.\nYes, tomorrow at 5 pm works for me.\n"
                        + "I will review the latest invoice once you share it."},
        };
        // Results are matched against the whole result text, and all clicks share one activity, so
        // each button replaces the previous result.
        for (String[] result : results) {
            click(activity, result[0]);
            assertNotNull(result[0], shown(activity, result[1]));
        }
    }

    @Test
    public void chosenToneIsStoredCheckedAndPlayedByTheNextPush() {
        MainActivity activity = launch();
        // With nothing stored, the label reads classic.
        click(activity, "Message tone: classic");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Index 3 is "pop" in the tone list; the preview plays at once because Message sound
        // defaults to on.
        shadowOf(dialog).clickOnItem(3);
        assertEquals("pop", app.getSharedPreferences("zenrolin", 0).getString("messageReceiveTone", null));
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());

        click(activity, "Message tone: pop");
        // Reopening the picker checks the stored tone's index.
        assertEquals(3, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        ZenrolinMessagingServiceTest.push("conversationId", "c1", "body", "Hi");
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(1).type());

        // With the sound turned off, the next push plays nothing, so the played count stays at
        // two.
        click(activity, "Message sound");
        ZenrolinMessagingServiceTest.push("conversationId", "c1", "body", "Hi again");
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void notificationsSwitchedOffShowAndCountNothing() {
        MainActivity activity = launch();
        // Clicking the switch turns it off and stores false under notificationsEnabled.
        click(activity, "Notifications");
        ZenrolinMessagingServiceTest.push("conversationId", "c1", "body", "Hi");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        click(activity, "Notifications");
        ZenrolinMessagingServiceTest.push("conversationId", "c1", "body", "Hi");
        // A count of 1 after re-enabling shows that the push sent while notifications were off was
        // not counted either.
        assertEquals(1, ZenrolinMessagingServiceTest.notification(manager, "c1").number);
    }

    @Test
    public void notificationLinksOpenTheChatAndTheDeclinedCall() {
        ZenrolinMessagingServiceTest.push("conversationId", "c1", "conversationTitle", "Team Asha", "body", "Hi");
        // The chat notification's tap intent is replayed as the launching intent, so the title
        // comes from its title parameter.
        Intent chat = shadowOf(ZenrolinMessagingServiceTest.notification(manager, "c1").contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, chat).setup();
        assertNotNull(shown(controller.get(), "Team Asha"));

        ZenrolinMessagingServiceTest.push("type", "call", "conversationId", "c9", "fromUserName", "Ravi");
        Notification.Action decline = ZenrolinMessagingServiceTest.notification(manager, "c9").actions[1];
        // The Decline action's intent reaches the running activity through onNewIntent, which must
        // cancel the call notification looked up by the chat id's hash.
        controller.newIntent(shadowOf(decline.actionIntent).getSavedIntent());
        assertNotNull(shown(controller.get(), "voice call with Ravi: declined"));
        assertNull(ZenrolinMessagingServiceTest.notification(manager, "c9"));
    }
}
