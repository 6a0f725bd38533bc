/*
 * Runs a shell command in the directory of an Eclipse project and returns everything it printed as
 * one text reply. runBuildCommand chooses the project through getActiveProject. That method
 * prefers the project of the file in the active editor, which getActiveProjectName reads on the UI
 * thread, and otherwise takes the first open project. The command goes to cmd.exe or /bin/sh, and
 * its output is polled until the process ends or 60 seconds pass. The reply ends with the exit
 * code, and failures come back as error strings rather than exceptions.
 */
package com.ai.assistant.plugin.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CommandToolExecutor {

	/**
	 * The command string is handed whole to the shell, so shell syntax such as pipes or && works
	 * inside it.
	 */
	public static String runBuildCommand(String command) {
		IProject activeProject = getActiveProject();
		// getActiveProject can return a closed project when the workspace has no open one, so
		// openness is checked again here.
		if (activeProject == null || !activeProject.isOpen()) {
			return "Error: No open project found.";
		}

		File workingDir = activeProject.getLocation().toFile();
		if (!workingDir.exists()) {
			return "Error: Project directory does not exist: " + workingDir.getAbsolutePath();
		}

		// Determine how to run the command based on OS
		String os = System.getProperty("os.name").toLowerCase();
		String[] cmd;
		// The lowercased property contains "win" on Windows, for example "windows 11".
		if (os.contains("win")) {
			cmd = new String[] { "cmd.exe", "/c", command };
		} else {
			cmd = new String[] { "/bin/sh", "-c", command };
		}

		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(workingDir);
		// stderr is merged into stdout so that one reader sees both streams, in the order they
		// were written.
		pb.redirectErrorStream(true);

		StringBuilder output = new StringBuilder();
		output.append("Executing command: ").append(command).append("\n");
		output.append("Working Directory: ").append(workingDir.getAbsolutePath()).append("\n\n");

		try {
			Process p = pb.start();

			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {

				char[] buffer = new char[4096];
				long startTime = System.currentTimeMillis();
				long timeoutMs = 60000; // 60 seconds timeout

				while (true) {
					// Check if there's data available
					if (p.getInputStream().available() > 0) {
						// A read happens only after available() reports bytes, so the loop never
						// blocks in read and can keep checking for exit and timeout.
						int read = reader.read(buffer);
						if (read == -1) {
							break;
						}
						output.append(buffer, 0, read);
					} else {
						// Check if process is dead
						if (!p.isAlive()) {
							// Drain any remaining data
							while (p.getInputStream().available() > 0 || reader.ready()) {
								// After the process exits, this drains what is still buffered,
								// including characters the reader has already decoded, which
								// ready() reports.
								int read = reader.read(buffer);
								if (read == -1) {
									break;
								}
								output.append(buffer, 0, read);
							}
							break;
						}

						// Check timeout
						if (System.currentTimeMillis() - startTime > timeoutMs) {
							// This is reached only on polls where no output is waiting, and the
							// elapsed time is counted from just before the loop began.
							p.destroyForcibly();
							output.append("\n[Command execution timed out after 60 seconds]");
							break;
						}

						// Sleep a bit to avoid busy waiting
						Thread.sleep(50);
					}
				}
			}

			// The exit code is -1 while the process is still alive, for example right after
			// destroyForcibly.
			int exitCode = p.isAlive() ? -1 : p.exitValue();
			output.append("\n\nExit Code: ").append(exitCode);
			return output.toString();
		} catch (Exception ex) {
			// On failure, the output gathered so far is dropped and only the exception message is
			// returned.
			return "Error running command: " + ex.getMessage();
		}
	}

	/**
	 * Returns a project chosen by the active editor first, then the first open project, then the
	 * first project of any state, or null when the workspace is empty.
	 */
	private static IProject getActiveProject() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

		// Try to get active project from editor first
		String activeProjectName = getActiveProjectName();
		if (activeProjectName != null && !activeProjectName.isBlank()) {
			IProject project = root.getProject(activeProjectName);
			if (project != null && project.isOpen()) {
				return project;
			}
		}

		// Fallback to first open project
		IProject[] projects = root.getProjects();
		if (projects != null && projects.length > 0) {
			for (IProject project : projects) {
				if (project.isOpen()) {
					return project;
				}
			}
			// This project may be closed; runBuildCommand rejects that case.
			return projects[0];
		}

		return null;
	}

	/**
	 * syncExec runs the lookup on the UI thread and blocks until it finishes. The one-slot array
	 * carries the name out of the lambda, and any failure, or an editor not backed by a workspace
	 * file, yields null.
	 */
	private static String getActiveProjectName() {
		final String[] result = new String[1];
		try {
			Display.getDefault().syncExec(() -> {
				try {
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					if (window != null) {
						IWorkbenchPage page = window.getActivePage();
						if (page != null) {
							IEditorPart editor = page.getActiveEditor();
							if (editor != null) {
								IFile file = editor.getEditorInput().getAdapter(IFile.class);
								if (file != null) {
									result[0] = file.getProject().getName();
								}
							}
						}
					}
				} catch (Exception ex) {
					// ignore
				}
			});
		} catch (Exception ex) {
			// ignore
		}
		return result[0];
	}

}
