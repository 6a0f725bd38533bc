/*
 * Searches the active project by file name or by line text. Both public methods choose the project
 * through getActiveProject. They walk it with a resource-proxy visitor that prunes dot-folders and
 * folders named bin, target and build, and they match file names against a case-insensitive regex
 * built by wildcardToRegex. findFiles collects project-relative paths. searchText reads each
 * matching file line by line and stops after 50 hits.
 */
package com.ai.assistant.plugin.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SearchToolExecutor {

	public static String findFiles(String pattern) {
		IProject activeProject = getActiveProject();
		if (activeProject == null || !activeProject.isOpen()) {
			return "Error: No open project found.";
		}

		final List<String> results = new ArrayList<>();
		// "*.java" becomes ".*\.java", and matches() below requires the whole name to match.
		String regex = wildcardToRegex(pattern);
		final Pattern regexPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

		try {
			activeProject.accept(proxy -> {
				String name = proxy.getName();
				// Ignore common build/bin folders
				if (proxy.getType() == IResource.FOLDER && (name.startsWith(".") || "bin".equals(name)
						|| "target".equals(name) || "build".equals(name))) {
					// Returning false skips the folder's entire subtree.
					return false;
				}

				if (proxy.getType() == IResource.FILE) {
					if (regexPattern.matcher(name).matches()) {
						results.add(proxy.requestFullPath().removeFirstSegments(1).toOSString());
					}
				}
				return true;
			}, IResource.NONE);
		} catch (CoreException ex) {
			return "Error finding files: " + ex.getMessage();
		}

		if (results.isEmpty()) {
			return "No files matching pattern: " + pattern;
		}

		return String.join("\n", results);
	}

	public static String searchText(String query, String extension) {
		IProject activeProject = getActiveProject();
		if (activeProject == null || !activeProject.isOpen()) {
			return "Error: No open project found.";
		}

		final List<String> matches = new ArrayList<>();
		final int maxMatches = 50;
		// The extension is a wildcard matched against the whole file name: "*.java" filters by
		// suffix, while a plain "java" matches only a file named exactly java. A null or blank
		// value searches every file.
		String extRegex = (extension != null && !extension.isBlank()) ? wildcardToRegex(extension) : null;
		final Pattern extPattern = extRegex != null ? Pattern.compile(extRegex, Pattern.CASE_INSENSITIVE) : null;
		// Lowercasing both the query and each line makes the containment test case-insensitive.
		final String lowerQuery = query.toLowerCase();

		try {
			activeProject.accept(proxy -> {
				// Once the cap is reached, every remaining resource is skipped.
				if (matches.size() >= maxMatches) {
					return false;
				}

				String name = proxy.getName();
				// Ignore common build/bin folders
				if (proxy.getType() == IResource.FOLDER && (name.startsWith(".") || "bin".equals(name)
						|| "target".equals(name) || "build".equals(name))) {
					return false;
				}

				if (proxy.getType() == IResource.FILE) {
					if (extPattern == null || extPattern.matcher(name).matches()) {
						IResource res = proxy.requestResource();
						if (res instanceof IFile iFile && iFile.exists()) {
							try (BufferedReader reader = new BufferedReader(
									new InputStreamReader(iFile.getContents(), StandardCharsets.UTF_8))) {
								String line;
								// Line numbers are 1-based.
								int lineNum = 1;
								while ((line = reader.readLine()) != null) {
									if (line.toLowerCase().contains(lowerQuery)) {
										String relPath = iFile.getProjectRelativePath().toOSString();
										// Each match is shaped "path:line: text", for example
										// "src/A.java:12: int x;".
										matches.add(relPath + ":" + lineNum + ": " + line.trim());
										if (matches.size() >= maxMatches) {
											break;
										}
									}
									lineNum++;
								}
							} catch (Exception ex) {
								// ignore unreadable input streams
							}
						}
					}
				}
				return true;
			}, IResource.NONE);
		} catch (CoreException ex) {
			return "Error searching text: " + ex.getMessage();
		}

		if (matches.isEmpty()) {
			return "No matches found for query: \"" + query + "\"";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Found ").append(matches.size()).append(" matches:\n");
		for (String match : matches) {
			sb.append(match).append("\n");
		}
		// Hitting exactly 50 means the search may have stopped early, so the note is added.
		if (matches.size() >= maxMatches) {
			sb.append("\n(Capped at ").append(maxMatches).append(" matches)");
		}
		return sb.toString();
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
			// This project may be closed; both public methods reject that case.
			return projects[0];
		}

		return null;
	}

	/**
	 * syncExec runs the lookup on the UI thread and blocks until it finishes; any failure, or an
	 * editor not backed by a workspace file, yields null.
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

	private static String wildcardToRegex(String wildcard) {
		if (wildcard == null || wildcard.isBlank()) {
			// A null or blank pattern matches every name.
			return ".*";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < wildcard.length(); i++) {
			char c = wildcard.charAt(i);
			switch (c) {
			case '*':
				sb.append(".*");
				break;
			case '?':
				sb.append(".");
				break;
			case '.':
			case '[':
			case ']':
			case '(':
			case ')':
			case '{':
			case '}':
			case '+':
			case '^':
			case '$':
			case '|':
			case '&':
			case '\\':
				// Regex metacharacters are escaped so they match literally, and all other
				// characters are copied unchanged.
				sb.append("\\").append(c);
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

}
