/*
 * Pins ChatAiEngine's exact text for sample drafts: tone-driven rewrites, scam risk bands,
 * repeated text kept in grammar fixes and summaries, reply goals, a capped confidence score, and
 * answers for empty input. Each helper analyzes the draft with no recent messages and passes that
 * snapshot to the method under test.
 */
package com.zenrolin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class ChatAiEngineTest {
    private final ChatAiEngine engine = new ChatAiEngine();

    private String rewrite(String draft) {
        return engine.rewrite(draft, engine.analyze(draft, new ArrayList<>()));
    }

    private String scam(String text) {
        return engine.detectScam(engine.analyze(text, new ArrayList<>()));
    }

    @Test
    public void toneChoosesTheRewrite() {
        // Each expected string fixes one rewrite branch, so a change in how these drafts are
        // analyzed shows up here.
        assertEquals("Please share the latest invoice here so I can review it.", rewrite("send the invoice"));
        assertEquals("I understand this is important. I will check sorry late and update you shortly.", rewrite("sorry this is late"));
        assertEquals("Thanks, I appreciate it. I will take care of nice.", rewrite("nice"));
        assertEquals("Haan, I will check the schedule for kal and update you shortly.", rewrite("bhai kal milte"));
        assertEquals("Got it. I will check hello friend and reply shortly.", rewrite("hello there friend"));
    }

    @Test
    public void scamScoreBands() {
        // Results are checked by prefix only: "send otp now" must rank high, "urgent payment" must
        // fall in the middle band, and a lone "payment" and an everyday sentence must come out
        // low.
        assertTrue(scam("send otp now").startsWith("Scam warning: high risk."));
        assertTrue(scam("urgent payment").startsWith("Scam caution: verify first."));
        assertTrue(scam("payment").startsWith("Scam check: low risk."));
        assertTrue(scam("helping with the shopping").startsWith("Scam check: low risk."));
    }

    @Test
    public void repeatedWordsAndSentencesStay() {
        assertEquals("I am here. I am here.", engine.grammarFix("i am here. i am here."));
        // The long sentence is cut after a fixed run of words and ends in "...", while its
        // repeated words stay.
        assertTrue(engine.summarizeText("we need the file and the form and the key and the code and the date and the time and the place now")
                .contains("Main point: We need the file and the form and the key and the code and the date and the time and..."));
    }

    @Test
    public void helpRequestsGetTheHandoffGoal() {
        assertEquals("handoff", engine.analyze("the printer is not working", new ArrayList<>()).replyGoal);
        assertEquals("confirm", engine.analyze("ok, no", new ArrayList<>()).replyGoal);
    }

    @Test
    public void confidenceCountsEveryBonusUpToTheCap() {
        ArrayList<ChatMessage> recent = new ArrayList<>();
        for (String body : new String[]{"hi", "there"}) {
            ChatMessage message = new ChatMessage();
            message.body = body;
            recent.add(message);
        }
        // Two recent messages plus a question with a document, a day and a time give 96.
        assertEquals(96, engine.analyze("Can you confirm the invoice tomorrow at 5 pm?", recent).confidenceScore);
    }

    @Test
    public void nothingToRemindAndEmptyInputGiveTheEngineOwnAnswers() {
        assertEquals("No reminder phrase detected right now.", engine.detectReminder(engine.analyze("nice", new ArrayList<>())));
        // Empty input returns the empty string from every method checked, rather than a
        // placeholder text.
        ContextSnapshot empty = engine.analyze("", new ArrayList<>());
        assertEquals("", engine.rewrite("", empty));
        assertEquals("", engine.grammarFix(""));
        assertEquals("", engine.summarizeText(""));
        assertEquals("", engine.summarizeConversation(new ArrayList<>(), empty));
    }
}
