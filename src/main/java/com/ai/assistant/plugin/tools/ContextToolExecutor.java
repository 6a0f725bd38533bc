/*
 * Reads the full text of the active text editor on the UI thread and returns it in a fenced block
 * headed by the file's path. Two one-slot arrays carry the path and the content out of the
 * syncExec lambda. Which of them ends up null selects one of three replies: no editor, an error
 * message, or the formatted content.
 */
package com.ai.assistant.plugin.tools;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public class ContextToolExecutor {

	public static String getActiveEditorContext() {
		final String[] result = new String[1];
		final String[] filePath = new String[1];

		// syncExec blocks until the lambda finishes, so both arrays are filled before they are
		// read below.
		Display.getDefault().syncExec(() -> {
			try {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window != null) {
					IWorkbenchPage page = window.getActivePage();
					if (page != null) {
						IEditorPart editor = page.getActiveEditor();
						// Any other editor kind leaves both slots null, which leads to the "no
						// active text editor" reply.
						if (editor instanceof ITextEditor textEditor) {
							IEditorInput input = textEditor.getEditorInput();

							// Get file path
							IFile file = input.getAdapter(IFile.class);
							if (file != null) {
								// This is a workspace path such as /demo/src/A.java, not a disk
								// path.
								filePath[0] = file.getFullPath().toOSString();
							} else {
								// Input not backed by a workspace file is labeled with its display
								// name instead.
								filePath[0] = input.getName();
							}

							// Get document content
							IDocument doc = textEditor.getDocumentProvider().getDocument(input);
							// A null document leaves the content slot null, so the reply is "no
							// active text editor" even though a path was found.
							if (doc != null) {
								result[0] = doc.get();
							}
						}
					}
				}
			} catch (Exception ex) {
				// A null path paired with a non-null content marks the content as an error
				// message, which is returned bare below.
				filePath[0] = null;
				result[0] = "Error retrieving active editor context: " + ex.getMessage();
			}
		});

		if (result[0] == null) {
			return "No active text editor found, or current editor file is not text-based.";
		}
		if (filePath[0] == null) {
			return result[0];
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Active File: ").append(filePath[0]).append("\n");
		sb.append("Content:\n");
		sb.append("```\n");
		sb.append(result[0]);
		// The newline keeps the closing fence on its own line.
		if (!result[0].endsWith("\n")) {
			sb.append("\n");
		}
		sb.append("```");

		return sb.toString();
	}

}
