/*
 * Builds the whole screen in code: a header with the backend status, conversation and message
 * fields, a grid of assistant buttons that write into a result view, and switches and tone pickers
 * stored in the "zenrolin" preferences. Each assistant button re-reads both fields, analyzes them
 * and shows one backend result. Tone choices go through showTonePicker and showPremiumChoice into
 * the same preferences and relabel the buttons. Links in the launching intent or a later one go
 * through openLink, which rewrites the title and may cancel a call notification.
 */
package com.zenrolin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The one screen: the chat assistant on a conversation and a draft, the notification settings
 * that ZenrolinMessagingService reads, and the chat or call that a zenrolin:// link opens.
 */
public class MainActivity extends Activity {
    /**
     * Name of the model pack in the app's files directory; only its existence is checked, in
     * onCreate.
     */
    static final String MODEL_PACK_FILE = "zenrolin-model.pack";
    /**
     * The picker's tapped index maps straight into this array, and a stored name is found again by
     * its position here.
     */
    private static final String[] TONES = {"classic", "soft", "pulse", "pop", "silent"};
    /**
     * The position in this array is the action number that runAssistant switches on, so reordering
     * these changes which backend call each button makes.
     */
    private static final String[] ASSISTANT_ACTIONS = {
            "Rewrite", "Fix grammar", "Summarize", "Summarize chat", "Reminder", "Scam check", "Replies"
    };

    private ChatAiBackend assistant;
    private SharedPreferences prefs;
    private LinearLayout column;
    private TextView titleView;
    private EditText conversationField;
    private EditText messageField;
    private TextView resultView;
    private Button messageToneButton;
    private Button callToneButton;

    /**
     * Receives the index of the tapped item in a single-choice dialog.
     */
    interface PremiumChoiceHandler {
        void onChoose(int index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("zenrolin", MODE_PRIVATE);
        // The pack is checked once per activity creation, so installing it only changes the
        // backend on a later launch.
        assistant = new LocalModelChatAiBackend(new File(getFilesDir(), MODEL_PACK_FILE).exists());
        // Twelve density-independent pixels converted to pixels and truncated; at density 2.0 this
        // is 24.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);

        LinearLayout header = new LinearLayout(this);
        header.setBackgroundColor(getColor(R.color.zenrolin_surface));
        header.setPadding(pad, pad, pad, pad);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.zenrolin_logo);
        header.addView(logo);
        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.VERTICAL);
        heading.setPadding(pad, 0, 0, 0);
        titleView = new TextView(this);
        titleView.setText(R.string.app_name);
        titleView.setTextSize(22);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        heading.addView(titleView);
        TextView status = new TextView(this);
        // Shows the backend name, a colon and its status label, set once here and not refreshed.
        status.setText(assistant.backendName() + ": " + assistant.statusLabel());
        status.setTextColor(getColor(R.color.zenrolin_muted));
        heading.addView(status);
        header.addView(heading);
        column.addView(header);

        conversationField = field("Conversation");
        conversationField.setMinLines(3);
        messageField = field("Message");
        LinearLayout row = null;
        // Starts a new row at every third button, so the seven actions fill rows of three, three
        // and one; with width 0 and weight 1, the last button spans its row. row is never null at
        // addView, because i = 0 starts the first row.
        for (int i = 0; i < ASSISTANT_ACTIONS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                column.addView(row);
            }
            int action = i;
            Button button = new Button(this);
            button.setText(ASSISTANT_ACTIONS[i]);
            // The listener reads resultView only on click, after it has been created below.
            button.setOnClickListener(v -> resultView.setText(runAssistant(action)));
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        resultView = new TextView(this);
        resultView.setBackgroundColor(getColor(R.color.zenrolin_surface_elevated));
        resultView.setPadding(pad, pad, pad, pad);
        column.addView(resultView);

        TextView settings = new TextView(this);
        settings.setText("Settings");
        settings.setTypeface(Typeface.DEFAULT_BOLD);
        settings.setPadding(0, pad, 0, 0);
        column.addView(settings);
        // Each switch defaults to on when its key is missing, the same default the tone buttons
        // read for preview.
        toggle("Notifications", "notificationsEnabled");
        toggle("Message sound", "messageReceiveSound");
        toggle("Call sound", "callReceiveSound");
        messageToneButton = new Button(this);
        // preview is read when the button is clicked, so turning off the sound switch stops the
        // picker from playing the chosen tone.
        messageToneButton.setOnClickListener(v -> showTonePicker("messageReceiveTone", TONES, false,
                prefs.getBoolean("messageReceiveSound", true)));
        column.addView(messageToneButton);
        callToneButton = new Button(this);
        callToneButton.setOnClickListener(v -> showTonePicker("callReceiveTone", TONES, true,
                prefs.getBoolean("callReceiveSound", true)));
        column.addView(callToneButton);
        // Must run after both tone buttons exist; it sets their labels from the stored or default
        // tone.
        showTones();

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        // Handles a link in the launching intent only after the views exist, since openLink writes
        // titleView.
        openLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest intent for anything that reads it later.
        setIntent(intent);
        openLink(intent);
    }

    private EditText field(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        column.addView(field);
        return field;
    }

    private void toggle(String label, String key) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setChecked(prefs.getBoolean(key, true));
        toggle.setOnCheckedChangeListener((view, on) -> prefs.edit().putBoolean(key, on).apply());
        column.addView(toggle);
    }

    /**
     * Each click rebuilds the conversation from the text field, one ChatMessage per line, and
     * analyzes the current draft against it before dispatching. split keeps interior empty lines,
     * so "a\n\nb" gives three messages. It drops trailing empty lines, and an empty field gives
     * one empty message.
     */
    private String runAssistant(int action) {
        String message = messageField.getText().toString();
        ArrayList<ChatMessage> conversation = new ArrayList<>();
        for (String line : conversationField.getText().toString().split("\n")) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.body = line;
            conversation.add(chatMessage);
        }
        ContextSnapshot snapshot = assistant.analyze(message, conversation);
        switch (action) {
            case 0:
                return assistant.rewrite(message, snapshot);
            case 1:
                return assistant.grammarFix(message);
            case 2:
                return assistant.summarizeText(message);
            case 3:
                return assistant.summarizeConversation(conversation, snapshot);
            case 4:
                return assistant.detectReminder(snapshot);
            case 5:
                return assistant.detectScam(snapshot);
            // Action 6, Replies, and any other index join the suggestions one per line.
            default:
                return TextUtils.join("\n", assistant.replySuggestions(snapshot));
        }
    }

    /**
     * A chat link shows the chat's title; a call link shows the call, and Answer or Decline
     * (callAction) also removes the call's notification, whose id the service took from the chat
     * id, else from the link without callAction.
     */
    private void openLink(Intent intent) {
        Uri link = intent.getData();
        // Only the zenrolin scheme is handled; a link with any other scheme, or no data at all,
        // leaves the screen unchanged.
        if (link == null || !"zenrolin".equals(link.getScheme())) return;
        if ("chat".equals(link.getHost())) {
            titleView.setText(link.getQueryParameter("title"));
            return;
        }
        // Any host other than chat is handled as a call link from here on.
        String callAction = link.getQueryParameter("callAction");
        // A missing parameter prints as "null". A decline link for a voice call from Ravi gives
        // "voice call with Ravi: declined".
        titleView.setText(link.getQueryParameter("type") + " call with " + link.getQueryParameter("fromUserName")
                + ": " + (callAction == null ? link.getQueryParameter("state") : callAction));
        if (callAction != null) {
            String chatId = link.getLastPathSegment();
            String deep = link.toString().replace("&callAction=" + callAction, "");
            getSystemService(NotificationManager.class).cancel(chatId == null ? deep.hashCode() : chatId.hashCode());
        }
    }

    private void showTones() {
        messageToneButton.setText("Message tone: " + ZenrolinMessagingService.configuredTone(prefs, "messageReceiveTone", false));
        callToneButton.setText("Call tone: " + ZenrolinMessagingService.configuredTone(prefs, "callReceiveTone", true));
    }

    void showTonePicker(String key, String[] options, boolean call, boolean preview) {
        // A stored tone that is not among the options gives index -1, which leaves no item
        // checked.
        String tone = ZenrolinMessagingService.configuredTone(prefs, key, call);
        showPremiumChoice(call ? "Call tone" : "Message tone", options, Arrays.asList(options).indexOf(tone),
                new MainActivity$$ExternalSyntheticLambda305(this, key, options, call, preview));
    }

    /**
     * The app's styled single-choice dialog: a tap closes it and hands the index on.
     */
    void showPremiumChoice(String title, String[] options, int checked, PremiumChoiceHandler handler) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.ThemeOverlay_Zenrolin_Dialog)
                .setTitle(title)
                .setSingleChoiceItems(options, checked, (choice, index) -> {
                    // Dismisses first and then calls the handler, so the handler runs while the
                    // dialog is closing.
                    choice.dismiss();
                    handler.onChoose(index);
                })
                .show();
        // The window background is set after show(), once the dialog window exists.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.zenrolin_dialog_background);
    }

    /**
     * Static entry that applies one tone choice to the given activity by forwarding to the private
     * method below.
     */
    public static void applyToneChoice(MainActivity activity, String key, String[] options,
            boolean call, boolean preview, int index) {
        activity.lambda$showTonePicker$238(key, options, call, preview, index);
    }

    private void lambda$showTonePicker$238(String key, String[] options, boolean call, boolean preview, int index) {
        // Stores the chosen name by index, refreshes both button labels, and then plays the tone
        // only when preview was on at click time.
        prefs.edit().putString(key, options[index]).apply();
        showTones();
        if (preview) ZenrolinMessagingService.playTone(options[index], call);
    }
}
