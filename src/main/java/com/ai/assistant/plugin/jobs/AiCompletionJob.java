/*
 * Runs a completion request as a background job and streams the reply into a document. run sends
 * the whole document text with a fixed system prompt, and each token callback posts an insertion
 * to the UI thread. The job thread waits on the returned future, so the job status shows whether
 * the stream finished or failed.
 */
package com.ai.assistant.plugin.jobs;

import java.util.concurrent.CompletableFuture;

import com.ai.assistant.plugin.api.AiClient;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;

/**
 * Streams data asynchronously back into the editor window.
 */
public class AiCompletionJob extends Job {

    private final AiClient client;
    private final IDocument document;
    /**
     * Written only by the UI-thread runnables, which run in the order they were posted, so tokens
     * land one after another.
     */
    private int insertionOffset;

    public AiCompletionJob(AiClient client, IDocument document, int offset) {
        super("Contacting Assistant Platform Engine...");
        this.client = client;
        this.document = document;
        this.insertionOffset = offset;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            CompletableFuture<Void> future = client.generateCompletionStream(
                "You are an expert code generation module. Return raw code completions inside constraints. Never generate markdown wraps.",
                document.get(),
                token -> {
                    // Marshall execution back to the SWT dispatch UI thread safely
                    Display.getDefault().asyncExec(() -> {
                        try {
                            // Inserting at the running offset and then advancing it keeps tokens
                            // contiguous. Starting at 10, "foo" fills 10 to 12, and the next token
                            // starts at 13.
                            document.replace(insertionOffset, 0, token);
                            insertionOffset += token.length();
                        } catch (Exception e) {
                            // Insertion failures are ignored
                        }
                    });
                }
            );

            // Block thread execution while streaming finishes
            future.get();
            // OK only means the stream ended; insertions posted just before may still be queued on
            // the UI thread.
            return Status.OK_STATUS;
        } catch (Exception e) {
            return new Status(IStatus.ERROR, "com.ai.assistant.plugin", "Network streaming processing failed.", e);
        }
    }
}
