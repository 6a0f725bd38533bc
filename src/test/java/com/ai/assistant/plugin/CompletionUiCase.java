/*
 * Runs the completion command against an LlmServer and checks the editor's document afterwards.
 * complete sets the local provider preferences and rewrites src/Complete.txt, then opens it in a
 * fresh editor with the cursor at offset 4. It executes the command and waits for the
 * AiCompletionJob's done event, then drains queued UI runnables so the insertions land before the
 * assertions. The server echoes the document, so the expected text is the original with an echo of
 * its content inserted at the cursor.
 */
package com.ai.assistant.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ai.assistant.plugin.jobs.AiCompletionJob;
import com.ai.assistant.plugin.preferences.AiPreferencePage;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

import stubs.LlmServer;

/** The completion command streams the stand-in's echo of the document in at the cursor. */
public class CompletionUiCase {

    /**
     * Set by complete and read by each test after it returns.
     */
    private IDocument document;
    /**
     * A test may replace this before calling complete, which writes it to the file.
     */
    private String text = "one two\n";

    @Test
    public void streamsTheReplyInAtTheCursorForBothLocalProtocols() throws Exception {
        // Trace: "one two\n" with the cursor after "one " becomes "one " + "one two\n" + "two\n" =
        // "one one two\ntwo\n". The file is rewritten before the second run, so both protocols
        // start from the same text.
        assertEquals(IStatus.OK, complete("/v1/chat/completions", "OPENAI", "").getSeverity());
        assertEquals("one one two\ntwo\n", document.get());
        assertEquals(IStatus.OK, complete("/v1/messages", "ANTHROPIC", "").getSeverity());
        assertEquals("one one two\ntwo\n", document.get());
    }

    @Test
    public void escapesInTheReplyStayAsWritten() throws Exception {
        // The document holds a quote, a backslash and an n; the result shows they come back as
        // those characters, with no newline made from them.
        text = "one \"a\\nb\"\n";
        complete("/v1/chat/completions", "OPENAI", "");
        assertEquals("one one \"a\\nb\"\n\"a\\nb\"\n", document.get());
    }

    @Test
    public void maxTokensCapsTheReply() throws Exception {
        // With the cap at 1, taking "one " off the front and "two\n" off the back of the result
        // leaves only "one " inserted, the first word of the echo.
        complete("/v1/chat/completions", "OPENAI", "1");
        assertEquals("one one two\n", document.get());
    }

    @Test
    public void aPathTheServerDoesNotServeEndsInErrorAndLeavesTheDocument() throws Exception {
        // The server does not serve this path, so post sees a non-2xx status, the job ends in
        // ERROR and nothing is inserted.
        assertEquals(IStatus.ERROR, complete("/v1/nothing", "OPENAI", "").getSeverity());
        assertEquals("one two\n", document.get());
    }

    /**
     * Opens the text ("one two\n" unless a test sets another) with the cursor after "one ", runs
     * the command against the stand-in and waits for its job.
     */
    private IStatus complete(String path, String protocol, String maxTokens) throws Exception {
        // Each call starts its own server, and the finally block stops it.
        HttpServer server = LlmServer.start(0);
        ScopedPreferenceStore prefs = AiPreferencePage.getStore();
        prefs.setValue("PROVIDER", "LOCAL");
        prefs.setValue("LOCAL_URL", "http://localhost:" + server.getAddress().getPort() + path);
        prefs.setValue("LOCAL_PROTOCOL", protocol);
        prefs.setValue("MAX_TOKENS", maxTokens);
        // Earlier editors are closed without saving, so the new editor reads the freshly written
        // file.
        Ui.page().closeAllEditors(false);
        ITextEditor editor = Ui.open(Ui.file("src/Complete.txt", text));
        document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        // Offset 4 lies just after "one ".
        editor.selectAndReveal(4, 0);
        IStatus[] result = new IStatus[1];
        // The listener is added before the command runs so the job's end is not missed, and only
        // an AiCompletionJob's result is kept.
        IJobChangeListener listener = new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                if (event.getJob() instanceof AiCompletionJob) result[0] = event.getResult();
            }
        };
        Job.getJobManager().addJobChangeListener(listener);
        try {
            Ui.execute("com.ai.assistant.plugin.commands.complete");
            Ui.spinUntil(() -> result[0] != null);
        } finally {
            Job.getJobManager().removeJobChangeListener(listener);
            server.stop(0);
        }
        // readAndDispatch returns false once the queue is empty, so this runs every pending
        // insertion.
        while (Display.getCurrent().readAndDispatch()) {
            // the insertions the job queued
        }
        return result[0];
    }
}
