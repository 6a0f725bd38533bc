/*
 * Tests the settings command and the assistant's preference page through their widgets. The first
 * test catches the modal dialog from a timer that fires inside the dialog's own event loop. The
 * second opens the dialog without blocking, chooses provider radios, fills the fields found by
 * their labels, presses OK and checks the store and the workspace prefs file. It then reopens the
 * dialog to check that Restore Defaults resets the widgets but stores nothing until OK. The
 * helpers depend on the page's layout: each label is followed directly by its control, and the
 * provider radios share a parent.
 */
package com.ai.assistant.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import com.ai.assistant.plugin.preferences.AiPreferencePage;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.jupiter.api.Test;

/** The settings command and the assistant's preference page. */
public class SettingsUiCase {

    /**
     * The page id under which the dialog is opened on the assistant's page.
     */
    private static final String PAGE_ID = "com.ai.assistant.plugin.preferences.AiPreferencePage";

    @Test
    public void settingsCommandOpensPreferencesOnTheAssistantPage() throws Exception {
        Display display = Display.getCurrent();
        // An array, so the anonymous Runnable can hand the page back to the test.
        IPreferencePage[] shown = new IPreferencePage[1];
        // The dialog is modal: this runs inside its event loop, notes the page and closes it.
        display.timerExec(100, new Runnable() {
            // Up to 100 checks at 100 ms intervals, about ten seconds; if no dialog appears,
            // shown[0] stays null and the assertion fails.
            int tries = 100;
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.getData() instanceof PreferenceDialog dialog) {
                        shown[0] = (IPreferencePage) dialog.getSelectedPage();
                        dialog.close();
                        return;
                    }
                }
                // No dialog yet, so the timer re-arms itself for another check.
                if (--tries > 0) display.timerExec(100, this);
            }
        });
        Ui.execute("com.ai.assistant.plugin.commands.settings");
        // Reached only after the dialog has been closed by the timer.
        assertInstanceOf(AiPreferencePage.class, shown[0]);
    }

    @Test
    public void okSavesTheFieldsAndRestoreDefaultsResetsTheWidgets() throws Exception {
        PreferenceDialog dialog = open();
        Composite page = (Composite) ((IPreferencePage) dialog.getSelectedPage()).getControl();
        // OpenAI needs a token, so the token field is enabled and the local fields are disabled.
        choose(page, "OpenAI GPT");
        assertTrue(field(page, "Access Token:").isEnabled());
        assertFalse(field(page, "Local URL:").isEnabled());
        assertFalse(field(page, "Local Protocol:").isEnabled());
        // The local radio enables the URL and protocol fields.
        choose(page, "Local LLM - Protocol Compatible");
        assertTrue(field(page, "Local URL:").isEnabled());
        assertTrue(field(page, "Local Protocol:").isEnabled());
        ((Text) field(page, "Access Token:")).setText("secret");
        ((Text) field(page, "Model Name:")).setText("model-1");
        ((Text) field(page, "Local URL:")).setText("http://localhost:1234/v1/messages");
        ((Combo) field(page, "Local Protocol:")).select(1);
        ((Text) field(page, "System Prompt:")).setText("Be brief.");
        // The OK button is recognized by the OK_ID in its data; firing Selection stands for a
        // click.
        press(dialog.getShell(), b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()));

        ScopedPreferenceStore store = AiPreferencePage.getStore();
        // The local radio is stored as LOCAL, and protocol item 1 as ANTHROPIC.
        assertEquals("LOCAL", store.getString("PROVIDER"));
        assertEquals("secret", store.getString("ACCESS_TOKEN"));
        assertEquals("model-1", store.getString("MODEL_NAME"));
        assertEquals("http://localhost:1234/v1/messages", store.getString("LOCAL_URL"));
        assertEquals("ANTHROPIC", store.getString("LOCAL_PROTOCOL"));
        assertEquals("Be brief.", store.getString("SYSTEM_PROMPT"));
        // saved to the workspace, so a restarted IDE reads the same values
        assertTrue(Files.readString(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath()
                .resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings/com.ai.assistant.plugin.prefs"))
                .contains("MODEL_NAME=model-1"));

        // The reopened page reads back what OK stored.
        dialog = open();
        page = (Composite) ((IPreferencePage) dialog.getSelectedPage()).getControl();
        assertEquals("model-1", ((Text) field(page, "Model Name:")).getText());
        // The button whose label contains "Defaults" is the page's Restore Defaults.
        press(dialog.getShell(), b -> b.getText().contains("Defaults"));
        // After the reset the token is empty and the prompt is the default. With no provider radio
        // selected, the URL and token fields are disabled.
        assertEquals("", ((Text) field(page, "Access Token:")).getText());
        assertEquals(AiPreferencePage.DEFAULT_SYSTEM_PROMPT, ((Text) field(page, "System Prompt:")).getText());
        assertFalse(field(page, "Local URL:").isEnabled());
        assertFalse(field(page, "Access Token:").isEnabled());
        // Restore Defaults changes only the widgets; the store still holds LOCAL.
        assertEquals("LOCAL", store.getString("PROVIDER"), "nothing is stored before OK");
        press(dialog.getShell(), b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()));
        // Pressing OK with no radio selected stores OPENAI.
        assertEquals("OPENAI", store.getString("PROVIDER"), "no provider selected is the default, OpenAI");
    }

    private static PreferenceDialog open() {
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, PAGE_ID, null, null);
        // Without blocking, open returns at once, so the test can work the dialog's widgets.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** Clicks a provider radio as a user does: it alone is selected, then its listener runs. */
    private static void choose(Composite page, String label) {
        Button radio = Ui.find(page, Button.class, b -> label.equals(b.getText()));
        // notifyListeners changes no selection, so every sibling is set by hand with only the
        // chosen radio on. The cast needs every child of the radio's parent to be a Button.
        for (Control c : radio.getParent().getChildren()) ((Button) c).setSelection(c == radio);
        radio.notifyListeners(SWT.Selection, null);
    }

    /** The control that follows the label, as the page lays them out. */
    private static Control field(Composite page, String label) {
        Label l = Ui.find(page, Label.class, x -> label.equals(x.getText()));
        Control[] siblings = l.getParent().getChildren();
        // The control is the label's next sibling.
        return siblings[Arrays.asList(siblings).indexOf(l) + 1];
    }

    private static void press(Shell shell, Predicate<Button> which) {
        // If nothing matches, find returns null and this throws a NullPointerException.
        Ui.find(shell, Button.class, which).notifyListeners(SWT.Selection, null);
    }
}
