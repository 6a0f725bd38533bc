/*
 * Starts an inline completion in the active text editor. execute reads the document and caret
 * offset, builds a client from the saved preferences through createClient, and hands both to an
 * AiCompletionJob that runs off the UI thread. createClient reads the same keys that
 * AiPreferencePage.performOk writes, and picks the client class and endpoint from PROVIDER and
 * LOCAL_PROTOCOL.
 */
package com.ai.assistant.plugin.handlers;

import com.ai.assistant.plugin.api.AiClient;
import com.ai.assistant.plugin.api.AnthropicClient;
import com.ai.assistant.plugin.api.OpenAiClient;
import com.ai.assistant.plugin.jobs.AiCompletionJob;
import com.ai.assistant.plugin.preferences.AiPreferencePage;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * UI Command Handler triggered by Toolbar Button or Hotkeys.
 */
public class AiTriggerHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IWorkbenchPage page = window.getActivePage();
        IEditorPart editor = page.getActiveEditor();

        // Editors that are not text editors fall through, and the command then does nothing.
        if (editor instanceof ITextEditor textEditor) {
            IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
            // With nothing selected, the selection offset is the caret position, so the reply is
            // inserted where the cursor sits.
            ITextSelection selection = (ITextSelection) textEditor.getSelectionProvider().getSelection();

            // Load selected preferences
            ScopedPreferenceStore prefs = AiPreferencePage.getStore();
            String engineType = prefs.getString("PROVIDER");

            AiClient client = createClient(engineType, prefs);
            
            // Schedule a background thread executor task to overcome UI thread stalling
            new AiCompletionJob(client, document, selection.getOffset()).schedule();
        }
        return null;
    }

    /**
     * Any PROVIDER other than ANTHROPIC or LOCAL, including an empty one when nothing was saved,
     * selects the OpenAI-protocol client with its fixed hosted endpoint. For LOCAL, a blank URL
     * falls back to a localhost default, and LOCAL_PROTOCOL picks which request format the client
     * uses.
     */
    public static AiClient createClient(String engineType, ScopedPreferenceStore prefs) {
        String token = prefs.getString("ACCESS_TOKEN");
        String model = prefs.getString("MODEL_NAME");
        int maxTokens = parseMaxTokens(prefs.getString("MAX_TOKENS"));
        
        if ("ANTHROPIC".equals(engineType)) {
            return new AnthropicClient(token, "https://api.anthropic.com/v1/messages", model, maxTokens);
        } else if ("LOCAL".equals(engineType)) {
            String localUrl = prefs.getString("LOCAL_URL");
            if (localUrl == null || localUrl.isBlank()) {
                localUrl = "http://localhost:11434/v1/chat/completions";
            }
            String localProtocol = prefs.getString("LOCAL_PROTOCOL");
            if ("ANTHROPIC".equals(localProtocol)) {
                return new AnthropicClient(token, localUrl, model, maxTokens);
            }
            return new OpenAiClient(token, localUrl, model, maxTokens);
        } else {
            // Default is OPENAI
            return new OpenAiClient(token, "https://api.openai.com/v1/chat/completions", model, maxTokens);
        }
    }

    /**
     * Blank or non-numeric text yields 1024. Surrounding spaces are trimmed, so " 2048 " gives
     * 2048. Other parsed values, including zero or negatives, are returned unchanged.
     */
    private static int parseMaxTokens(String val) {
        if (val == null || val.isBlank()) {
            return 1024;
        }
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            return 1024;
        }
    }
}
