/*
 * Builds an OpenAI-style streaming request in which the whole message list, system turn included,
 * is serialized as "messages" and the token is sent as a Bearer header. The callback stops at the
 * "[DONE]" marker and forwards the delta content of the first choice in each chunk.
 */
package com.ai.assistant.plugin.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Streams from an OpenAI chat completions endpoint, or a local server that speaks its protocol.
 */
public class OpenAiClient extends StreamingClient {

    public OpenAiClient(String token, String url, String model, int maxTokens) {
        super(token, url, model, maxTokens);
    }

    @Override
    public CompletableFuture<Void> generateChatStream(List<ChatMessage> messages, Consumer<String> outputTokenConsumer) {
        JsonObject body = newBody();
        body.add("messages", new Gson().toJsonTree(messages));
        return post(newRequest().header("Authorization", "Bearer " + token), body, data -> {
            // "[DONE]" is not JSON, so it must be checked before parsing, or JsonParser would fail
            // on the last event.
            if ("[DONE]".equals(data)) {
                return false;
            }
            // Chunks without text (the role, the finish reason, usage) have no delta content.
            JsonArray choices = JsonParser.parseString(data).getAsJsonObject().getAsJsonArray("choices");
            // Only the first choice is read; a chunk with a missing or empty choices array passes
            // nothing on.
            if (choices != null && !choices.isEmpty()) {
                JsonObject delta = choices.get(0).getAsJsonObject().getAsJsonObject("delta");
                JsonElement content = delta == null ? null : delta.get("content");
                // A JSON null content is skipped, because getAsString on a JsonNull throws.
                if (content != null && !content.isJsonNull()) {
                    outputTokenConsumer.accept(content.getAsString());
                }
            }
            // True keeps reading, even after chunks that held no text.
            return true;
        });
    }
}
