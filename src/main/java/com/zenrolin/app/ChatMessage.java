package com.zenrolin.app;

/**
 * One message of the conversation that the assistant reads.
 */
final class ChatMessage {
    String body;
}
