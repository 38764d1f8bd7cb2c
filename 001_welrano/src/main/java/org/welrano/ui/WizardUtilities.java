/*
 * Builds the rows, checks and dialogs that wizard pages share, all laid out for a three-column
 * grid of label, field and button. Field builders create the SWT control, store it in the given
 * Managed holder and attach the listener through that holder. The check methods return true when
 * they find an error, after they have already put the message on the page and marked it
 * incomplete. The varargs updateStatus then clears the page only when no check failed. The import
 * dialog asks findImportWizards for the highest-merit scriptable wizards before it falls back to
 * the workbench's generic import wizard, and runScriptable drives a wizard through its pages from
 * script code.
 */
package org.welrano.ui;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.welrano.rcp.ExtensionRegistry;
import org.welrano.rcp.Log;
import org.welrano.script.IScriptableImportWizard;
import org.welrano.script.IScriptableWizard;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.ImportExportWizard;

public class WizardUtilities {

    private static final Log LOG = Activator.getDefault().log;

    /**
     * Returns true when the combined validator rejects the input, after showing the message and
     * its reason together, separated by a space.
     */
    public static boolean validatorCheck(WizardPage page, String message, Object input, VerifyListener... verifyListeners) {
        String err = InputVerifiers.newValidator(verifyListeners).isValid(input);
        if (err != null) {
            updateStatus(page, message + " " + err);
            return true;
        }
        return false;
    }

    public static <T> boolean validatorCheck(WizardPage page, String message, T input, IValidator<T> validator) {
        String err = validator.isValid(input);
        if (err != null) {
            updateStatus(page, message + " " + err);
            return true;
        }
        return false;
    }

    /**
     * Stops at the first validator that fails, so only that validator's reason is shown.
     */
    public static <T> boolean validatorCheck(WizardPage page, String message, T input, IValidator<T> validator1, IValidator<T> validator2) {
        if (validatorCheck(page, message, input, validator1)) {
            return true;
        }
        if (validatorCheck(page, message, input, validator2)) {
            return true;
        }
        return false;
    }

    /**
     * Only Button children count, and any one selected button is enough. A composite that has no
     * buttons always fails the check.
     */
    public static boolean oneSelectedCheck(WizardPage page, Composite composite, String errMsg) {
        boolean selected = false;
        for (Control c : composite.getChildren()) {
            if (c instanceof Button) {
                selected |= ((Button) c).getSelection();
            }
        }
        if (!selected) {
            updateStatus(page, errMsg);
            return true;
        }
        return false;
    }

    /**
     * A null message clears the error and completes the page; any other message blocks it.
     */
    public static void updateStatus(WizardPage page, String message) {
        page.setErrorMessage(message);
        page.setPageComplete(message == null);
    }

    /**
     * Returns false as soon as any test is true, which leaves in place the message that the
     * failing check already set. Arguments are evaluated before the call, so when checks are
     * passed inline every one of them runs, and the last failing one's message is the one shown.
     */
    public static boolean updateStatus(WizardPage page, boolean... errorTests) {
        for (boolean errorTest : errorTests) {
            if (errorTest) {
                return false;
            }
        }
        page.setErrorMessage(null);
        page.setPageComplete(true);
        return true;
    }

    /**
     * Fills all three grid columns: label, text field, browse button.
     */
    public static void setupWizardRow(
            Composite composite,
            String labelText, Managed<Text> textField, ModifyListener textFieldListener,
            Managed<Button> browseButton, String browseButtonText, SelectionListener browseButtonListener) {
        Label label = new Label(composite, SWT.NULL);
        label.setText(labelText);

        textField.set(new Text(composite, SWT.BORDER | SWT.SINGLE));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        textField.get().setLayoutData(gd);
        textField.addModifyListener(textFieldListener);

        browseButton.set(new Button(composite, SWT.PUSH));
        browseButton.get().setText(browseButtonText);
        browseButton.addSelectionListener(browseButtonListener);
    }

    /**
     * The label spans two columns. The text field spans numLines - 1 rows, for example 3 lines
     * gives a span of 2.
     */
    public static void setupWizardRow(
            Composite composite,
            String labelText, Managed<Text> textField, ModifyListener textFieldListener,
            Managed<Button> browseButton, String browseButtonText, SelectionListener browseButtonListener, int numLines) {
        Label label = new Label(composite, SWT.NULL);
        label.setText(labelText);
        label.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));

        textField.set(new Text(composite, SWT.BORDER | SWT.SINGLE));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalSpan = numLines - 1;
        textField.get().setLayoutData(gd);
        textField.addModifyListener(textFieldListener);

        browseButton.set(new Button(composite, SWT.PUSH));
        browseButton.get().setText(browseButtonText);
        browseButton.addSelectionListener(browseButtonListener);
        gd.verticalSpan = numLines - 1;
    }

    /**
     * With no button, the text field spans the remaining two columns.
     */
    public static Label setupWizardRow(
            Composite composite,
            String labelText, Managed<Text> textField, ModifyListener textFieldListener) {
        Label label = new Label(composite, SWT.NULL);
        label.setText(labelText);

        textField.set(new Text(composite, SWT.BORDER | SWT.SINGLE));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        textField.get().setLayoutData(gd);
        textField.addModifyListener(textFieldListener);

        return label;
    }

    public static Label setupWizardRowCheckbox(
            Composite composite,
            String labelText,
            Managed<Button> buttonHook,
            SelectionListener buttonListener) {
        Label label = new Label(composite, SWT.NONE);
        label.setText(labelText);

        // The label goes in the first column and the checkbox spans the other two.
        buttonHook.set(new Button(composite, SWT.CHECK));
        buttonHook.get().setEnabled(true);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        buttonHook.get().setLayoutData(gd);
        buttonHook.addSelectionListener(buttonListener);

        return label;
    }

    /**
     * style is OR-ed into the text field's fixed border and single-line flags, for example to add
     * read-only or password behaviour.
     */
    public static Label setupWizardRow(
            Composite composite,
            String labelText, Managed<Text> textField, int style, ModifyListener textFieldListener) {
        Label label = new Label(composite, SWT.NULL);
        label.setText(labelText);

        textField.set(new Text(composite, style | SWT.BORDER | SWT.SINGLE));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        textField.get().setLayoutData(gd);
        textField.addModifyListener(textFieldListener);

        return label;
    }

    public static Label setupWizardComboRow(
            Composite composite,
            String labelText, Managed<Combo> comboField, ModifyListener comboFieldListener, String... options) {
        Label label = new Label(composite, SWT.NULL);
        label.setText(labelText);

        comboField.set(new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        comboField.get().setLayoutData(gd);
        comboField.addModifyListener(comboFieldListener);

        // The first option is preselected. With no options the combo starts blank.
        for (String opt : options) {
            comboField.get().add(opt);
        }
        if (options.length > 0) {
            comboField.get().setText(options[0]);
        }

        return label;
    }

    /**
     * Labels and values come from EnumCombo, so the enum's constant names must also exist as I18N
     * constants.
     */
    public static <T extends Enum<?>> Label setupWizardRow(
            Composite composite,
            String labelText,
            Managed<EnumCombo<T>> comboField,
            Class<T> enumClass, ModifyListener comboFieldListener) {
        Label label = new Label(composite, SWT.NULL);
        label.setText(labelText);

        comboField.set(new EnumCombo<T>(enumClass, composite, SWT.BORDER));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        comboField.get().setLayoutData(gd);
        comboField.addModifyListener(comboFieldListener);

        return label;
    }

    /**
     * Unlike the other rows, no layout data is set on the toolbar.
     */
    public static <T extends Enum<?>> void setupEnumToolbarRow(
            String labelText,
            Composite composite,
            Managed<EnumToolBar<T>> toolBar,
            EnumToolBar.EnumProvider<T> enumProvider,
            SelectionListener selectionListener) {
        Label label = new Label(composite, SWT.NULL);
        label.setText(labelText);

        toolBar.set(new EnumToolBar<T>(enumProvider, composite, SWT.NULL));
        toolBar.addSelectionListener(selectionListener);
    }

    /**
     * Spans all three columns and grabs extra horizontal space. It is used for controls that fill
     * a whole row.
     */
    public static GridData rowLayoutData(int verticalSpan) {
        return new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, verticalSpan);
    }

    public static GridData rowLayoutData() {
        return rowLayoutData(1);
    }

    public static GridData rowLayoutData(int heightHint, int verticalSpan) {
        GridData retval = rowLayoutData(verticalSpan);
        retval.heightHint = heightHint;
        return retval;
    }

    /**
     * Makes buttonPressed public so runScriptable can press Next and Finish from outside the
     * dialog.
     */
    public static class ScriptWizardDialog extends WizardDialog {

        public ScriptWizardDialog(IWizard wizard) {
            super(WorkbenchUtilities.getActiveShell(), wizard);
        }

        @Override
        public void buttonPressed(int buttonId) {
            super.buttonPressed(buttonId);
        }

        public void enableButton(int buttonId, boolean enabled) {
            getButton(buttonId).setEnabled(enabled);
        }

    }

    /**
     * Uses the workbench's own import/export wizard with the given "import" or "export" operation.
     * Its settings live in the "ImportExportAction" section, which is created on first use, so the
     * wizard keeps its state between openings.
     */
    private static Wizard newImportExportWizard(String importOrExportOp, IStructuredSelection selection) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        ImportExportWizard wizard = new ImportExportWizard(importOrExportOp);
        wizard.init(PlatformUI.getWorkbench(), selection);
        IDialogSettings workbenchSettings = WorkbenchUtilities.getWorkbenchPlugin().getDialogSettings();
        IDialogSettings wizardSettings = workbenchSettings.getSection("ImportExportAction");
        if (wizardSettings == null) {
            wizardSettings = workbenchSettings.addNewSection("ImportExportAction");
        }
        wizard.setDialogSettings(wizardSettings);
        wizard.setForcePreviousAndNextButtons(true);
        return wizard;
    }

    /**
     * Returns null, without throwing, when more than one file or resource is selected or when
     * building the dialog fails.
     */
    public static WizardDialog newImportDialog(Shell shell, IStructuredSelection selection) {
        try {
            int numFiles = 0;
            for (Object singleSelectedItem : SelectionUtilities.elements(selection)) {
                if ((singleSelectedItem instanceof File) || (singleSelectedItem instanceof IResource)) {
                    numFiles++;
                }
            }
            if (numFiles > 1) {
                MessageDialog.openInformation(shell, I18N.TOO_MANY_FILES_SELECTED_FOR_IMPORT.value(), I18N.PLEASE_IMPORT_A_SINGLE_FILE_ONLY.value());
                return null;
            }

            IWizard theWizard = null;
            String wizardIdToSet = null;
            // Exactly one matching wizard is opened directly. With several, the generic wizard
            // opens with the first, highest-merit one preselected.
            if (selection.getFirstElement() instanceof IResource) {
                List<ImportWizard> applicableWizards = findImportWizards((IResource) selection.getFirstElement());
                if (applicableWizards.size() == 1) {
                    IScriptableWizard applicableWizard = applicableWizards.get(0).wizard;
                    applicableWizard.init(PlatformUI.getWorkbench(), selection);
                    theWizard = applicableWizard;
                } else if (applicableWizards.size() > 1) {
                    wizardIdToSet = applicableWizards.get(0).id;
                }
            }
            if (theWizard == null) {
                Wizard wizard = newImportExportWizard("import", selection);
                IDialogSettings wizardSettings = wizard.getDialogSettings();
                // These category ids are shown expanded in the generic wizard's list.
                wizardSettings.put("ImportExportPage.STORE_EXPANDED_IMPORT_CATEGORIES",
                        new String[]{
                            "com.procedural.cityengine.project",
                            "com.procedural.ceui.wizards.layerImport",});
                if (wizardIdToSet != null) {
                    wizardSettings.put("ImportExportPage.STORE_SELECTED_IMPORT_WIZARD_ID", wizardIdToSet);
                }
                theWizard = wizard;
            }

            WizardDialog wizardDialog = new WizardDialog(shell, theWizard);
            wizardDialog.create();
            // The size is recorded before packing, so the dialog never ends up smaller than its
            // created size. Width is capped at 640 and height at 800, and the packed height gets
            // 64 extra pixels. For example, 500x600 before and 700x400 after packing gives width
            // min(640, 700) = 640 and height min(800, max(600, 464)) = 600.
            Point dimensions = wizardDialog.getShell().getSize();
            wizardDialog.getShell().pack();
            wizardDialog.getShell().setSize(Math.min(640, Math.max(dimensions.x, wizardDialog.getShell().getSize().x)), Math.min(800, Math.max(dimensions.y, wizardDialog.getShell().getSize().y + 64)));
            PlatformUI.getWorkbench().getHelpSystem().setHelp(wizardDialog.getShell(), "org.eclipse.ui.import_wizard_context");
            return wizardDialog;
        } catch (Throwable ex) {
            LOG.severe("Unable to create import wizard", ex);
            return null;
        }
    }

    /**
     * Sets width to at least 470 and height to a fixed 550, and returns null if creation fails.
     */
    public static WizardDialog newExportDialog(Shell shell, IStructuredSelection selection) {
        try {
            Wizard wizard = newImportExportWizard("export", selection);
            WizardDialog wizardDialog = new WizardDialog(shell, wizard);
            wizardDialog.create();
            wizardDialog.getShell().setSize(Math.max(470, wizardDialog.getShell().getSize().x), 550);
            PlatformUI.getWorkbench().getHelpSystem().setHelp(wizardDialog.getShell(), "org.eclipse.ui.export_wizard_context");
            return wizardDialog;
        } catch (Throwable ex) {
            LOG.severe("Unable to create export wizard", ex);
            return null;
        }
    }

    /**
     * The script's arguments become the wizard's initial selection. When forceModal is set, open
     * blocks until the user closes the dialog. Otherwise the dialog is driven without user input.
     */
    public static void runScriptable(IScriptableWizard wizard, boolean forceModal, Object... javascriptSelection) throws Exception {
        wizard.init(WorkbenchUtilities.getWorkbench(), new StructuredSelection(javascriptSelection));
        ScriptWizardDialog wizardDialog = new ScriptWizardDialog(wizard);
        if (forceModal) {
            wizardDialog.open();
        } else {
            wizardDialog.setBlockOnOpen(false);
            wizardDialog.open();
            // advance page by page until the wizard can finish, aborting on the first page error
            while (true) {
                // Handles one pending UI event, or sleeps until one arrives, so that pages can
                // update their state before the loop checks them.
                if (!wizardDialog.getShell().getDisplay().readAndDispatch()) {
                    wizardDialog.getShell().getDisplay().sleep();
                }
                // An error on the current page closes the dialog and raises that message as a
                // RuntimeException.
                if (wizardDialog.getCurrentPage().getErrorMessage() != null) {
                    wizardDialog.close();
                    throw new RuntimeException(wizardDialog.getCurrentPage().getErrorMessage());
                }
                wizardDialog.buttonPressed(IDialogConstants.NEXT_ID);
                if (wizard.canFinish()) {
                    break;
                }
            }
            // Pressed once, after canFinish first returns true.
            wizardDialog.buttonPressed(IDialogConstants.FINISH_ID);
        }
    }

    /**
     * Pairs an extension id with a wizard instance that has already been created.
     */
    static class ImportWizard {

        public final String id;
        public final IScriptableWizard wizard;

        public ImportWizard(String id, IScriptableWizard wizard) {
            this.id = id;
            this.wizard = wizard;
        }

    }

    /**
     * Creates a new instance of every registered import wizard that implements
     * IScriptableImportWizard and asks it whether it can handle the resource's string form.
     * Returns every wizard that shares the highest merit, or an empty list. For example, merits 5,
     * 10 and 10 return the two wizards with merit 10.
     */
    public static List<ImportWizard> findImportWizards(IResource resource) {
        // sorted by descending merit, so the first entry holds the best matching wizards
        Map<Integer, List<ImportWizard>> wizardIdsToMerits = new TreeMap<Integer, List<ImportWizard>>(
                (Integer o1, Integer o2) -> {
                    return o2 - o1;
                });
        ExtensionRegistry<IScriptableImportWizard> importWizards = new ExtensionRegistry<IScriptableImportWizard>("org.eclipse.ui", "importWizards", false);
        for (Map.Entry<String, Class<IScriptableImportWizard>> importWizard : importWizards.getTypeRegistry().entrySet()) {
            if (IScriptableImportWizard.class.isAssignableFrom(importWizard.getValue())) {
                try {
                    @SuppressWarnings("deprecation")
                    IScriptableImportWizard ciw = importWizard.getValue().newInstance();
                    if (ciw.canHandle(resource.toString())) {
                        // Merit values can repeat, so each key holds a list. The list is created
                        // only the first time a merit appears.
                        wizardIdsToMerits.putIfAbsent(ciw.getMerit(), new ArrayList<ImportWizard>());
                        wizardIdsToMerits.get(ciw.getMerit()).add(new ImportWizard(importWizard.getKey(), ciw));
                    }
                } catch (Throwable ex) {
                    LOG.warning(ex);
                }
            }
        }
        return wizardIdsToMerits.isEmpty() ? Collections.emptyList() : wizardIdsToMerits.values().iterator().next();
    }

    /**
     * Read-only combo whose entries are the translated names of an enum's constants, listed in
     * declaration order. That order is what lets a selection index map back to a constant.
     */
    public static class EnumCombo<T extends Enum<?>> {

        private final Class<? extends Enum<?>> enumClass;
        private final Combo combo;

        public EnumCombo(Class<? extends Enum<?>> enumClass, Composite composite, int style) {
            combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | style);
            this.enumClass = enumClass;
            createOptions();
        }

        private void createOptions() {
            // The first constant is preselected, so the enum must have at least one constant.
            T[] values = (T[]) enumClass.getEnumConstants();
            for (T value : values) {
                combo.add(getTranslation(value.name()));
            }
            combo.setText(getTranslation(values[0].name()));

        }

        /**
         * Enum.valueOf throws IllegalArgumentException if I18N has no constant with the same name.
         */
        private String getTranslation(String constant) {
            return Enum.valueOf(I18N.class, constant.toString()).value();
        }

        public void setSelected(T selected) {
            combo.setText(getTranslation(selected.name()));
        }

        /**
         * The selected index is used directly as an index into the enum's constants.
         */
        public T getSelected() {
            int selectedIndex = combo.getSelectionIndex();
            return (T) enumClass.getEnumConstants()[selectedIndex];
        }

        public void setLayoutData(Object layoutData) {
            combo.setLayoutData(layoutData);
        }

        public void addModifyListener(ModifyListener comboFieldListener) {
            combo.addModifyListener(comboFieldListener);
        }
    }

    /**
     * Moving focus to the dialog's button bar takes it off the field being edited, so any
     * focus-out handling on that field runs before the wizard reads its values.
     */
    public static void commitFields(IWizard wizard) {
        if (wizard.getContainer() instanceof Dialog) {
            ((Dialog) wizard.getContainer()).buttonBar.setFocus();
        }
    }

}
