/*
 * Plain holder of what analysis extracts from a draft and recent messages: flags, detected values,
 * scores and lists that the rewrite, reminder, scam and reply methods read.
 */
package com.zenrolin.app;

import java.util.ArrayList;

/**
 * What ChatAiEngine.analyze finds in a draft and the recent messages.
 */
final class ContextSnapshot {
    String source;
    int recentCount;
    String mergedRecent;
    boolean hasQuestion;
    boolean asksForConfirmation;
    String detectedDay;
    String detectedTime;
    String detectedIntent;
    boolean hasScheduleIntent;
    boolean hasDocumentIntent;
    boolean hasUrgency;
    boolean hasMoneyRisk;
    boolean hasVerificationRisk;
    boolean hasGreeting;
    boolean hasPositiveTone;
    boolean hasNegativeTone;
    boolean asksForResend;
    boolean mentionsAttachment;
    String detectedLanguageHint;
    String suggestedTone;
    int urgencyScore;
    int riskScore;
    /**
     * Tests show values such as "handoff" for a report that something is not working and "confirm"
     * for "ok, no".
     */
    String replyGoal;
    int confidenceScore;
    /**
     * The lists are final and start empty, so readers can iterate them without null checks.
     */
    final ArrayList<String> themes = new ArrayList<>();
    final ArrayList<String> actionItems = new ArrayList<>();
    final ArrayList<String> riskSignals = new ArrayList<>();
    final ArrayList<String> people = new ArrayList<>();
    final ArrayList<String> keywords = new ArrayList<>();
}
