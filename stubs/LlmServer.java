/*
 * LLM server stand-in, for runs and tests only: not a model and not the providers' servers.
 * A small local HTTP server that speaks the two streamed (server-sent events) protocols the
 * plug-in's clients use: OpenAI chat completions on /v1/chat/completions and Anthropic messages on
 * /v1/messages. It answers by echoing the content of the last message it was sent, one chunk per
 * word with the whitespace after it, at most max_tokens chunks. Other paths answer 404.
 *
 * Start (after the build has put Gson in target/eclipse/plugins), on port 11434 unless given one:
 *   java -cp target/eclipse/plugins/gson-2.10.1.jar stubs/LlmServer.java [port]
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LlmServer {

    private static final Gson GSON = new Gson();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 11434);
        System.out.println("LLM server stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/chat/completions", exchange -> echo(exchange, false));
        server.createContext("/v1/messages", exchange -> echo(exchange, true));
        server.start();
        return server;
    }

    private static void echo(HttpExchange exchange, boolean anthropic) throws IOException {
        JsonObject request = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray messages = request.getAsJsonArray("messages");
        String text = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
        int maxTokens = request.has("max_tokens") ? request.get("max_tokens").getAsInt() : Integer.MAX_VALUE;
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            Matcher word = Pattern.compile("\\S*\\s*").matcher(text);
            for (int n = 0; n < maxTokens && word.find() && !word.group().isEmpty(); n++) {
                Object event = anthropic
                        ? Map.of("type", "content_block_delta", "delta", Map.of("type", "text_delta", "text", word.group()))
                        : Map.of("choices", List.of(Map.of("delta", Map.of("content", word.group()))));
                send(out, anthropic ? "content_block_delta" : null, GSON.toJson(event));
            }
            if (anthropic) {
                send(out, "message_stop", "{\"type\":\"message_stop\"}");
            } else {
                send(out, null, "[DONE]");
            }
        }
    }

    private static void send(OutputStream out, String event, String data) throws IOException {
        out.write(((event == null ? "" : "event: " + event + "\n") + "data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
