/*
 * Calls AiChatJob.runTool directly with the JSON that call builds and checks each tool's exact
 * result text against the "demo" project. It covers writing, reading and listing files by
 * project-relative paths and by paths that start with the project name. It also covers
 * case-insensitive text search with an extension filter, file-name patterns and a shell command
 * run in the project folder. The active-editor context is checked, as are the error texts for an
 * unknown tool, malformed JSON and a closed project.
 */
package com.ai.assistant.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.assistant.plugin.jobs.AiChatJob;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

/** Each tool call, as the chat runs it, against a real workspace project. */
public class ToolsUiCase {

    /**
     * args goes in unquoted, so it must already be JSON object text.
     */
    private static String call(String name, String args) {
        return AiChatJob.runTool("{\"name\":\"" + name + "\",\"args\":" + args + "}");
    }

    @Test
    public void writeReadAndListFiles() throws Exception {
        Ui.project();
        Ui.page().closeAllEditors(false);
        // "first" is 5 bytes, the count the write reports.
        assertEquals("Successfully wrote 5 bytes to docs/new/a.txt",
                call("write_file", "{\"filePath\":\"docs/new/a.txt\",\"content\":\"first\"}"));
        assertEquals("first", call("read_file", "{\"filePath\":\"docs/new/a.txt\"}"));
        // Decoded, the content is "line1", a newline and say("a\nb") with a literal backslash-n;
        // the read below shows that backslash survives.
        call("write_file", "{\"filePath\":\"docs/new/a.txt\",\"content\":\"line1\\nsay(\\\"a\\\\nb\\\")\"}");
        // A path that starts with "demo/" reaches the same file as the project-relative one.
        assertEquals("line1\nsay(\"a\\nb\")", call("read_file", "{\"filePath\":\"demo/docs/new/a.txt\"}"));
        // Each entry is two spaces, its kind, two spaces and its name; docs holds only the folder
        // "new".
        assertEquals("  dir  new", call("list_files", "{\"path\":\"docs\"}"));
        assertEquals("  file  a.txt", call("list_files", "{\"path\":\"/demo/docs/new\"}"));
        assertTrue(call("read_file", "{\"filePath\":\"docs/none.txt\"}").startsWith("Error: File not found"));
        // The error reports the path with the project name joined to it.
        assertTrue(call("list_files", "{\"path\":\"nowhere\"}").startsWith("Path not found: demo/nowhere"));
    }

    @Test
    public void searchTextAndFindFiles() throws Exception {
        Ui.file("find/Needle.java", "class Needle {}\n");
        Ui.file("find/notes.txt", "a needle here\n");
        // This copy also contains the word, yet the search below finds two matches, so files under
        // target are left out.
        Ui.file("target/Needle.java", "class Needle {} // build output\n");
        // The upper-case query matches lower- and mixed-case text, so the search ignores case.
        String both = call("search_text", "{\"query\":\"NEEDLE\"}");
        assertTrue(both.startsWith("Found 2 matches:\n"), both);
        assertTrue(both.contains("find/Needle.java:1: class Needle {}") && both.contains("find/notes.txt:1: a needle here"), both);
        assertEquals("Found 1 matches:\nfind/Needle.java:1: class Needle {}\n",
                call("search_text", "{\"query\":\"needle\",\"extension\":\"*.java\"}"));
        assertEquals("No matches found for query: \"haystack\"", call("search_text", "{\"query\":\"haystack\"}"));
        // "*needle*" matches Needle.java, so patterns also ignore case, and the target copy is
        // again left out.
        assertEquals("find/Needle.java", call("find_files", "{\"pattern\":\"*needle*.java\"}"));
        assertEquals("No files matching pattern: *.xyz", call("find_files", "{\"pattern\":\"*.xyz\"}"));
    }

    @Test
    public void runBuildCommandInTheProjectFolder() throws Exception {
        String folder = Ui.project().getLocation().toOSString();
        // pwd prints the project folder, echo prints "built", and exit 3 sets the exit code
        // reported at the end.
        String out = call("run_build_command", "{\"command\":\"pwd; echo built; exit 3\"}");
        assertTrue(out.contains("Working Directory: " + folder + "\n"), out);
        assertTrue(out.contains(folder + "\nbuilt\n"), out);
        assertTrue(out.endsWith("Exit Code: 3"), out);
    }

    @Test
    public void activeEditorContext() throws Exception {
        Ui.page().closeAllEditors(false);
        assertEquals("No active text editor found, or current editor file is not text-based.",
                call("get_active_editor_context", "{}"));
        Ui.open(Ui.file("ctx/Main.txt", "int x;"));
        // The file is named by its workspace path, and its content is set inside a fenced block.
        assertEquals("Active File: /demo/ctx/Main.txt\nContent:\n```\nint x;\n```",
                call("get_active_editor_context", "{}"));
    }

    @Test
    public void badCallsAndNoOpenProjectGiveErrorTexts() throws Exception {
        assertEquals("Error: Unknown tool: delete_everything", call("delete_everything", "{}"));
        // Truncated JSON fails to parse, and runTool returns its error text instead of throwing.
        assertTrue(AiChatJob.runTool("{\"name\":").startsWith("Error: Could not run tool call"));
        IProject project = Ui.project();
        Ui.page().closeAllEditors(false);
        // With the only project closed, these tools have no project to work in and return the same
        // error.
        project.close(null);
        try {
            assertEquals("Error: No open project found.", call("search_text", "{\"query\":\"x\"}"));
            assertEquals("Error: No open project found.", call("find_files", "{\"pattern\":\"*\"}"));
            assertEquals("Error: No open project found.", call("run_build_command", "{\"command\":\"ls\"}"));
        } finally {
            // Reopened in finally so the project stays usable even when an assertion fails.
            project.open(null);
        }
    }
}
