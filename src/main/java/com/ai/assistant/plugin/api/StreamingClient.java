package com.ai.assistant.plugin.api;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonObject;

/**
 * What OpenAiClient and AnthropicClient share: their settings, a completion as one system and one
 * user turn, and a streaming POST whose server-sent events are read as they arrive.
 */
abstract class StreamingClient implements AiClient {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    protected final String token;
    private final String url;
    private final String model;
    private final int maxTokens;

    StreamingClient(String token, String url, String model, int maxTokens) {
        this.token = token;
        this.url = url;
        this.model = model;
        this.maxTokens = maxTokens;
    }

    @Override
    public CompletableFuture<Void> generateCompletionStream(String systemPrompt, String userDocumentContent, Consumer<String> outputTokenConsumer) {
        return generateChatStream(List.of(new ChatMessage("system", systemPrompt), new ChatMessage("user", userDocumentContent)), outputTokenConsumer);
    }

    /** A request body with the model, max_tokens and streaming asked for. */
    protected JsonObject newBody() {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("max_tokens", maxTokens);
        body.addProperty("stream", true);
        return body;
    }

    protected HttpRequest.Builder newRequest() {
        return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json");
    }

    /**
     * Hands the data of each event, in order, to onData until it returns false or the stream ends.
     * The future completes exceptionally on a connection failure or a non-2xx answer.
     */
    protected static CompletableFuture<Void> post(HttpRequest.Builder request, JsonObject body, Predicate<String> onData) {
        HttpRequest httpRequest = request.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HTTP.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofLines()).thenAccept(response -> {
            try (Stream<String> lines = response.body()) {
                if (response.statusCode() / 100 != 2) {
                    throw new IllegalStateException("HTTP " + response.statusCode() + " from "
                            + httpRequest.uri() + ": " + lines.collect(Collectors.joining("\n")));
                }
                Iterator<String> it = lines.iterator();
                while (it.hasNext()) {
                    String line = it.next();
                    if (line.startsWith("data:") && !onData.test(line.substring(5).trim())) {
                        return;
                    }
                }
            }
        });
    }
}
