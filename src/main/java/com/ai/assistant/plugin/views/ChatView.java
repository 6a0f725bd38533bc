/*
 * Chat view: a read-only conversation spanning both columns, with a single-line input and a Send
 * button beneath it; pressing Enter in the input and clicking Send both call send. send echoes the
 * user's line, refreshes the system turn from the preferences and appends the user turn to the
 * shared messages list. It then schedules an AiChatJob that appends the assistant's replies to
 * that same list, so the history carries over between sends. Streamed tokens are handed to the UI
 * thread before they touch the widget.
 */
package com.ai.assistant.plugin.views;

import java.util.ArrayList;
import java.util.List;

import com.ai.assistant.plugin.api.ChatMessage;
import com.ai.assistant.plugin.handlers.AiTriggerHandler;
import com.ai.assistant.plugin.jobs.AiChatJob;
import com.ai.assistant.plugin.preferences.AiPreferencePage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The assistant's chat: the conversation, an input box and a Send button.
 */
public class ChatView extends ViewPart {

    /** The system turn, read anew from the preferences on each send, then the conversation so far. */
    private final List<ChatMessage> messages = new ArrayList<>(List.of(new ChatMessage("system", "")));
    private Text conversation;
    private Text input;

    @Override
    public void createPartControl(Composite parent) {
        // Two columns: the input and the button share the second row, and the conversation spans
        // both columns of the first.
        parent.setLayout(new GridLayout(2, false));
        conversation = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
        conversation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        input = new Text(parent, SWT.BORDER | SWT.SINGLE);
        input.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // widgetDefaultSelected fires when Enter is pressed in a single-line Text.
        input.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(e -> send()));
        Button send = new Button(parent, SWT.PUSH);
        send.setText("Send");
        send.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> send()));
    }

    private void send() {
        String text = input.getText();
        // Blank or whitespace-only input sends nothing and leaves the input as typed.
        if (text.isBlank()) {
            return;
        }
        input.setText("");
        conversation.append("You: " + text + "\n\nAssistant: ");
        ScopedPreferenceStore prefs = AiPreferencePage.getStore();
        String prompt = prefs.getString("SYSTEM_PROMPT");
        // Index 0 holds the system turn, replaced on every send so a changed prompt applies
        // mid-conversation; a blank preference falls back to DEFAULT_SYSTEM_PROMPT.
        messages.set(0, new ChatMessage("system", prompt.isBlank() ? AiPreferencePage.DEFAULT_SYSTEM_PROMPT : prompt));
        messages.add(new ChatMessage("user", text));
        // A new client is built for each send from the current PROVIDER setting, so a provider
        // change takes effect on the next message.
        new AiChatJob(AiTriggerHandler.createClient(prefs.getString("PROVIDER"), prefs), messages,
                token -> Display.getDefault().asyncExec(() -> {
                    // Tokens arrive on the job's thread, and asyncExec runs the append on the UI
                    // thread; the disposed check covers a view closed while a reply is still
                    // streaming.
                    if (!conversation.isDisposed()) {
                        conversation.append(token);
                    }
                })).schedule();
    }

    @Override
    public void setFocus() {
        input.setFocus();
    }
}
