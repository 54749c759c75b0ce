/*
 * Turns chat text into a ContextSnapshot and builds replies, summaries, reminders and scam checks
 * from it, using word lists, plain substring tests and a few regular expressions, all on the
 * device. analyze is the entry point: it joins up to the last 14 message bodies with the source
 * text and fills the snapshot's flags, scores, themes, action items, risks, people and keywords in
 * a fixed order. rewrite, summarizeConversation, detectReminder, detectScam and replySuggestions
 * read that snapshot rather than scanning the messages again, so analyze has to run first and its
 * result is passed in. summarizeText builds its own snapshot, and grammarFix cleans the text
 * behind most of the output strings.
 */
package com.zenrolin.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no instance fields, only constant word tables, so each result depends only on the
 * arguments. Most word tests are plain substring checks on lowercased text, so an option also
 * fires inside a longer word, such as "pay" inside "payment". Only countWords insists on whole
 * words.
 */
final class ChatAiEngine implements ChatAiBackend {
    /**
     * findFirstMatch returns the first entry of this array that appears anywhere in the text, not
     * the one that comes earliest in the text. For "see you monday, not today" the detected day is
     * "today", because "today" is listed before "monday".
     */
    private static final String[] DAYS = {
            "today", "tonight", "tomorrow", "monday", "tuesday", "wednesday",
            "thursday", "friday", "saturday", "sunday", "aaj", "kal", "parso"
    };
    /**
     * Read only by fillThemes, where any match adds the "work" theme.
     */
    private static final String[] WORK_WORDS = {
            "work", "office", "client", "meeting", "invoice", "project", "report",
            "deadline", "approval", "team"
    };
    /**
     * Any substring match sets hasDocumentIntent, which then steers the theme, reply goal, tone,
     * focus and the extra document keyword.
     */
    private static final String[] DOCUMENT_WORDS = {
            "invoice", "pdf", "document", "attachment", "file", "resend", "share",
            "copy", "receipt", "report", "photo", "image", "screenshot", "apk", "zip", "excel", "sheet"
    };
    /**
     * Any match sets hasScheduleIntent. A detected day or time sets it on its own, even when none
     * of these words appear.
     */
    private static final String[] SCHEDULE_WORDS = {
            "meet", "meeting", "call", "schedule", "appointment", "remind", "deadline",
            "join", "visit", "dinner", "pickup", "tomorrow", "tonight", "today", "kal", "aaj"
    };
    /**
     * Feeds hasMoneyRisk (any match), the "payments" theme and riskScore. In riskScore each
     * distinct entry found adds one, so "payment" also counts "pay" and scores 2.
     */
    private static final String[] MONEY_WORDS = {
            "payment", "bank", "upi", "money", "transfer", "refund", "wallet",
            "account", "pay", "paid", "amount"
    };
    /**
     * Matched through countWords, whole words only, so "pin" does not fire inside "spinning". Each
     * distinct entry found adds three to riskScore.
     */
    private static final String[] RISK_WORDS = {
            "otp", "password", "pin", "login code", "security code", "verify now",
            "verification", "click here", "payment link", "gift", "prize", "urgent transfer"
    };
    /**
     * Any match sets hasUrgency, and each distinct entry found adds two to urgencyScore.
     */
    private static final String[] URGENT_WORDS = {
            "urgent", "asap", "immediately", "right now", "soon", "quickly", "jaldi", "today itself", "abhi"
    };
    /**
     * Any match sets hasPositiveTone. It makes the tone "warm" only when no Hinglish, urgency,
     * negative, document, schedule or confirmation signal was found first.
     */
    private static final String[] POSITIVE_WORDS = {
            "great", "thanks", "thank you", "awesome", "perfect", "nice", "good",
            "appreciate", "love", "happy"
    };
    /**
     * Any match sets hasNegativeTone. That gives the "supportive" tone unless Hinglish was
     * detected first, and the "concerned" mood unless urgency outranks it.
     */
    private static final String[] NEGATIVE_WORDS = {
            "angry", "bad", "issue", "problem", "late", "upset", "annoyed",
            "frustrated", "wrong", "failed", "sorry", "not working", "can't", "cannot"
    };
    /**
     * Any substring match marks the text as Hinglish, which overrides every other tone choice with
     * "friendly".
     */
    private static final String[] HINGLISH_WORDS = {
            "kripya", "namaste", "kal", "aaj", "bhai", "yaar", "haan", "nahi",
            "jaldi", "dhanyavaad", "bata", "karo"
    };
    /**
     * Checked with countWords in detectReplyGoal. A standalone "ok", "yes" or "no" is enough to
     * make the goal "confirm" when no risk flag came first.
     */
    private static final String[] CONFIRM_WORDS = {
            "confirm", "approve", "okay", "ok", "done", "works", "final", "agree", "yes", "no"
    };
    /**
     * Checked only in detectReplyGoal, after the risk, confirm, file, schedule and question goals
     * have been ruled out, and it gives "handoff".
     */
    private static final String[] HELP_WORDS = {
            "help", "fix", "issue", "problem", "not working", "error", "failed", "stuck", "unable"
    };

    /**
     * Order matters in this method. chooseTone and detectReplyGoal read the flags set before them,
     * and fillThemes and fillActions read the intent, schedule and document flags. fillKeywords
     * calls documentNoun, which reads mergedRecent, so mergedRecent must be set before it.
     */
    @Override
    public ContextSnapshot analyze(String source, ArrayList<ChatMessage> recentMessages) {
        ContextSnapshot snapshot = new ContextSnapshot();
        snapshot.source = safe(source);
        // The detections below run on this joined text, so an earlier message can set a flag that
        // the source alone would not.
        ArrayList<String> recent = collectRecent(snapshot.source, recentMessages, 14);
        String merged = joinStrings(recent, " ");
        // Locale.US keeps lowercasing independent of the device locale. merged keeps its case for
        // the time and name matching further down.
        String lower = merged.toLowerCase(Locale.US);

        snapshot.recentCount = recent.size();
        snapshot.mergedRecent = lower;
        // A "?" counts only when it is in the source itself, while question phrases count anywhere
        // in the recent text.
        snapshot.hasQuestion = hasQuestion(lower, snapshot.source);
        snapshot.asksForConfirmation = containsAny(lower, new String[]{"confirm", "is that okay", "let me know", "works for you", "can i", "should i"});
        snapshot.detectedDay = findFirstMatch(lower, DAYS);
        // Reads merged rather than lower, so the time keeps its original case, such as "5 PM".
        snapshot.detectedTime = findTimeReference(merged);
        snapshot.detectedIntent = detectIntent(lower);
        snapshot.hasScheduleIntent = snapshot.detectedDay != null
                || snapshot.detectedTime != null
                || containsAny(lower, SCHEDULE_WORDS);
        snapshot.hasDocumentIntent = containsAny(lower, DOCUMENT_WORDS);
        snapshot.hasUrgency = containsAny(lower, URGENT_WORDS);
        snapshot.hasMoneyRisk = containsAny(lower, MONEY_WORDS);
        // A whole-word match, unlike the substring tests around it.
        snapshot.hasVerificationRisk = countWords(lower, RISK_WORDS) > 0;
        // hasGreeting only decides the "greet" reply goal, which is the last choice before
        // "acknowledge".
        snapshot.hasGreeting = containsAny(lower, new String[]{"hello", "hi", "hey", "namaste", "good morning", "good evening"});
        snapshot.hasPositiveTone = containsAny(lower, POSITIVE_WORDS);
        snapshot.hasNegativeTone = containsAny(lower, NEGATIVE_WORDS);
        snapshot.asksForResend = containsAny(lower, new String[]{"resend", "send again", "share again", "bhej do", "dobara"});
        snapshot.mentionsAttachment = containsAny(lower, new String[]{"attachment", "screenshot", "pdf", "image", "photo", "document", "file"});
        snapshot.detectedLanguageHint = detectLanguageHint(lower);
        snapshot.suggestedTone = chooseTone(snapshot);
        // For "urgent, send asap by 5 pm": "urgent" and "asap" give 2 × 2 = 4, and the detected
        // time adds 1, for a total of 5. Repeating the same word adds nothing more.
        snapshot.urgencyScore = scoreMatches(lower, URGENT_WORDS) * 2 + (snapshot.detectedTime != null ? 1 : 0);
        // For "share otp for bank payment": "otp" is one whole risk word and gives 3 points. The
        // money substrings "payment", "bank" and "pay" add 3, for a total of 6.
        snapshot.riskScore = countWords(lower, RISK_WORDS) * 3 + scoreMatches(lower, MONEY_WORDS);
        snapshot.replyGoal = detectReplyGoal(snapshot, lower);
        fillThemes(snapshot, lower);
        // Gets the list of messages rather than the joined text, so each verb rule is tested
        // message by message.
        fillActions(snapshot, recent);
        fillRisks(snapshot, lower);
        // Names need the original capitalization, so this reads merged, not lower.
        fillPeople(snapshot, merged);
        fillKeywords(snapshot, merged);
        // Last, because it also reads the themes and action items.
        snapshot.confidenceScore = confidenceScore(snapshot);
        return snapshot;
    }

    /**
     * Picks one rewrite style from the suggested tone. Hinglish text has the tone "friendly",
     * which matches none of the three tone checks, so it reaches the Hinglish branch. Any other
     * unmatched tone, in practice "balanced", lands in balancedRewrite.
     */
    @Override
    public String rewrite(String input, ContextSnapshot context) {
        // Cleaning first means every branch builds on normalized text, and a blank input returns
        // "" before any focus work.
        String cleaned = grammarFix(input);
        if (cleaned.isEmpty()) {
            return "";
        }
        // The focus comes from the snapshot's document and schedule flags, then its intent, and
        // only then from the keywords of the cleaned input.
        String focus = strongestFocus(context, cleaned);
        if ("professional".equals(context.suggestedTone)) {
            return professionalRewrite(cleaned, context, focus);
        }
        if ("supportive".equals(context.suggestedTone)) {
            return supportiveRewrite(cleaned, focus);
        }
        if ("warm".equals(context.suggestedTone)) {
            return warmRewrite(cleaned, focus);
        }
        if ("hinglish".equals(context.detectedLanguageHint)) {
            return hinglishFriendlyRewrite(cleaned, focus);
        }
        return balancedRewrite(cleaned, context, focus);
    }

    /**
     * Cleans chat shorthand. Example: "u  there ??" has its spaces collapsed, "u" becomes "you",
     * the space before "?" is dropped, "??" shrinks to "?" and the first letter is capitalized,
     * giving "You there?". That result already ends in "?", so no period is added.
     */
    @Override
    public String grammarFix(String input) {
        String cleaned = safe(input).replaceAll("\\s+", " ");
        if (cleaned.isEmpty()) {
            return "";
        }
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put("\\bi\\b", "I");
        replacements.put("\\bcant\\b", "can't");
        replacements.put("\\bcannot\\b", "can't");
        replacements.put("\\bdont\\b", "don't");
        replacements.put("\\bwont\\b", "won't");
        replacements.put("\\bim\\b", "I'm");
        replacements.put("\\bive\\b", "I've");
        replacements.put("\\bill\\b", "I'll");
        replacements.put("\\bu\\b", "you");
        replacements.put("\\bur\\b", "your");
        replacements.put("\\bpls\\b", "please");
        replacements.put("\\bplz\\b", "please");
        replacements.put("\\bmsg\\b", "message");
        replacements.put("\\bmsgs\\b", "messages");
        replacements.put("\\bpdfs\\b", "PDFs");
        replacements.put("\\bpdf\\b", "PDF");
        replacements.put("\\bapk\\b", "APK");
        replacements.put("\\bvc\\b", "video call");
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            cleaned = cleaned.replaceAll("(?i)" + entry.getKey(), entry.getValue());
        }
        // Drops the spaces before punctuation, then shrinks any run of marks to its last mark, so
        // "wait..." becomes "wait.".
        cleaned = cleaned.replaceAll("\\s+([,.!?])", "$1")
                .replaceAll("([,.!?]){2,}", "$1");
        // Runs after the replacements, so a sentence that now starts with a replaced word is
        // capitalized too.
        cleaned = capitalizeSentenceStarts(cleaned);
        // Appends a period when no end mark is present, so every non-empty result ends in ".", "!"
        // or "?".
        if (!cleaned.endsWith(".") && !cleaned.endsWith("!") && !cleaned.endsWith("?")) {
            cleaned = cleaned + ".";
        }
        return cleaned;
    }

    /**
     * Uses the first sentence as the main point and the last sentence as the latest detail. The
     * action and urgency lines come from a fresh analyze with no recent messages, so only the
     * input itself feeds that snapshot.
     */
    @Override
    public String summarizeText(String input) {
        String cleaned = safe(input);
        if (cleaned.isEmpty()) {
            return "";
        }
        ArrayList<String> sentences = splitSentences(cleaned);
        String main = sentences.isEmpty() ? cleaned : sentences.get(0);
        // With a single sentence, next stays empty and no detail line is written.
        String next = sentences.size() > 1 ? sentences.get(sentences.size() - 1) : "";
        ContextSnapshot context = analyze(cleaned, new ArrayList<ChatMessage>());
        StringBuilder builder = new StringBuilder();
        builder.append("Summary:");
        builder.append("\nMain point: ").append(trimWords(grammarFix(main), 20));
        // Skips the detail when it repeats the main point, compared case-insensitively after
        // trimming.
        if (!next.isEmpty() && !sameMeaning(main, next)) {
            builder.append("\nLatest detail: ").append(trimWords(grammarFix(next), 18));
        }
        if (!context.actionItems.isEmpty()) {
            builder.append("\nNext action: ").append(cleanAction(context.actionItems.get(0)));
        }
        if (context.hasUrgency) {
            builder.append("\nPriority: urgent");
        }
        return builder.toString().trim();
    }

    /**
     * The message count and the latest line use a 12-message window. Themes, people, keywords,
     * actions, confidence and risks come from the snapshot, which analyze builds from up to 14
     * messages, so the two can cover different spans.
     */
    @Override
    public String summarizeConversation(ArrayList<ChatMessage> recentMessages, ContextSnapshot context) {
        ArrayList<String> recent = collectRecent(context.source, recentMessages, 12);
        // recent is empty only when no message has a body and the source is blank, and the
        // fallback then returns an empty string.
        if (recent.isEmpty()) {
            return summarizeText(context.source);
        }
        String latest = recent.get(recent.size() - 1);
        StringBuilder builder = new StringBuilder();
        builder.append("Conversation summary:");
        builder.append("\nMessages reviewed: ").append(recent.size());
        // analyze always leaves at least one theme, with "general conversation" as the fallback.
        builder.append("\nMain topic: ").append(joinStrings(context.themes, ", "));
        if (!context.people.isEmpty()) {
            builder.append("\nPeople mentioned: ").append(joinStrings(context.people, ", "));
        }
        if (!context.keywords.isEmpty()) {
            builder.append("\nKey details: ").append(joinStrings(firstKeywords(context.keywords, 4), ", "));
        }
        builder.append("\nLatest: ").append(trimWords(grammarFix(latest), 22));
        if (!context.actionItems.isEmpty()) {
            builder.append("\nAction items:");
            // The counter caps the list at three action items, taken in the order fillActions
            // produced them.
            int count = 0;
            for (String action : context.actionItems) {
                if (count >= 3) {
                    break;
                }
                builder.append("\n- ").append(cleanAction(action));
                count++;
            }
        } else {
            builder.append("\nAction items: none clearly detected");
        }
        builder.append("\nMood: ").append(detectMoodLabel(context));
        builder.append("\nConfidence: ").append(context.confidenceScore).append("%");
        if (!context.riskSignals.isEmpty()) {
            builder.append("\nCaution: ").append(joinStrings(context.riskSignals, ", "));
        }
        return builder.toString().trim();
    }

    @Override
    public String detectReminder(ContextSnapshot context) {
        // Declines only when all four signals are absent. Any detected intent also puts an action
        // item in place, so the last two checks mostly matter for snapshots built elsewhere.
        if (!context.hasScheduleIntent && context.detectedIntent == null && !context.asksForResend && context.actionItems.isEmpty()) {
            return "No reminder phrase detected right now.";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Reminder suggestion:");
        builder.append("\nTask: ").append(primaryAction(context));
        String when = formatWhen(context);
        // formatWhen gives, for example, "tomorrow at 5 pm", which capitalizeWords turns into
        // "Tomorrow At 5 Pm".
        builder.append("\nWhen: ").append(when.isEmpty() ? "time not fully specified" : capitalizeWords(when));
        String source = safe(context.source);
        if (!source.isEmpty()) {
            builder.append("\nBased on: ").append(trimWords(grammarFix(source), 18));
        }
        builder.append("\nSuggested alert: ").append(reminderLeadTime(context));
        return builder.toString().trim();
    }

    @Override
    public String detectScam(ContextSnapshot context) {
        int score = 0;
        if (context.hasVerificationRisk) {
            score += 4;
        }
        if (context.hasMoneyRisk) {
            score += 2;
        }
        if (context.hasUrgency) {
            score += 2;
        }
        // This link test needs "click here", "payment link" or "http". fillRisks flags any "link",
        // so the listed signals can name a link that adds no points here.
        if (context.mergedRecent.contains("click here") || context.mergedRecent.contains("payment link") || context.mergedRecent.contains("http")) {
            score += 3;
        }
        if (countWords(context.mergedRecent, new String[]{"password", "otp", "pin"}) > 0) {
            score += 4;
        }
        // The signals come from fillRisks, not from the points above, so a low score can still
        // list urgency or payment language.
        String reasons = context.riskSignals.isEmpty() ? "no strong scam markers" : joinStrings(context.riskSignals, ", ");
        if (score >= 7) {
            return "Scam warning: high risk.\nSignals: " + reasons + "\nDo not share OTPs, passwords, PINs, bank details, or payment codes.";
        }
        if (score >= 3) {
            return "Scam caution: verify first.\nSignals: " + reasons + "\nCheck the sender before clicking links or sending money.";
        }
        return "Scam check: low risk.\nSignals reviewed: " + reasons + ".";
    }

    /**
     * Each flag that is set adds its own scored candidates, and topThree returns the best three.
     * Any money or verification flag adds candidates scored 94 to 99, above every other score here
     * (88 at most), so those three protective replies fill the result whenever such a flag is set.
     */
    @Override
    public String[] replySuggestions(ContextSnapshot context) {
        // The focus comes from the source text only, not the joined recent text, for its keyword
        // fallback.
        String focus = strongestFocus(context, context.source);
        String when = formatWhen(context);
        ArrayList<ScoredReply> candidates = new ArrayList<>();
        if (context.hasVerificationRisk || context.hasMoneyRisk) {
            addCandidate(candidates, "I will verify this separately before sharing any details.", 98);
            addCandidate(candidates, "Please confirm this through the official channel first.", 94);
            addCandidate(candidates, "I can't share OTPs, passwords, or payment details here.", 99);
        }
        if (context.asksForResend || context.hasDocumentIntent) {
            addCandidate(candidates, "Please resend the " + documentNoun(context) + " here and I will check it.", 84);
            addCandidate(candidates, "I will review the latest " + documentNoun(context) + " once you share it.", 80);
            addCandidate(candidates, "Can you send the final copy again so I can confirm?", 78);
        }
        if (context.hasScheduleIntent) {
            // With "tomorrow" and "5 pm" detected, this reads "Yes, tomorrow at 5 pm works for
            // me.".
            addCandidate(candidates, when.isEmpty() ? "Yes, that timing works for me." : "Yes, " + when + " works for me.", 82);
            addCandidate(candidates, "Confirmed. Please remind me before the time as well.", 75);
            addCandidate(candidates, "Share the final details and I will be there.", 72);
        }
        if (context.hasUrgency) {
            addCandidate(candidates, "I saw this. I am checking it now.", 88);
            addCandidate(candidates, "Give me a few minutes and I will update you.", 83);
            addCandidate(candidates, "Understood. I will handle this as priority.", 80);
        }
        if (context.hasQuestion) {
            addCandidate(candidates, answerQuestionReply(context, focus), 86);
            addCandidate(candidates, "Let me verify this and confirm shortly.", 76);
            addCandidate(candidates, "Can you share one more detail so I can answer properly?", 70);
        }
        if (context.hasNegativeTone) {
            addCandidate(candidates, "I understand the concern. Let me check and fix it.", 84);
            addCandidate(candidates, "Sorry about that. I will look into it now.", 82);
            addCandidate(candidates, "I am checking the issue and will update you shortly.", 80);
        }
        if (context.hasPositiveTone) {
            addCandidate(candidates, "Perfect, thank you.", 72);
            addCandidate(candidates, "Great, I will take it forward.", 70);
            addCandidate(candidates, "Glad to hear that.", 65);
        }
        // "handoff" comes from help words when no stronger goal applies. The reply names the focus
        // when there is one.
        if ("handoff".equals(context.replyGoal)) {
            addCandidate(candidates, focus.isEmpty() ? "I will take this from here and update you soon." : "I will take care of " + focus + " and update you soon.", 79);
        }
        if ("clarify".equals(context.replyGoal)) {
            addCandidate(candidates, "Can you clarify the exact detail you need from me?", 78);
        }
        if ("hinglish".equals(context.detectedLanguageHint)) {
            addCandidate(candidates, focus.isEmpty() ? "Haan, I will check and update you." : "Haan, I will check " + focus + " and update you.", 81);
            addCandidate(candidates, "Theek hai, I will confirm shortly.", 76);
        }
        if (!context.keywords.isEmpty()) {
            addCandidate(candidates, "I will check " + joinStrings(firstKeywords(context.keywords, 2), " and ") + " and reply shortly.", 68);
        }
        // Fallback candidates are used only when no flag produced any. Their low scores (48 to 52)
        // keep the order as focus reply first, then "Got it", then "Thanks".
        if (candidates.isEmpty()) {
            addCandidate(candidates, "Got it. I will take a look.", 50);
            addCandidate(candidates, "Thanks for sharing this.", 48);
            addCandidate(candidates, focus.isEmpty() ? "Understood. I will reply shortly." : "Understood. I will check " + focus + " and reply.", 52);
        }
        return topThree(candidates);
    }

    @Override
    public String backendName() {
        return "local-context-ai";
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public String statusLabel() {
        return "Ready on device with ranked context intelligence";
    }

    /**
     * Returns the trimmed, non-empty bodies of the last limit messages in order, then the trimmed
     * source, unless it equals the last body. That way a source that is also the newest message is
     * not counted twice. A null list yields just the source.
     */
    private ArrayList<String> collectRecent(String source, ArrayList<ChatMessage> recentMessages, int limit) {
        ArrayList<String> recent = new ArrayList<>();
        if (recentMessages != null) {
            // The window is taken before empty bodies are dropped, so fewer than limit bodies can
            // come back.
            for (int i = Math.max(0, recentMessages.size() - limit); i < recentMessages.size(); i++) {
                String body = safe(recentMessages.get(i).body);
                if (!body.isEmpty()) {
                    recent.add(body);
                }
            }
        }
        String cleanSource = safe(source);
        if (!cleanSource.isEmpty() && (recent.isEmpty() || !recent.get(recent.size() - 1).equals(cleanSource))) {
            recent.add(cleanSource);
        }
        return recent;
    }

    /**
     * Adds themes in the fixed order documents, schedule, payments, work, personal. The fallback
     * guarantees at least one entry, so confidenceScore's theme bonus is always earned.
     */
    private void fillThemes(ContextSnapshot snapshot, String lower) {
        if (snapshot.hasDocumentIntent) {
            addUnique(snapshot.themes, "documents");
        }
        if (snapshot.hasScheduleIntent) {
            addUnique(snapshot.themes, "schedule");
        }
        if (containsAny(lower, MONEY_WORDS)) {
            addUnique(snapshot.themes, "payments");
        }
        if (containsAny(lower, WORK_WORDS)) {
            addUnique(snapshot.themes, "work");
        }
        if (containsAny(lower, new String[]{"family", "dinner", "home", "birthday", "friend", "college"})) {
            addUnique(snapshot.themes, "personal");
        }
        if (snapshot.themes.isEmpty()) {
            addUnique(snapshot.themes, "general conversation");
        }
    }

    /**
     * Builds action text per message. For "please send the invoice today", objectAfterVerb gives
     * "the invoice today", and cleanAction turns the line into "Send Or Share The Invoice Today".
     * The LinkedHashSet drops exact repeats across messages while keeping their first order.
     */
    private void fillActions(ContextSnapshot snapshot, ArrayList<String> recent) {
        LinkedHashSet<String> actions = new LinkedHashSet<>();
        for (String message : recent) {
            String lower = message.toLowerCase(Locale.US);
            if (containsAny(lower, new String[]{"send", "share", "resend", "bhej"})) {
                actions.add("Send or share " + objectAfterVerb(message));
            }
            if (containsAny(lower, new String[]{"review", "check", "verify", "confirm"})) {
                actions.add("Review and confirm " + objectAfterVerb(message));
            }
            if (containsAny(lower, new String[]{"meet", "call", "join", "visit", "remind"})) {
                // Uses the first nine words of the whole message, because meeting verbs have no
                // object extraction.
                actions.add("Follow up on " + trimWords(message, 9));
            }
        }
        if (snapshot.detectedIntent != null) {
            // An intent such as "document review" becomes "Document Review".
            actions.add(capitalizeWords(snapshot.detectedIntent));
        }
        if (snapshot.asksForConfirmation) {
            actions.add("Confirmation expected");
        }
        // Added only when the schedule intent comes with a concrete day or time, not from schedule
        // words alone.
        if (snapshot.hasScheduleIntent && (snapshot.detectedDay != null || snapshot.detectedTime != null)) {
            actions.add("Time-sensitive follow-up");
        }
        for (String action : actions) {
            addUnique(snapshot.actionItems, cleanAction(action));
        }
    }

    /**
     * Each risk flag maps to one readable signal, and the signals keep this order for the caution
     * and scam lines.
     */
    private void fillRisks(ContextSnapshot snapshot, String lower) {
        if (snapshot.hasVerificationRisk) {
            addUnique(snapshot.riskSignals, "verification or secret code request");
        }
        if (snapshot.hasMoneyRisk) {
            addUnique(snapshot.riskSignals, "payment language");
        }
        if (snapshot.hasUrgency) {
            addUnique(snapshot.riskSignals, "pressure or urgency");
        }
        if (lower.contains("click here") || lower.contains("link") || lower.contains("http")) {
            addUnique(snapshot.riskSignals, "external link prompt");
        }
    }

    /**
     * Collects up to five runs of one or two capitalized words, each a capital followed by at
     * least two lowercase letters, from the original-case text. Candidates that isLikelyName
     * rejects are skipped. All-caps words like "PDF" never match. The size check runs after each
     * find, so the loop ends once five names are stored.
     */
    private void fillPeople(ContextSnapshot snapshot, String merged) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\b([A-Z][a-z]{2,}(?:\\s+[A-Z][a-z]{2,})?)\\b").matcher(merged);
        while (matcher.find() && snapshot.people.size() < 5) {
            String name = matcher.group(1);
            if (isLikelyName(name)) {
                addUnique(snapshot.people, name);
            }
        }
    }

    /**
     * Rejects a candidate when any listed word appears inside it, so "Monday Report" and "Thanks"
     * are dropped.
     */
    private boolean isLikelyName(String name) {
        String lower = name.toLowerCase(Locale.US);
        return !containsAny(lower, new String[]{
                "today", "tomorrow", "monday", "tuesday", "wednesday", "thursday",
                "friday", "saturday", "sunday", "message", "summary", "conversation",
                "please", "thanks", "hello", "location", "contact"
        });
    }

    /**
     * Keywords go in this order: up to three text words, then the document noun, the day and the
     * time. firstKeywords later shows only the first few of them.
     */
    private void fillKeywords(ContextSnapshot snapshot, String merged) {
        ArrayList<String> words = keywordNouns(merged);
        for (String word : words) {
            addUnique(snapshot.keywords, word);
        }
        if (snapshot.hasDocumentIntent) {
            addUnique(snapshot.keywords, documentNoun(snapshot));
        }
        if (snapshot.detectedDay != null) {
            addUnique(snapshot.keywords, snapshot.detectedDay);
        }
        if (snapshot.detectedTime != null) {
            addUnique(snapshot.keywords, snapshot.detectedTime);
        }
    }

    /**
     * Counts how many distinct options occur as substrings, not how often they occur, so "urgent,
     * very urgent" scores 1 against URGENT_WORDS.
     */
    private int scoreMatches(String lower, String[] options) {
        int score = 0;
        for (String option : options) {
            if (lower.contains(option)) {
                score++;
            }
        }
        return score;
    }

    /**
     * Like scoreMatches, but an option counts only as a whole word, a plural "s" allowed: "pin"
     * matches "pins" but not "shopping", and "no" does not match "now" or "not working".
     */
    private int countWords(String text, String[] options) {
        int score = 0;
        for (String option : options) {
            // Pattern.quote keeps multi-word options like "login code" literal, and a new pattern
            // is compiled for each option on each call.
            if (java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(option) + "s?\\b").matcher(text).find()) {
                score++;
            }
        }
        return score;
    }

    /**
     * The first matching rule wins. Risk beats everything, so a money message that also asks
     * "confirm?" still gets "protect".
     */
    private String detectReplyGoal(ContextSnapshot snapshot, String lower) {
        if (snapshot.hasVerificationRisk || snapshot.hasMoneyRisk) {
            return "protect";
        }
        if (snapshot.asksForConfirmation || countWords(lower, CONFIRM_WORDS) > 0) {
            return "confirm";
        }
        if (snapshot.asksForResend || snapshot.hasDocumentIntent) {
            return "request-file";
        }
        if (snapshot.hasScheduleIntent) {
            return "schedule";
        }
        if (snapshot.hasQuestion) {
            return "answer";
        }
        if (containsAny(lower, HELP_WORDS)) {
            return "handoff";
        }
        if (snapshot.hasGreeting) {
            return "greet";
        }
        return "acknowledge";
    }

    /**
     * Starts at 45 and adds points per signal. Because themes are never empty, the floor is 53.
     * Three or more messages, an intent, actions, a day or time and a question sum to 100, which
     * is capped at 96.
     */
    private int confidenceScore(ContextSnapshot snapshot) {
        int score = 45;
        if (snapshot.recentCount >= 3) {
            score += 12;
        }
        if (snapshot.detectedIntent != null) {
            score += 12;
        }
        if (!snapshot.themes.isEmpty()) {
            score += 8;
        }
        if (!snapshot.actionItems.isEmpty()) {
            score += 10;
        }
        if (snapshot.detectedDay != null || snapshot.detectedTime != null) {
            score += 8;
        }
        if (snapshot.hasQuestion) {
            score += 5;
        }
        return Math.min(96, score);
    }

    private String professionalRewrite(String cleaned, ContextSnapshot context, String focus) {
        // Example: analyzing "Is 5 pm ok?" gives a schedule focus, so this returns "Could you
        // please confirm the schedule for 5 pm?".
        if (context.hasQuestion) {
            // Without a focus, the cleaned text is reused, with its end mark removed and its first
            // letter lowered, so it reads on after "confirm".
            return "Could you please confirm " + (focus.isEmpty() ? lowerFirst(removeTrailingPunctuation(cleaned)) : focus) + "?";
        }
        if (context.asksForResend || context.hasDocumentIntent) {
            return "Please share the latest " + documentNoun(context) + " here so I can review it.";
        }
        if (context.hasScheduleIntent) {
            String when = formatWhen(context);
            return when.isEmpty() ? "Please confirm the schedule details." : "Please confirm the schedule for " + when + ".";
        }
        // Falls back to the cleaned text when the professional tone came only from a confirmation
        // request.
        return cleaned;
    }

    /**
     * With no focus, the cleaned text follows the opening sentence. Otherwise a fixed promise
     * about the focus replaces the text.
     */
    private String supportiveRewrite(String cleaned, String focus) {
        if (focus.isEmpty()) {
            return "I understand this is important. " + cleaned;
        }
        return "I understand this is important. I will check " + focus + " and update you shortly.";
    }

    /**
     * Same shape as supportiveRewrite, with a thank-you opening instead.
     */
    private String warmRewrite(String cleaned, String focus) {
        if (focus.isEmpty()) {
            return "Thanks, I appreciate it. " + cleaned;
        }
        return "Thanks, I appreciate it. I will take care of " + focus + ".";
    }

    /**
     * With no focus, a follow-up sentence is appended to the cleaned text. Otherwise the reply
     * starts with "Haan".
     */
    private String hinglishFriendlyRewrite(String cleaned, String focus) {
        if (focus.isEmpty()) {
            return cleaned + " I will update you shortly.";
        }
        return "Haan, I will check " + focus + " and update you shortly.";
    }

    /**
     * Questions become a confirm request. With no focus and no question, the cleaned text is
     * returned unchanged.
     */
    private String balancedRewrite(String cleaned, ContextSnapshot context, String focus) {
        if (context.hasQuestion) {
            return "Can you confirm " + (focus.isEmpty() ? lowerFirst(removeTrailingPunctuation(cleaned)) : focus) + "?";
        }
        if (focus.isEmpty()) {
            return cleaned;
        }
        return "Got it. I will check " + focus + " and reply shortly.";
    }

    private String answerQuestionReply(ContextSnapshot context, String focus) {
        if (context.asksForConfirmation) {
            return "Yes, that works for me. Please confirm the final details.";
        }
        if (context.hasScheduleIntent) {
            String when = formatWhen(context);
            return when.isEmpty() ? "Yes, I can make time for that." : "Yes, I can make it " + when + ".";
        }
        return focus.isEmpty() ? "Yes, that should work from my side." : "Yes, I will check " + focus + " and confirm.";
    }

    /**
     * Priority is invoice, PDF, photo or image, APK, then file, so "invoice pdf attached" gives
     * "invoice".
     */
    private String documentNoun(ContextSnapshot context) {
        if (context.mergedRecent.contains("invoice")) {
            return "invoice";
        }
        if (context.mergedRecent.contains("pdf")) {
            return "PDF";
        }
        if (context.mergedRecent.contains("photo") || context.mergedRecent.contains("image")) {
            return "photo";
        }
        if (context.mergedRecent.contains("apk")) {
            return "APK";
        }
        return "file";
    }

    /**
     * The keyword fallback joins up to three words with spaces, such as "send budget numbers".
     */
    private String strongestFocus(ContextSnapshot context, String sourceText) {
        if (context.hasDocumentIntent) {
            return documentNoun(context);
        }
        if (context.hasScheduleIntent) {
            String when = formatWhen(context);
            return when.isEmpty() ? "the schedule" : "the schedule for " + when;
        }
        if (context.detectedIntent != null) {
            return context.detectedIntent;
        }
        ArrayList<String> keywords = keywordNouns(sourceText);
        if (!keywords.isEmpty()) {
            return joinStrings(keywords, " ");
        }
        return "";
    }

    /**
     * For "Please send the budget numbers before Friday", the text is lowercased and
     * non-alphanumerics become spaces. "please" is a stop word, and "send", "budget" and "numbers"
     * are taken, which stops the loop at three. Words under four letters are always skipped.
     */
    private ArrayList<String> keywordNouns(String text) {
        ArrayList<String> out = new ArrayList<>();
        String[] words = safe(text).toLowerCase(Locale.US).replaceAll("[^a-z0-9 ]", " ").split("\\s+");
        for (String word : words) {
            if (word.length() < 4 || isStopWord(word)) {
                continue;
            }
            addUnique(out, word);
            if (out.size() >= 3) {
                break;
            }
        }
        return out;
    }

    /**
     * Padding the word with spaces turns the substring test into whole-word equality against the
     * list.
     */
    private boolean isStopWord(String word) {
        return containsAny(" " + word + " ", new String[]{
                " the ", " and ", " you ", " that ", " this ", " with ", " from ",
                " have ", " will ", " can ", " please ", " your ", " here ",
                " there ", " about ", " just ", " need "
        });
    }

    /**
     * For "Can you check the updated budget sheet before lunch", this returns "the updated budget
     * sheet before lunch". A match returns lowercased text, and a miss returns the first eight
     * words of the original.
     */
    private String objectAfterVerb(String message) {
        String lower = safe(message).toLowerCase(Locale.US);
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\b(send|share|resend|review|check|confirm|verify)\\b\\s+(.*)", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(lower);
        if (matcher.find()) {
            return trimWords(matcher.group(2), 8);
        }
        return trimWords(message, 8);
    }

    /**
     * Urgency wins over a known day or time, giving the shorter alert.
     */
    private String reminderLeadTime(ContextSnapshot context) {
        if (context.hasUrgency) {
            return "10 minutes before";
        }
        if (context.detectedDay != null || context.detectedTime != null) {
            return "30 minutes before";
        }
        return "when a time is added";
    }

    /**
     * The first match wins, so an urgent complaint is labelled "urgent", not "concerned".
     */
    private String detectMoodLabel(ContextSnapshot context) {
        if (context.hasUrgency) {
            return "urgent";
        }
        if (context.hasNegativeTone) {
            return "concerned";
        }
        if (context.hasPositiveTone) {
            return "positive";
        }
        if (context.hasQuestion) {
            return "needs response";
        }
        return "neutral";
    }

    /**
     * The first matching group wins, so "resend the invoice" gives "resend" even though "invoice"
     * also names a document.
     */
    private String detectIntent(String lower) {
        if (containsAny(lower, new String[]{"resend", "send again", "share again"})) {
            return "resend";
        }
        if (containsAny(lower, new String[]{"invoice", "pdf", "document", "file"})) {
            return "document review";
        }
        if (containsAny(lower, new String[]{"meet", "meeting", "appointment", "schedule"})) {
            return "meeting";
        }
        if (containsAny(lower, new String[]{"call", "video call", "voice call"})) {
            return "call";
        }
        if (containsAny(lower, new String[]{"pay", "payment", "transfer"})) {
            return "payment";
        }
        if (containsAny(lower, new String[]{"confirm", "approve", "verify"})) {
            return "confirmation";
        }
        return null;
    }

    /**
     * The "?" check reads the trimmed source, while the phrases are matched in the joined
     * lowercased text.
     */
    private boolean hasQuestion(String lower, String source) {
        return safe(source).contains("?") || containsAny(lower, new String[]{
                "can you", "could you", "will you", "should i", "can i", "what", "where", "when", "why", "how"
        });
    }

    /**
     * Every text entry point goes through here, so null becomes "" and surrounding whitespace is
     * removed.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A plain substring test that stops at the first option found.
     */
    private boolean containsAny(String text, String[] options) {
        for (String option : options) {
            if (text.contains(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the option in array order, not in text order, as the DAYS example shows.
     */
    private String findFirstMatch(String text, String[] options) {
        for (String option : options) {
            if (text.contains(option)) {
                return option;
            }
        }
        return null;
    }

    /**
     * The first pattern needs "AM", "PM", "am" or "pm" in one case, with optional minutes, such as
     * "7:30 PM" or "7pm". The second, case-insensitive pattern catches forms like "7 Pm" or "7
     * baje" and returns the whole match.
     */
    private String findTimeReference(String text) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\b(\\d{1,2}(?::\\d{2})?\\s?(?:AM|PM|am|pm))\\b").matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        java.util.regex.Matcher shortMatcher = java.util.regex.Pattern.compile("\\b(\\d{1,2})\\s?(?:baje|pm|am)\\b", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(text);
        if (shortMatcher.find()) {
            return shortMatcher.group(0);
        }
        return null;
    }

    /**
     * Any Hinglish word found as a substring makes the hint "hinglish". Otherwise the hint is
     * "english".
     */
    private String detectLanguageHint(String merged) {
        if (containsAny(merged, HINGLISH_WORDS)) {
            return "hinglish";
        }
        return "english";
    }

    /**
     * Priority is Hinglish, then urgency or negative tone, then document, schedule or
     * confirmation, then positive tone. rewrite and the Hinglish reply branch rely on the
     * "friendly" and "hinglish" values it uses.
     */
    private String chooseTone(ContextSnapshot snapshot) {
        if ("hinglish".equals(snapshot.detectedLanguageHint)) {
            return "friendly";
        }
        if (snapshot.hasUrgency || snapshot.hasNegativeTone) {
            return "supportive";
        }
        if (snapshot.hasDocumentIntent || snapshot.hasScheduleIntent || snapshot.asksForConfirmation) {
            return "professional";
        }
        if (snapshot.hasPositiveTone) {
            return "warm";
        }
        return "balanced";
    }

    /**
     * Trims the value and skips null, empty and exact (case-sensitive) duplicates, so lists keep
     * their first-seen order.
     */
    private void addUnique(ArrayList<String> list, String value) {
        if (value == null) {
            return;
        }
        String clean = value.trim();
        if (!clean.isEmpty() && !list.contains(clean)) {
            list.add(clean);
        }
    }

    /**
     * The first action item wins, and it is already capitalized word by word.
     */
    private String primaryAction(ContextSnapshot snapshot) {
        if (!snapshot.actionItems.isEmpty()) {
            return cleanAction(snapshot.actionItems.get(0));
        }
        if (snapshot.asksForResend) {
            return "Resend the requested " + documentNoun(snapshot);
        }
        if (snapshot.detectedIntent != null) {
            return capitalizeWords(snapshot.detectedIntent);
        }
        return "Follow up on the conversation";
    }

    /**
     * Joins the day and time with " at " only when both exist, such as "tomorrow at 5 pm". With
     * neither it returns "", which callers test to choose their wording.
     */
    private String formatWhen(ContextSnapshot snapshot) {
        StringBuilder builder = new StringBuilder();
        if (snapshot.detectedDay != null) {
            builder.append(snapshot.detectedDay);
        }
        if (snapshot.detectedTime != null) {
            if (builder.length() > 0) {
                builder.append(" at ");
            }
            builder.append(snapshot.detectedTime);
        }
        return builder.toString().trim();
    }

    private String lowerFirst(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // Lowers only the first character, so "When is it" becomes "when is it" and the rest keeps
        // its case.
        return value.substring(0, 1).toLowerCase(Locale.US) + value.substring(1);
    }

    private String removeTrailingPunctuation(String value) {
        // Removes the whole trailing run of marks, so "done?!" becomes "done".
        return value.replaceAll("[.!?]+$", "").trim();
    }

    /**
     * Uppercases only the first character of each word and leaves the rest, so "PDF review"
     * becomes "PDF Review". Runs of whitespace collapse to single spaces.
     */
    private String capitalizeWords(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        String[] parts = value.split("\\s+");
        ArrayList<String> out = new ArrayList<>();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            out.add(part.substring(0, 1).toUpperCase(Locale.US) + part.substring(1));
        }
        return joinStrings(out, " ");
    }

    private String capitalizeSentenceStarts(String value) {
        // Splits after ".", "!" or "?" followed by whitespace, so "ok. see you" becomes "Ok. See
        // you".
        String[] parts = value.split("(?<=[.!?])\\s+");
        ArrayList<String> out = new ArrayList<>();
        for (String part : parts) {
            String clean = safe(part);
            if (clean.isEmpty()) {
                continue;
            }
            out.add(clean.substring(0, 1).toUpperCase(Locale.US) + clean.substring(1));
        }
        return joinStrings(out, " ");
    }

    /**
     * Uses the same split as capitalizeSentenceStarts and drops parts that are blank once trimmed.
     */
    private ArrayList<String> splitSentences(String value) {
        ArrayList<String> sentences = new ArrayList<>();
        for (String part : safe(value).split("(?<=[.!?])\\s+")) {
            String clean = safe(part);
            if (!clean.isEmpty()) {
                sentences.add(clean);
            }
        }
        if (sentences.isEmpty() && !safe(value).isEmpty()) {
            sentences.add(safe(value));
        }
        return sentences;
    }

    /**
     * Text with at most maxWords words comes back trimmed and unchanged. Longer text keeps its
     * first maxWords words plus "...", so 22 words with a limit of 20 give 20 words and "...".
     * Blank input gives "".
     */
    private String trimWords(String value, int maxWords) {
        String[] words = safe(value).split("\\s+");
        if (words.length <= maxWords) {
            return safe(value);
        }
        ArrayList<String> trimmed = new ArrayList<>();
        for (int i = 0; i < maxWords; i++) {
            trimmed.add(words[i]);
        }
        return joinStrings(trimmed, " ") + "...";
    }

    /**
     * Strips an "Action:" marker and collapses spaces before title-casing. Blank input becomes
     * "Follow up".
     */
    private String cleanAction(String action) {
        String clean = safe(action).replaceAll("\\s+", " ").replace("Action:", "").trim();
        if (clean.isEmpty()) {
            return "Follow up";
        }
        return capitalizeWords(clean);
    }

    /**
     * Compares case-insensitively after trimming, with no deeper meaning check.
     */
    private boolean sameMeaning(String first, String second) {
        return safe(first).equalsIgnoreCase(safe(second));
    }

    /**
     * Cleans each reply first, so duplicates are compared in their final form. A repeat keeps one
     * entry at the higher of the two scores.
     */
    private void addCandidate(ArrayList<ScoredReply> replies, String text, int score) {
        String clean = grammarFix(text);
        if (clean.isEmpty()) {
            return;
        }
        for (ScoredReply reply : replies) {
            if (reply.text.equalsIgnoreCase(clean)) {
                reply.score = Math.max(reply.score, score);
                return;
            }
        }
        replies.add(new ScoredReply(clean, score));
    }

    private String[] topThree(ArrayList<ScoredReply> candidates) {
        // Swaps any later entry with a higher score into place, which sorts by score from high to
        // low. Equal scores may end up in a different order from the one they were added in.
        for (int i = 0; i < candidates.size(); i++) {
            for (int j = i + 1; j < candidates.size(); j++) {
                if (candidates.get(j).score > candidates.get(i).score) {
                    ScoredReply temp = candidates.get(i);
                    candidates.set(i, candidates.get(j));
                    candidates.set(j, temp);
                }
            }
        }
        ArrayList<String> replies = new ArrayList<>();
        for (ScoredReply candidate : candidates) {
            addUnique(replies, candidate.text);
            if (replies.size() >= 3) {
                break;
            }
        }
        return firstThree(replies);
    }

    /**
     * Returns up to limit distinct keywords in their stored order.
     */
    private ArrayList<String> firstKeywords(ArrayList<String> keywords, int limit) {
        ArrayList<String> out = new ArrayList<>();
        for (String keyword : keywords) {
            addUnique(out, keyword);
            if (out.size() >= limit) {
                break;
            }
        }
        return out;
    }

    private String[] firstThree(ArrayList<String> replies) {
        // One pass adds up to three distinct fallbacks, which brings the list to at least three
        // entries, so the loop ends and three replies are always returned.
        while (replies.size() < 3) {
            addUnique(replies, "Understood. I will reply shortly.");
            addUnique(replies, "Thanks for sharing this.");
            addUnique(replies, "I will check and update you.");
        }
        return new String[]{replies.get(0), replies.get(1), replies.get(2)};
    }

    /**
     * Joins the values in their order, repeats included, so a repeated sentence in
     * capitalizeSentenceStarts or a repeated word in trimWords stays in the result.
     */
    private String joinStrings(ArrayList<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (String value : values) {
            if (index > 0) {
                builder.append(separator);
            }
            builder.append(value);
            index++;
        }
        return builder.toString();
    }

    /**
     * text is fixed after grammarFix, and score stays mutable so addCandidate can raise it when
     * the same reply is offered again.
     */
    private static final class ScoredReply {
        final String text;
        int score;

        ScoredReply(String text, int score) {
            this.text = text;
            this.score = score;
        }
    }
}
