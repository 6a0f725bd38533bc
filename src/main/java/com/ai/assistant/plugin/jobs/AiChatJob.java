package com.ai.assistant.plugin.jobs;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ai.assistant.plugin.api.AiClient;
import com.ai.assistant.plugin.api.ChatMessage;
import com.ai.assistant.plugin.tools.CommandToolExecutor;
import com.ai.assistant.plugin.tools.ContextToolExecutor;
import com.ai.assistant.plugin.tools.FileToolExecutor;
import com.ai.assistant.plugin.tools.SearchToolExecutor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Streams a chat reply; when the reply holds a [TOOL_CALL] line, runs that tool and sends its
 * result back as the next turn, until a reply calls no tool.
 */
public class AiChatJob extends Job {

    private static final Pattern TOOL_CALL = Pattern.compile("\\[TOOL_CALL\\](.*?)\\[/TOOL_CALL\\]");

    private final AiClient client;
    /** The system turn and the conversation so far; replies and tool results are added to it. */
    private final List<ChatMessage> messages;
    private final Consumer<String> output;

    public AiChatJob(AiClient client, List<ChatMessage> messages, Consumer<String> output) {
        super("Chatting with Assistant...");
        this.client = client;
        this.messages = messages;
        this.output = output;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            while (true) {
                StringBuilder reply = new StringBuilder();
                client.generateChatStream(messages, token -> {
                    reply.append(token);
                    output.accept(token);
                }).get();
                messages.add(new ChatMessage("assistant", reply.toString()));
                Matcher call = TOOL_CALL.matcher(reply);
                if (!call.find()) {
                    output.accept("\n\n");
                    return Status.OK_STATUS;
                }
                String result = runTool(call.group(1));
                output.accept("\n\nTool result:\n" + result + "\n\nAssistant: ");
                messages.add(new ChatMessage("user", "Tool result:\n" + result));
            }
        } catch (Exception e) {
            return new Status(IStatus.ERROR, "com.ai.assistant.plugin", "Chat request failed.", e);
        }
    }

    /**
     * Runs the tool that a call's JSON names, with the arguments the system prompt gives it; the
     * executors pick the active project. A bad call gives an error text for the model.
     */
    public static String runTool(String callJson) {
        try {
            JsonObject call = JsonParser.parseString(callJson).getAsJsonObject();
            String name = call.get("name").getAsString();
            JsonObject args = call.has("args") ? call.getAsJsonObject("args") : new JsonObject();
            return switch (name) {
                case "read_file" -> FileToolExecutor.readFile(null, arg(args, "filePath"));
                case "write_file" -> FileToolExecutor.writeFile(null, arg(args, "filePath"), arg(args, "content"));
                case "list_files" -> FileToolExecutor.listFiles(null, arg(args, "path"));
                case "search_text" -> SearchToolExecutor.searchText(arg(args, "query"), arg(args, "extension"));
                case "find_files" -> SearchToolExecutor.findFiles(arg(args, "pattern"));
                case "run_build_command" -> CommandToolExecutor.runBuildCommand(arg(args, "command"));
                case "get_active_editor_context" -> ContextToolExecutor.getActiveEditorContext();
                default -> "Error: Unknown tool: " + name;
            };
        } catch (RuntimeException e) {
            return "Error: Could not run tool call " + callJson + ": " + e;
        }
    }

    private static String arg(JsonObject args, String name) {
        JsonElement value = args.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
