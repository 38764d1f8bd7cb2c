package org.welrano.ui;

import java.io.File;

import org.welrano.io.FileFormats;
import org.welrano.rcp.Log;
import org.welrano.rcp.preferences.PluginPreferences;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Static helpers for save, open and overwrite prompts. The last chosen location is kept in plugin
 * preferences under a key the caller gives, so each dialog reopens where the user left off.
 */
public class FileSaveDialogs {

    private static final Log log = Activator.getDefault().log;
    
    /**
     * Cap on how many names the multi-file replace prompt lists before it ends with ", ...".
     */
    private static final int MAX_FILE_NAMES_IN_TEXT = 3;
    
    /** 
     * Shows a new Save As File Dialog using the right dialog depending on the given interface. Does not
     * return without the user selection.
     * @return The file or null
     */
    public static File saveAs(Shell shell, String preferenceKey, File file, String fileName, String title,
            FileFormats formats, ICompositeExtension compositeExtension) {
        // Any failure, including one thrown by the dialog, is logged as a warning and returned as
        // null. A cancel also gives null, so callers cannot tell the two apart.
        try {
            // Without a composite extension the plain dialog is used, with overwrite confirmation
            // left on.
            if (compositeExtension == null) {
                return saveAs(shell, preferenceKey, file, fileName, title, formats);
            } else {
                FileDialog dlg = new FileDialog(shell, SWT.SAVE, compositeExtension);
                dlg.setText(title);
    
                // With no start file, the stored preference seeds the dialog. setupPathAndName
                // falls back to the parent folder, or to nothing, when that path no longer exists.
                if (file == null) {
                    file = new File(getPathPreference(preferenceKey));
                }

                // The caller's suggested name is used only when no existing file was preset, so an
                // existing target keeps its own name.
                if (!setupPathAndName(dlg, file)) {
                    dlg.setFileName(fileName);
                }

                dlg.setFilterExtensions(formats.getExtensionFilters());
                dlg.setFilterNames(formats.getDescriptions());

                // A result of 0 is taken as confirmation; anything else is treated as a cancel.
                if (dlg.open() == 0) {
                    // remember the setting
                    File selectedFile = dlg.getSingleResult();
                    // This path stores the chosen file's full path, while the other saveAs stores
                    // only its parent folder. setupPathAndName accepts either form when the value
                    // is read back.
                    setPathPreference(preferenceKey, selectedFile.getAbsolutePath());

                    // If the selected file filter does not match, append the selected extension using the filter index
                    if (!formats.isValid(selectedFile)) {
                        // Math.max maps a negative filter index to the first format. For example,
                        // the name "scene" with index 1 becomes "scene" followed by the dotted
                        // extension of the second format.
                        selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName()
                                + formats.getExtensionWithDot(Math.max(0, dlg.getFilterIndex())));
                    }

                    // The existence check runs after the extension is appended, so the prompt
                    // names the file that will actually be written. Declining returns null, the
                    // same as a cancel.
                    if (replace(shell, selectedFile)) {
                        return selectedFile;
                    } else {
                        return null;
                    }
                }

                return null;
            }
        } catch (Throwable t) {
            log.warning(t);
            return null;
        }
    }

    /** 
     * Shows a new Save As File Dialog using the right dialog depending on the given interface. Does not
     * return without the user selection.
     * @return The file or null
     */
    public static File saveAs(Shell shell, String preferenceKey, File file, String fileName, String title,
            FileFormats formats) {
        // Defaults to letting the dialog ask before overwriting an existing file.
        return saveAs(shell, preferenceKey, file, fileName, title, formats, true);
    }
    
    /** 
     * Shows a new Save As File Dialog using the right dialog depending on the given interface. Does not
     * return without the user selection. We can prevent the dialog from asking the question for the
     * overwrite of an existing file by setting the overwrite parameter to false.
     * @return The file or null
     */
    public static File saveAs(Shell shell, String preferenceKey, File file, String fileName, String title,
            FileFormats formats, boolean overwrite) {
        FileDialog dlg = new FileDialog(shell, SWT.SAVE);
        dlg.setText(title);
        // When false, the dialog does not ask about overwriting, and any such check is left to the
        // caller.
        dlg.setOverwrite(overwrite);

        if (file == null) {
            file = new File(getPathPreference(preferenceKey));
        }

        if (!setupPathAndName(dlg, file)) {
            dlg.setFileName(fileName);
        }

        dlg.setFilterExtensions(formats.getExtensionFilters());
        dlg.setFilterNames(formats.getDescriptions());

        String selectedFilePath = dlg.openAndGetResult();

        if (selectedFilePath == null) {
            return null;
        } else {
            // Make a File object of the selected file
            File selectedFile = new File(selectedFilePath);
            
            // remember the setting
            if (selectedFile.getParentFile().exists()) {
                // The folder is remembered only if it exists, so a path typed into a missing
                // folder does not replace the stored location.
                setPathPreference(preferenceKey, selectedFile.getParentFile().getAbsolutePath());
            }
            
            // If the selected file filter does not match, append the selected extension using the filter index
            if (!formats.isValid(selectedFile)) {
                // getFilterIndex returns 0 if the dialog throws, and Math.max covers a negative
                // index, so the first format's extension is the fallback.
                selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName()
                        + formats.getExtensionWithDot(Math.max(0, getFilterIndex(dlg))));
                if (overwrite && !replace(shell, selectedFile)) {
                    return null;
                }
            }
            
            return selectedFile;
        }
    }

    /**
     * Setup the filter path and the filename for a save or load dialog depending on the given target.
     * @return If a default filename and path was setup.
     */
    public static boolean setupPathAndName(FileDialog dlg, File target) {
        // Returns true only for an existing regular file, where both folder and name are preset.
        // For an existing directory, or a missing file whose parent exists, only the folder is
        // set, so callers still supply a default name. A null target sets nothing.
        if (target == null) {
            return false;
        } else			
        if (target.exists()) {
            if (target.isFile()) {
                // Path.toOSString gives the folder with platform separators for the dialog.
                dlg.setFilterPath(new Path(target.getParent()).toOSString());
                dlg.setFileName(target.getName());
                return true;
            } else if (target.isDirectory()) {
                dlg.setFilterPath(new Path(target.getAbsolutePath()).toOSString());
            }
        } else if (target.getParentFile() != null && target.getParentFile().exists()) {
            dlg.setFilterPath(new Path(target.getParent()).toOSString());
        }

        return false;
    }

    /**
     * Shows the dialog asking for replacement if necessary.
     * @param shell The shell above which a potential MessageBox will pop up.
     * @param targetFile The file to replace
     * @return false if the user did not confirm the replacement; true else.
     */
    public static boolean replace(Shell shell, File targetFile) {
        // A file that does not exist needs no confirmation; otherwise the user is asked, showing
        // only the file name.
        return (!targetFile.exists() ? true : replaceDialog(shell, targetFile.getName()));
    }

    /**
     * Shows the dialog asking for replacement if necessary.
     * @param shell The shell above which a potential MessageBox will pop up.
     * @param targetFile The file to replace
     * @return false if the user did not confirm the replacement; true else.
     */
    public static boolean replace(Shell shell, IFile targetFile) {
        return (!targetFile.exists() ? true : replaceDialog(shell, targetFile.getName()));
    }

    public static boolean replaceDialog(Shell shell) {
        return replaceDialogInternal(shell, I18N.FILE_EXISTS_REPLACE_IT.value());
    }

    public static boolean replaceDialog(Shell shell, String fileName) {
        return replaceDialogInternal(shell, I18N.THE_FILE_fileName_EXISTS_REPLACE_IT.value(fileName));
    }

    public static boolean replaceDialog(Shell shell, String[] fileNames) {
        //If there are more than MAX_FILE_NAMES_IN_TEXT we append only the names of the first three.
        if (fileNames == null || fileNames.length == 0) {
            // A null or empty array falls back to the generic question, and a single name uses the
            // single-file text.
            return replaceDialog(shell);
        } else if (fileNames.length == 1) {
            return replaceDialog(shell, fileNames[0]);
        }
        else if (fileNames.length > 1) {
            String filenames = appendFilenames(fileNames);
            return replaceDialogInternal(shell, I18N.FILES_files_EXIST_REPLACE_THEM.value(filenames.toString()));
        } else {
            return false;
        }
    }
    
    /**
     * Quotes each name and joins them with commas, listing at most MAX_FILE_NAMES_IN_TEXT. For
     * example, a, b, c, d gives 'a', 'b', 'c', ...
     */
    private static String appendFilenames(String[] fileNames) {
        StringBuilder filenames = new StringBuilder();
        for (int i = 0; i < fileNames.length && i < MAX_FILE_NAMES_IN_TEXT; i++) {
            if (i != 0) {
                filenames.append(", ");
            }
            filenames.append("'").append(fileNames[i]).append("'");
            
            // The ellipsis is added once, right after the last name that fits, and only when names
            // were left out.
            if (fileNames.length > MAX_FILE_NAMES_IN_TEXT && i + 1 == MAX_FILE_NAMES_IN_TEXT) {
                filenames.append(", ...");
            }
        }
        return filenames.toString();
    }
    
    
    private static boolean replaceDialogInternal(Shell shell, String fileText) {
        MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL);

        box.setText(I18N.SAVE_AS.value());
        box.setMessage(fileText);

        // Only OK confirms. Cancel, or closing the box, counts as a refusal.
        switch (box.open()) {
        case SWT.OK:
            return true;
        default:
            return false;
        }
    }

    // --------------------------------
    // --------------------------------
    // --------------------------------

    /**
     * Gets the filterIndex from the dialog, falling back to 0 if the dialog throws.
     */
    static int getFilterIndex(FileDialog dlg) {
        // Stays 0 when the dialog throws, so the first format's extension is used.
        int filterIndex = 0;

        try {
            filterIndex = dlg.getFilterIndex();
        } catch (Exception ignore) {
        }

        return filterIndex;
    }

    // --------------------------------
    // --------------------------------
    // --------------------------------

    public static String getPathPreference(String key) {
        // FileSelectDialogs uses these same helpers, so open and save dialogs that pass the same
        // key share one remembered location.
        return PluginPreferences.get(Activator.getDefault()).getString(key);
    }

    public static void setPathPreference(String key, String value) {
        PluginPreferences.get(Activator.getDefault()).setValue(key, value);
    }

    // --------------------------------
    // --------------------------------
    // --------------------------------

    /**
     * Prompt for yes no. Returns 0 for yes, 1 for no and 2 for cancel.
     */
    public static int promptForOverwrite(Shell shell, File targetFile, String title) {
        // Answers yes without asking only when the file is absent and has a parent folder. A bare
        // name with no parent is always asked about.
        if (targetFile.getParentFile() != null && !targetFile.exists()) {
            return 0;
        } else {
            String[] buttons = new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
            MessageDialog dlg = new MessageDialog(shell, title, null, I18N.file_getName_EXISTS_OVERWRITE.value(targetFile.getName()),
                    MessageDialog.QUESTION, buttons, 0) {
                @Override
                protected int getShellStyle() {
                    // The window has a close box. Closing it, or any result other than 0 or 1,
                    // maps to 2.
                    return SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | getDefaultOrientation();
                }
            };
            switch (dlg.open()) {
            case 0:
                return 0; // yes
            case 1:
                return 1; // no
            default:
                return 2;
            }
        }
    }

    public static int promptForSave(final Shell shell, final boolean canCancel, String title, String name) {
        String[] buttons;
        if (canCancel) {
            buttons = new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL };
        } else {
            buttons = new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
        }
        MessageDialog dlg = new MessageDialog(shell, title, null, I18N.name_HAS_BEEN_MODIFIED_SAVE_CHANGES.value(name),
                MessageDialog.QUESTION, buttons, 0) {
            @Override
            protected int getShellStyle() {
                // Without a Cancel button the window also gets no close box, so the user must pick
                // Yes or No. With Cancel present, closing the window maps to 2.
                return (canCancel ? SWT.CLOSE : SWT.NONE) | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | getDefaultOrientation();
            }
        };
        switch (dlg.open()) {
        case 0:
            return 0; // yes
        case 1:
            return 1; // no
        default:
            return 2;
        }
    }

}
