/*
 * Opens the workbench preferences dialog directly on the assistant's settings page, which is named
 * by its page id string, and waits until the user closes it.
 */
package com.ai.assistant.plugin.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class OpenSettingsHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Passing null for the filter and data arguments keeps the other preference pages
        // reachable in the dialog's tree.
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
            "com.ai.assistant.plugin.preferences.AiPreferencePage", 
            null, 
            null
        );
        dialog.open();
        return null;
    }
}
