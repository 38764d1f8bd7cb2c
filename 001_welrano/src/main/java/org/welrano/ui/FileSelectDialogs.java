/*
 * Shows an open-file dialog and a choose-folder dialog, each starting from a given directory or,
 * failing that, from a remembered path preference. The chosen location is written back to that
 * preference so the next dialog opens there. Both methods reuse the path, filter-index and
 * preference helpers of FileSaveDialogs and return null when the user cancels.
 */
package org.welrano.ui;

import java.io.File;

import org.welrano.io.FileFormats;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

public class FileSelectDialogs {

    public static File selectFile(Shell shell, String preferenceKey, File directory, String fileName, String title,
            FileFormats formats) {
        
        FileDialog dlg = new FileDialog(shell, SWT.OPEN);
        dlg.setText(title);

        // With no directory given, the remembered path is used, and a missing preference falls
        // back to the working directory ".".
        if (directory == null) {
            String path = FileSaveDialogs.getPathPreference(preferenceKey);
            if (path == null) {
                path = ".";
            }
            directory = new File(path);
        }

        // setupPathAndName returns true only for an existing file, whose name it has already
        // filled in; in every other case the caller's default name is shown.
        if (!FileSaveDialogs.setupPathAndName(dlg, directory)) {
            dlg.setFileName(fileName);
        }

        dlg.setFilterExtensions(formats.getExtensionFilters());
        dlg.setFilterNames(formats.getDescriptions());

        String selectedFilePath = dlg.openAndGetResult();

        if (selectedFilePath == null) {
            // canceled
            return null;
        } else {
            // Make a File object of the selected file
            File selectedFile = new File(selectedFilePath);
            
            // remember the setting
            if (selectedFile.getParentFile().exists()) {
                FileSaveDialogs.setPathPreference(preferenceKey, selectedFile.getParentFile().getAbsolutePath());
            }

            // If the selected file filter does not match, append the selected extension using the filter index
            if (!formats.isValid(selectedFile)) {
                selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName()
                        + formats.getExtensionWithDot(Math.max(0, FileSaveDialogs.getFilterIndex(dlg))));
            }

            return selectedFile;
        }
    }

    public static File selectFolder(Shell shell, String preferenceKey, File directory, String title) {
        DirectoryDialog dlg = new DirectoryDialog(shell);
        dlg.setText(title);
        dlg.setFilterPath(directory == null ? FileSaveDialogs.getPathPreference(preferenceKey) : directory.getAbsolutePath());
        
        String selectedFilePath = dlg.open();
        
        if (selectedFilePath == null) {
            return null;
        }

        File selectedDirectory = new File(selectedFilePath);

        // A folder typed in the dialog that does not exist yet is created before it is remembered
        // and returned.
        if (!selectedDirectory.exists()) {
            selectedDirectory.mkdirs();
        }

        FileSaveDialogs.setPathPreference(preferenceKey, selectedDirectory.getAbsolutePath());
        return selectedDirectory;
    }

}
