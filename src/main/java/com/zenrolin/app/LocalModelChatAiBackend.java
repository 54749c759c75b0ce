/*
 * Implements ChatAiBackend by passing every analysis, rewrite, summary, detection and suggestion
 * call straight to one private ChatAiEngine, with arguments and results unchanged. The constructor
 * flag changes only readiness and the status text, never which engine does the work.
 */
package com.zenrolin.app;

import java.util.ArrayList;

final class LocalModelChatAiBackend implements ChatAiBackend {
    private final ChatAiEngine localEngine = new ChatAiEngine();
    /**
     * Fixed at construction; isReady returns it as is and statusLabel uses it to pick its message.
     */
    private final boolean modelPackReady;

    LocalModelChatAiBackend(boolean modelPackReady) {
        this.modelPackReady = modelPackReady;
    }

    @Override
    public ContextSnapshot analyze(String source, ArrayList<ChatMessage> recentMessages) {
        return localEngine.analyze(source, recentMessages);
    }

    @Override
    public String rewrite(String input, ContextSnapshot context) {
        return localEngine.rewrite(input, context);
    }

    @Override
    public String grammarFix(String input) {
        return localEngine.grammarFix(input);
    }

    @Override
    public String summarizeText(String input) {
        return localEngine.summarizeText(input);
    }

    @Override
    public String summarizeConversation(ArrayList<ChatMessage> recentMessages, ContextSnapshot context) {
        return localEngine.summarizeConversation(recentMessages, context);
    }

    @Override
    public String detectReminder(ContextSnapshot context) {
        return localEngine.detectReminder(context);
    }

    @Override
    public String detectScam(ContextSnapshot context) {
        return localEngine.detectScam(context);
    }

    @Override
    public String[] replySuggestions(ContextSnapshot context) {
        return localEngine.replySuggestions(context);
    }

    @Override
    public String backendName() {
        return "on-device model";
    }

    @Override
    public boolean isReady() {
        return modelPackReady;
    }

    @Override
    public String statusLabel() {
        // Both branches say the same local engine stays in use; only the wording about whether the
        // model pack is installed differs.
        return modelPackReady
                ? "Model pack installed. Ranked local intelligence is active until the native model runtime is attached."
                : "Model pack missing. Ranked local intelligence stays active on this device.";
    }
}
