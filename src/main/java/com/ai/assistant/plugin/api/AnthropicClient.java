/*
 * Builds an Anthropic-style streaming request from a chat list and passes the reply's text to a
 * consumer as it arrives. System turns go into the body's top-level "system" field, and every
 * other turn is serialized with Gson into "messages". The request is posted through
 * StreamingClient.post with the token as the x-api-key header. The callback parses each event,
 * forwards the text of content_block_delta events and stops reading at message_stop.
 */
package com.ai.assistant.plugin.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Streams from an Anthropic messages endpoint, or a local server that speaks its protocol.
 */
public class AnthropicClient extends StreamingClient {

    public AnthropicClient(String token, String url, String model, int maxTokens) {
        super(token, url, model, maxTokens);
    }

    /**
     * A "system" turn goes into the request's top-level system field; the other turns are sent in order.
     */
    @Override
    public CompletableFuture<Void> generateChatStream(List<ChatMessage> messages, Consumer<String> outputTokenConsumer) {
        JsonObject body = newBody();
        JsonArray turns = new JsonArray();
        Gson gson = new Gson();
        for (ChatMessage message : messages) {
            // addProperty overwrites, so if the list holds several system turns, only the last one
            // is sent.
            if ("system".equals(message.role())) {
                body.addProperty("system", message.content());
            } else {
                turns.add(gson.toJsonTree(message));
            }
        }
        body.add("messages", turns);
        return post(newRequest().header("x-api-key", token).header("anthropic-version", "2023-06-01"), body, data -> {
            JsonObject event = JsonParser.parseString(data).getAsJsonObject();
            String type = event.get("type").getAsString();
            // Deltas that carry no "text" member are skipped rather than read.
            if ("content_block_delta".equals(type) && event.getAsJsonObject("delta").has("text")) {
                outputTokenConsumer.accept(event.getAsJsonObject("delta").get("text").getAsString());
            }
            // Returning false at message_stop makes post stop reading lines; every other event
            // type keeps the stream going.
            return !"message_stop".equals(type);
        });
    }
}
