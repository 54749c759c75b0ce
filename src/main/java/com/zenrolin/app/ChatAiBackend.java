/*
 * Declares the assistant's operations: analyze turns a draft and recent messages into a
 * ContextSnapshot, and most other methods read that snapshot rather than the raw text. The last
 * three methods report which backend runs and its state.
 */
package com.zenrolin.app;

import java.util.ArrayList;

/**
 * The chat assistant's operations; MainActivity calls them on the backend it creates.
 */
interface ChatAiBackend {
    ContextSnapshot analyze(String source, ArrayList<ChatMessage> recentMessages);

    String rewrite(String input, ContextSnapshot context);

    String grammarFix(String input);

    String summarizeText(String input);

    String summarizeConversation(ArrayList<ChatMessage> recentMessages, ContextSnapshot context);

    String detectReminder(ContextSnapshot context);

    String detectScam(ContextSnapshot context);

    String[] replySuggestions(ContextSnapshot context);

    String backendName();

    boolean isReady();

    String statusLabel();
}
