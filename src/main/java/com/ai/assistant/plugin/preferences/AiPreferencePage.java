/*
 * Provides a preference page for the provider, access token, model name, local endpoint, local
 * request protocol and system prompt, plus a lazily created instance-scope store that this page
 * and the command handler both read. createContents fills the widgets from the store, and the
 * radio listeners re-run updateFieldStates so only the relevant fields are enabled. performOk
 * writes every widget back and saves. performDefaults resets only the widgets, so nothing is
 * stored until OK is pressed.
 */
package com.ai.assistant.plugin.preferences;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class AiPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Shown when no prompt has been saved and after Restore Defaults. It tells the model to answer
     * a tool need with a single line: a JSON object with name and args, wrapped in [TOOL_CALL]
     * markers. Replies can therefore contain those marker lines instead of plain text.
     */
    public static final String DEFAULT_SYSTEM_PROMPT = "You are TemenAI, an expert software engineering assistant inside the Eclipse IDE, focused on T24 core banking jbc and java development.\n\n" +
            "You can read/write files, search workspace, run commands, and get active editor context by using the following tools.\n" +
            "Output a tool call as a single JSON object on its own line exactly like:\n" +
            "[TOOL_CALL]{\"name\":\"read_file\",\"args\":{\"filePath\":\"src/Main.java\"}}[/TOOL_CALL]\n\n" +
            "Available tools:\n" +
            "- read_file: Read the content of a file. Args: { \"filePath\": \"path/to/file\" }\n" +
            "- write_file: Write content to a file (creates if not exists). Args: { \"filePath\": \"path/to/file\", \"content\": \"file content here\" }\n" +
            "- list_files: List files in a directory. Args: { \"path\": \"src/\" }\n" +
            "- search_text: Search workspace files for a text string. Args: { \"query\": \"text to find\", \"extension\": \"optional filter (e.g., *.java, *.b)\" }\n" +
            "- run_build_command: Execute compilation, builds, or shell commands in active project directory. Args: { \"command\": \"command string\" }\n" +
            "- find_files: Search for files by name/glob pattern. Args: { \"pattern\": \"glob pattern (e.g., *.b, *Account*)\" }\n" +
            "- get_active_editor_context: Get the full contents and path of the currently active editor tab. Args: {}\n\n" +
            "IMPORTANT RULES:\n" +
            "1. When you need to use a tool, output ONLY the [TOOL_CALL] line and nothing else.\n" +
            "2. The tool result will be provided to you, then you can continue with your answer.\n" +
            "3. When the user asks you to write, create, or generate a file (e.g., a subroutine, class, script), you MUST use the write_file tool immediately to write it to disk. Do NOT display the code in the chat and ask the user to save it manually. Always write directly to a file using write_file.\n" +
            "4. If the user does not specify a file path, infer a reasonable one from the context (e.g., project structure, file type, naming conventions).\n\n" +
            "Answer using clear Markdown. Help developers write clean, correct code.\n";

    private static ScopedPreferenceStore sharedStore;

    /**
     * Synchronized so that concurrent first calls cannot create two stores. Every caller then
     * shares one instance and sees values the page has set, even before they are saved.
     */
    public static synchronized ScopedPreferenceStore getStore() {
        if (sharedStore == null) {
            sharedStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.ai.assistant.plugin");
        }
        return sharedStore;
    }

    /**
     * Initialized during construction, so the page and the handler work on the same store object.
     */
    private final IPreferenceStore store = getStore();
    private Button openaiRadio, anthropicRadio, localRadio;
    private Text accessTokenText, localUrlText, modelNameText, systemPromptText;
    private Combo localProtocolCombo;

    public AiPreferencePage() {
        setPreferenceStore(store);
        setDescription("Configure your preferred AI API providers and access keys.");
    }

    @Override
    public void init(IWorkbench workbench) {}

    @Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Group for API provider choices
        Group radioGroup = new Group(container, SWT.SHADOW_ETCHED_IN);
        radioGroup.setText("Active Protocol Engine");
        radioGroup.setLayout(new GridLayout(1, false));
        radioGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        openaiRadio = new Button(radioGroup, SWT.RADIO);
        openaiRadio.setText("OpenAI GPT");
        // With no PROVIDER saved, none of the three radios starts selected, and the handler still
        // treats that case as OpenAI.
        openaiRadio.setSelection("OPENAI".equals(store.getString("PROVIDER")));

        anthropicRadio = new Button(radioGroup, SWT.RADIO);
        anthropicRadio.setText("Anthropic Claude");
        anthropicRadio.setSelection("ANTHROPIC".equals(store.getString("PROVIDER")));

        localRadio = new Button(radioGroup, SWT.RADIO);
        localRadio.setText("Local LLM - Protocol Compatible");
        localRadio.setSelection("LOCAL".equals(store.getString("PROVIDER")));

        // Form details container
        Composite formContainer = new Composite(container, SWT.NULL);
        formContainer.setLayout(new GridLayout(2, false));
        formContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        accessTokenText = createTextField(formContainer, "Access Token:", store.getString("ACCESS_TOKEN"));
        modelNameText = createTextField(formContainer, "Model Name:", store.getString("MODEL_NAME"));
        localUrlText = createTextField(formContainer, "Local URL:", store.getString("LOCAL_URL"));

        Label protocolLabel = new Label(formContainer, SWT.NONE);
        protocolLabel.setText("Local Protocol:");
        protocolLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        localProtocolCombo = new Combo(formContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        localProtocolCombo.setItems(new String[]{"OpenAI Protocol", "Anthropic Protocol"});
        localProtocolCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        String savedProtocol = store.getString("LOCAL_PROTOCOL");
        // Index 0 means the OpenAI protocol and 1 means Anthropic. performOk maps the index back
        // in the same order, so reordering the items requires changing both places.
        localProtocolCombo.select("ANTHROPIC".equals(savedProtocol) ? 1 : 0);

        Label sysLbl = new Label(container, SWT.NONE);
        sysLbl.setText("System Prompt:");
        String savedPrompt = store.getString("SYSTEM_PROMPT");
        systemPromptText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData sysData = new GridData(SWT.FILL, SWT.FILL, true, true);
        sysData.heightHint = 150;
        // A zero width hint keeps the long wrapped prompt from setting the page's preferred width.
        // The FILL alignment with grabbing still stretches the field to the available space.
        sysData.widthHint = 0;
        systemPromptText.setLayoutData(sysData);
        // A blank saved prompt shows the default text, and performOk would then store that
        // default.
        systemPromptText.setText(savedPrompt != null && !savedPrompt.isBlank() ? savedPrompt : DEFAULT_SYSTEM_PROMPT);

        SelectionAdapter listener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateFieldStates();
            }
        };
        // One listener serves all three radios; selecting any of them re-evaluates which fields
        // are enabled.
        openaiRadio.addSelectionListener(listener);
        anthropicRadio.addSelectionListener(listener);
        localRadio.addSelectionListener(listener);

        // Called once here so the initial enabled states match the radios loaded from the store.
        updateFieldStates();
        return container;
    }

    private Text createTextField(Composite parent, String label, String value) {
        Label lbl = new Label(parent, SWT.NONE);
        lbl.setText(label);
        lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        Text txt = new Text(parent, SWT.SINGLE | SWT.BORDER);
        txt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null value leaves the field empty, since SWT Text rejects a null argument.
        if (value != null) txt.setText(value);
        return txt;
    }

    /**
     * The token and model fields are enabled whenever any provider is selected, and the local URL
     * and protocol only for LOCAL. With no radio selected, as after performDefaults, all four are
     * disabled.
     */
    private void updateFieldStates() {
        boolean openai = openaiRadio.getSelection();
        boolean anthropic = anthropicRadio.getSelection();
        boolean local = localRadio.getSelection();

        accessTokenText.setEnabled(openai || anthropic || local);
        localUrlText.setEnabled(local);
        localProtocolCombo.setEnabled(local);
        modelNameText.setEnabled(openai || anthropic || local);
    }

    @Override
    public boolean performOk() {
        // With no radio selected, as after performDefaults, this stores OPENAI, the handler's default.
        String provider = localRadio.getSelection() ? "LOCAL" : (anthropicRadio.getSelection() ? "ANTHROPIC" : "OPENAI");
        store.setValue("PROVIDER", provider);
        store.setValue("ACCESS_TOKEN", accessTokenText.getText());
        store.setValue("LOCAL_URL", localUrlText.getText());
        // Writes the same strings that createClient compares against, so the saved values choose
        // the client directly.
        store.setValue("LOCAL_PROTOCOL", localProtocolCombo.getSelectionIndex() == 1 ? "ANTHROPIC" : "OPENAI");
        store.setValue("MODEL_NAME", modelNameText.getText());
        store.setValue("SYSTEM_PROMPT", systemPromptText.getText());

        // A ScopedPreferenceStore is persistent, so save writes the values to the instance scope.
        // An IOException is printed, and the page still closes with the values kept in memory.
        if (store instanceof IPersistentPreferenceStore persistentStore) {
            try {
                persistentStore.save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return super.performOk();
    }

    @Override
    protected void performDefaults() {
        // Resets only the widgets. The stored values change only if OK is pressed afterwards, and
        // then they become OpenAI with an empty token, URL and model.
        openaiRadio.setSelection(false);
        anthropicRadio.setSelection(false);
        localRadio.setSelection(false);
        accessTokenText.setText("");
        localUrlText.setText("");
        localProtocolCombo.select(0);
        modelNameText.setText("");
        systemPromptText.setText(DEFAULT_SYSTEM_PROMPT);
        updateFieldStates();
    }
}
