/*
 * Drives the chat view end to end against an LlmServer on a free port, configured as a local
 * provider that speaks the Anthropic protocol. send types into the single-line input and fires
 * Send, and the test spins the event loop until the read-only conversation ends with the expected
 * text. Because the server echoes the latest user turn, a message holding a tool call line comes
 * back as a reply that calls read_file.
 */
package com.ai.assistant.plugin;

import com.ai.assistant.plugin.preferences.AiPreferencePage;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.jupiter.api.Test;

import stubs.LlmServer;

/** The chat view, and the tools as the chat runs them: a tool call line in a reply. */
public class ChatUiCase {

    @Test
    public void chatStreamsRepliesAndSendsAToolsResultBack() throws Exception {
        HttpServer server = LlmServer.start(0);
        try {
            ScopedPreferenceStore prefs = AiPreferencePage.getStore();
            prefs.setValue("PROVIDER", "LOCAL");
            // Port 0 lets the server pick a free port, which is read back from its address.
            prefs.setValue("LOCAL_URL", "http://localhost:" + server.getAddress().getPort() + "/v1/messages");
            prefs.setValue("LOCAL_PROTOCOL", "ANTHROPIC");
            prefs.setValue("MAX_TOKENS", "");
            Ui.file("notes/todo.txt", "buy milk");
            Composite view = chatView();
            Text conversation = Ui.find(view, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) != 0);

            send(view, "Hello there, assistant");
            // The echoed reply calls no tool, so AiChatJob ends the turn with two newlines.
            Ui.spinUntil(() -> conversation.getText().endsWith("Assistant: Hello there, assistant\n\n"));

            send(view, "[TOOL_CALL]{\"name\":\"read_file\",\"args\":{\"filePath\":\"notes/todo.txt\"}}[/TOOL_CALL]");
            // the result is shown, then sent back as the next turn, which the stand-in echoes
            Ui.spinUntil(() -> conversation.getText().endsWith(
                    "Tool result:\nbuy milk\n\nAssistant: Tool result:\nbuy milk\n\n"));
        } finally {
            server.stop(0);
        }
    }

    private static Composite chatView() throws Exception {
        Ui.page().showView("com.ai.assistant.plugin.views.ChatView");
        // The view's composite is found as the parent of the Send button, searched from the
        // workbench shell.
        return Ui.find(Ui.page().getWorkbenchWindow().getShell(), Button.class, b -> "Send".equals(b.getText())).getParent();
    }

    private static void send(Composite view, String message) {
        // SWT.SINGLE tells the input apart from the multi-line conversation.
        Ui.find(view, Text.class, t -> (t.getStyle() & SWT.SINGLE) != 0).setText(message);
        Ui.find(view, Button.class, b -> "Send".equals(b.getText())).notifyListeners(SWT.Selection, null);
    }
}
