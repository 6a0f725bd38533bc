package com.ai.assistant.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/** What the in-workbench cases share: the workspace project, editors, commands and widgets. */
final class Ui {

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Runs the UI event loop until done holds, for at most 20 seconds. */
    static void spinUntil(BooleanSupplier done) throws InterruptedException {
        Display display = Display.getCurrent();
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch()) Thread.sleep(10);
        }
    }

    static void execute(String commandId) throws Exception {
        PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
    }

    /** The open workspace project "demo", created on first use. */
    static IProject project() throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
        if (!project.exists()) project.create(null);
        project.open(null);
        return project;
    }

    /** Writes a file of the project, with its folders, from the project's folder on disk. */
    static IFile file(String path, String content) throws Exception {
        IProject project = project();
        Path disk = project.getLocation().toFile().toPath().resolve(path);
        Files.createDirectories(disk.getParent());
        Files.writeString(disk, content);
        project.refreshLocal(IProject.DEPTH_INFINITE, null);
        return project.getFile(path);
    }

    static ITextEditor open(IFile file) throws Exception {
        return (ITextEditor) IDE.openEditor(page(), file, "org.eclipse.ui.DefaultTextEditor");
    }

    /** The first control of the type under root, depth first, that matches. */
    static <T extends Control> T find(Composite root, Class<T> type, Predicate<T> match) {
        for (Control child : root.getChildren()) {
            if (type.isInstance(child) && match.test(type.cast(child))) return type.cast(child);
            if (child instanceof Composite c) {
                T found = find(c, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
