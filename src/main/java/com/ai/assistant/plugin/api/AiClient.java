package com.ai.assistant.plugin.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Unified Interface for AI API interactions.
 * Passing output stream parts dynamically via callback consumers.
 */
public interface AiClient {
    /**
     * Sends code completion request with a specific system prompt and user code context.
     */
    CompletableFuture<Void> generateCompletionStream(String systemPrompt, String userDocumentContent, Consumer<String> outputTokenConsumer);

    /**
     * Sends conversational chat turns to completions/messages API.
     */
    CompletableFuture<Void> generateChatStream(List<ChatMessage> messages, Consumer<String> outputTokenConsumer);
}
