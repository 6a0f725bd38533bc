/*
 * Lists, reads, writes and creates workspace files for tool calls, addressing each one by an
 * optional project name plus a path. When the project name is blank, getActiveProjectName supplies
 * the active editor's project or, failing that, getDefaultProjectName's first open project.
 * listFiles and resolveFile both strip a leading project name from the path, so "demo/src",
 * "/demo/src" and "src" reach the same place in project demo. Results and failures are returned as
 * strings.
 */
package com.ai.assistant.plugin.tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class FileToolExecutor {

	/**
	 * Returns one line per member, shaped "  dir  name" or "  file  name", "(empty)" for an empty
	 * container, or an error or not-found message.
	 */
	public static String listFiles(String projectName, String path) {
		try {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

			// If no project name is provided, try to get from active editor
			if (projectName == null || projectName.isBlank()) {
				projectName = getActiveProjectName();
			}

			IResource resource;
			if (projectName != null && !projectName.isBlank()) {
				IProject project = root.getProject(projectName);
				String cleanPath = path;
				// Handle project-name-only or project/ as project root
				if (cleanPath != null && (cleanPath.equals(projectName) || cleanPath.equals("/" + projectName))) {
					cleanPath = "";
				} else if (cleanPath != null && cleanPath.startsWith("/" + projectName + "/")) {
					// With project "demo", "/demo/src" becomes "src", dropping the name plus both
					// slashes (4 + 2 characters).
					cleanPath = cleanPath.substring(projectName.length() + 2);
				} else if (cleanPath != null && cleanPath.startsWith(projectName + "/")) {
					cleanPath = cleanPath.substring(projectName.length() + 1);
				}
				// Each of these forms means the project root itself.
				if (cleanPath == null || cleanPath.isBlank() || cleanPath.equals(".") || cleanPath.equals("/")
						|| cleanPath.equals("./")) {
					resource = project;
				} else {
					// findMember returns null for a missing path, which leads to the "Path not
					// found" reply.
					resource = project.findMember(cleanPath);
				}
			} else {
				// No project: use workspace root
				resource = root;
			}

			if (resource == null || !resource.exists()) {
				return "Path not found: " + (projectName != null ? projectName + "/" : "") + (path != null ? path : "");
			}

			if (resource instanceof IContainer container) {
				List<String> entries = new ArrayList<>();
				for (IResource member : container.members()) {
					// Members of the workspace root are projects rather than IFolder instances, so
					// they are listed as "file".
					String type = (member instanceof IFolder) ? "dir" : "file";
					entries.add("  " + type + "  " + member.getName());
				}
				if (entries.isEmpty()) {
					return "(empty)";
				}
				return String.join("\n", entries);
			} else {
				return "Not a container: " + resource.getName();
			}
		} catch (CoreException ex) {
			return "Error listing files: " + ex.getMessage();
		}
	}

	/**
	 * The bytes are always decoded as UTF-8, whatever charset the file declares.
	 */
	public static String readFile(String projectName, String filePath) {
		try {
			IFile file = resolveFile(projectName, filePath);
			if (file == null || !file.exists()) {
				return "Error: File not found: " + (projectName != null ? projectName + "/" : "") + filePath;
			}

			try (InputStream in = file.getContents()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			return "Error reading file: " + ex.getMessage();
		}
	}

	public static String writeFile(String projectName, String filePath, String content) {
		try {
			IFile file = resolveFile(projectName, filePath);
			if (file == null) {
				return "Error: Could not resolve file: " + (projectName != null ? projectName + "/" : "") + filePath;
			}

			// Written as given: the tool call's JSON has already decoded its escapes.
			byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
			InputStream stream = new ByteArrayInputStream(bytes);

			// With force set to true, an existing file is overwritten even if it is out of sync
			// with the disk, and keepHistory set to false records no local history.
			if (file.exists()) {
				file.setContents(stream, true, false, null);
			} else {
				// Missing parent folders are created first, because create needs an existing
				// parent.
				ensureParentExists(file);
				file.create(stream, true, null);
			}

			// The count is in UTF-8 bytes, so "é" counts as 2.
			return "Successfully wrote " + bytes.length + " bytes to " + filePath;
		} catch (Exception ex) {
			return "Error writing file: " + ex.getMessage();
		}
	}

	public static String createFile(String projectName, String filePath) {
		// Create an empty file; an existing one keeps its content
		try {
			// Checking first keeps writeFile, which overwrites, from replacing an existing file's
			// content.
			if (resolveFile(projectName, filePath).exists()) {
				return "Error: File already exists: " + filePath;
			}
		} catch (Exception ex) {
			return "Error writing file: " + ex.getMessage();
		}
		// Writing empty content creates a 0-byte file.
		return writeFile(projectName, filePath, "");
	}

	/**
	 * Returns a handle that may point to a missing file. The path is joined to the resolved
	 * project name, or used as a full workspace path when no project exists at all.
	 */
	private static IFile resolveFile(String projectName, String filePath) {
		// Resolve a file from project + relative path or workspace path
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

		// If no project name is provided, try to get from active editor
		if (projectName == null || projectName.isBlank()) {
			projectName = getActiveProjectName();
		}

		IPath path;
		if (projectName != null && !projectName.isBlank()) {
			// Handle cases where filePath includes the project name
			String cleanFilePath = filePath;
			// With project "demo", "/demo/a.txt" and "demo/a.txt" both reduce to "a.txt".
			if (cleanFilePath.startsWith("/" + projectName + "/")) {
				cleanFilePath = cleanFilePath.substring(projectName.length() + 2);
			} else if (cleanFilePath.startsWith(projectName + "/")) {
				cleanFilePath = cleanFilePath.substring(projectName.length() + 1);
			} else if (cleanFilePath.equals(projectName) || cleanFilePath.equals("/" + projectName)) {
				cleanFilePath = "";
			}
			path = new Path(projectName + "/" + cleanFilePath);
		} else {
			// Here the first segment of filePath must itself be a project name, for example
			// "demo/a.txt".
			path = new Path(filePath);
		}
		return root.getFile(path);
	}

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

		// A blank or null editor result falls through to the first open project.
		if (result[0] != null && !result[0].isBlank()) {
			return result[0];
		}

		// Fallback to first open project
		return getDefaultProjectName();
	}

	private static String getDefaultProjectName() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = root.getProjects();
		if (projects != null && projects.length > 0) {
			for (IProject project : projects) {
				if (project.isOpen()) {
					return project.getName();
				}
			}
			// When no project is open, the first project is returned by name anyway.
			return projects[0].getName();
		}
		return null;
	}

	/**
	 * Creates the missing folders from the top down. For demo/a/b/c.txt with neither a nor b
	 * present, the recursion reaches a, whose parent is the project, creates a, and then creates
	 * b. Projects themselves are never created.
	 */
	private static void ensureParentExists(IFile file) throws CoreException {
		IContainer parent = file.getParent();
		if (parent instanceof IFolder folder) {
			if (!folder.exists()) {
				ensureParentExists(folder);
				folder.create(true, true, null);
			}
		}
	}

	/**
	 * Ensures the ancestors of a folder exist, but not the folder itself; the caller creates that.
	 */
	private static void ensureParentExists(IFolder folder) throws CoreException {
		IContainer parent = folder.getParent();
		if (parent instanceof IFolder parentFolder) {
			if (!parentFolder.exists()) {
				ensureParentExists(parentFolder);
				parentFolder.create(true, true, null);
			}
		}
	}

}
