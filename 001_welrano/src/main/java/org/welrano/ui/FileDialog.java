/*
 * Adapts the generic file dialog to java.io.File, answering existence, naming, listing, icon and
 * metadata queries through File and the FSFlagsCache file system view. Three context-menu actions
 * are added: create folder, delete and rename. They share a base class that splits the current
 * selection into File and non-File objects, caches that split, and hands the files to each
 * action's runInternal. After runInternal returns, run refreshes the current directory, every
 * selected directory and every parent of a selected file, then the explorer view, so the listing
 * reflects whatever the action changed on disk.
 */
package org.welrano.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welrano.io.FSFlagsCache;
import org.welrano.io.IOUtilities;
import org.welrano.swt.ImageRegistry;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class FileDialog extends AbstractFileDialog<File> {

    public FileDialog(Shell parentShell, int browseFlags) {
        super(parentShell, File.class, browseFlags);
    }

    public FileDialog(Shell parentShell, int browseFlags, ICompositeExtension extension) {
        super(parentShell, File.class, browseFlags, extension);
    }

    @Override
    public boolean exists(File file) {
        return file.exists();
    }

    @Override
    public File getDefaultSelection() {
        // The file system view's default directory is where the dialog starts when nothing else is
        // chosen.
        return FSFlagsCache.getFileSystemView().getDefaultDirectory();
    }

    @Override
    public String getName(File file) {
        return file.getName();
    }

    @Override
    public File getParentDirectory(File file) {
        // The view can return null for a parent, in which case the plain path parent from File is
        // used instead.
        File fl = FSFlagsCache.getFileSystemView().getParentDirectory(file);
        if (fl == null) {
            fl = file.getParentFile();
        }
        return fl;
    }

    @Override
    public boolean isDirectory(File file) {
        return FSFlagsCache.isDirectory(file);
    }

    @Override
    public boolean isFile(File file) {
        return file.isFile();
    }

    @Override
    public File newFile(File file, String name) {
        return new File(file, name);
    }

    @Override
    public File newFile(String name) {
        return new File(name);
    }

    @Override
    public Object getRoot() {
        return FSFlagsCache.getFileSystemView();
    }

    @Override
    public String getAbsolutePath(File path) {
        return path.getAbsolutePath();
    }

    @Override
    public String getDisplayName(File path) {
        return FSFlagsCache.getFileSystemView().getSystemDisplayName(path);
    }

    @Override
    public long length(File path) {
        return path.length();
    }

    @Override
    public String getTypeDescription(File path) {
        return FSFlagsCache.getFileSystemView().getSystemTypeDescription(path);
    }

    @Override
    public long lastModified(File path) {
        return path.lastModified();
    }

    @Override
    public File[] getFiles(File path) {
        // listFiles returns null when the path is not a directory or cannot be read, which here
        // becomes an empty array.
        File[] ret = path.listFiles();
        if (ret == null) {
            return new File[0];
        } else {
            return FSFlagsCache.updateFSFlags(ret);
        }
    }

    @Override
    public Image getImage(File path) {
        return ImageRegistry.getFileImage(path);
    }

    @Override
    public ImageDescriptor getImageDescriptor(File path) {
        return ImageRegistry.getFileImageDescriptor(path);
    }

    @Override
    public void refreshInternal(File path) {
        // Drops the cached flags for this path so the next query reads the file system again.
        FSFlagsCache.purge(path);
    }

    @Override
    public String getSeparator() {
        return File.separator;
    }

    @Override
    protected IAction[] createActions() {
        // Stays null when the workbench is not running, and the actions are then created without
        // icons.
        ISharedImages images = null;
        try {
            images = PlatformUI.getWorkbench().getSharedImages();
        } catch (Throwable ex) {
            // Not PDE RCP
        }

        // The index-based setup below depends on this order: 0 is create folder, 1 is delete, 2 is
        // rename.
        IAction[] actions = new IAction[]{new CreateFolderAction(this),
            new DeleteFileAction(this), new RenameFileAction(this)};
        int i = 0;

        if (images != null) {
            actions[i].setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER));
        }
        i++;
        if (images != null) {
            actions[i].setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
            actions[i].setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        }
        // Command identifiers let the workbench's standard delete and rename key bindings trigger
        // these actions; the create folder action gets none.
        actions[i].setActionDefinitionId("org.eclipse.ui.edit.delete");
        i++;
        actions[i].setActionDefinitionId("org.eclipse.ui.edit.rename");
        return actions;
    }

    @Override
    protected boolean showCtxMenu(IStructuredSelection selection) {
        return true;
    }

    /**
     * Caches the File and non-File parts of the selection and runs a subclass operation followed
     * by a refresh of the affected directories.
     */
    public abstract class SelectionListenerAction extends BaseSelectionListenerAction {

        protected IShellProvider shellProvider;
        /**
         * True until the selection has been split; clearCache sets it back so the next access
         * recomputes both lists.
         */
        private boolean selectionDirty = true;
        private List<File> files;
        private List<Object> nonFiles;

        protected SelectionListenerAction(String text, IShellProvider shellProvider) {
            super(text);
            this.shellProvider = shellProvider;
        }

        protected void clearCache() {
            selectionDirty = true;
            files = null;
            nonFiles = null;
        }

        /**
         * Each list stays null when no element of its kind is present, and the getters turn null
         * into an empty list.
         */
        private final void computeFiles() {
            files = null;
            nonFiles = null;
            for (Object obj : getStructuredSelection()) {
                if (obj instanceof File) {
                    if (files == null) {
                        // Sized to the whole selection because in most cases every selected
                        // element is a File.
                        files = new ArrayList<File>(getStructuredSelection().size());
                    }
                    files.add((File) obj);
                } else {
                    if (nonFiles == null) {
                        nonFiles = new ArrayList<Object>(1);
                    }
                    nonFiles.add(obj);
                }
            }
        }

        protected List<Object> getSelectedNonFiles() {
            if (selectionDirty) {
                computeFiles();
                selectionDirty = false;
            }
            if (nonFiles == null) {
                return Collections.emptyList();
            }
            return nonFiles;
        }

        protected List<File> getSelectedFiles() {
            if (selectionDirty) {
                computeFiles();
                selectionDirty = false;
            }
            if (files == null) {
                return Collections.emptyList();
            }
            return files;
        }

        @Override
        public void run() {
            List<File> files = getSelectedFiles();
            runInternal(files);

            // Collect all files to refresh
            Set<File> filesToRefresh = new HashSet<File>();
            // Collected in a set so a directory that is both selected and a parent of another
            // selected file is refreshed once.
            filesToRefresh.add(explorerUI.get().getCurrentDir());
            for (File file : files) {
                if (FSFlagsCache.isDirectory(file)) {
                    filesToRefresh.add(file);
                }
                filesToRefresh.add(file.getParentFile());
            }

            // Refresh files
            for (File file : filesToRefresh) {
                refresh(file);
            }
            explorerUI.get().refresh();
        }

        protected abstract void runInternal(List<File> files);
    }

    class RenameFileAction extends SelectionListenerAction {

        protected RenameFileAction(IShellProvider shellProvider) {
            super("Rename...", shellProvider);
        }

        @Override
        protected void runInternal(List<File> files) {
            // updateSelection enables this action only for exactly one non-special file, so index
            // 0 is the target.
            File file = files.get(0);
            String newName = queryNewResourceName(file);
            // A cancelled dialog gives null and an empty entry gives an empty string, and both
            // leave the file unchanged.
            if ((newName == null) || newName.equals("")) {
                return;
            }
            File newFile = new File(file.getParentFile(), newName);
            file.renameTo(newFile);
        }

        protected String queryNewResourceName(File file) {
            // Sibling names feed both the suggested default name and the uniqueness check; the
            // file's own name is among them, so the default is a numbered variant and re-entering
            // the current name fails validation.
            String[] list = new String[file.getParentFile().listFiles().length];
            int i = 0;
            for (File existingFile : file.getParentFile().listFiles()) {
                list[i++] = existingFile.getName();
            }
            InputDialog dialog = new InputDialog(getShell(), I18N.RENAME_FILE.value(),
                    I18N.NEW_NAME.value(), TextUtilities.makeUniqueByNumber(file.getName(),
                            list, true),
                    InputVerifiers.newValidator(
                            InputVerifiers.isUnique(I18N.A_FILE_OR_FOLDER_WITH_THIS_NAME_ALREADY_EXISTS.value(),
                                    list),
                            InputVerifiers.VALID_FILE_NAME));
            dialog.setBlockOnOpen(true);
            if (dialog.open() == Window.OK) {
                return dialog.getValue();
            }
            return null;
        }

        @Override
        protected boolean updateSelection(IStructuredSelection selection) {
            return getSelectedFiles().size() == 1 && !FSFlagsCache.isSpecialFile(getSelectedFiles().get(0));
        }
    }

    class DeleteFileAction extends SelectionListenerAction {

        protected DeleteFileAction(IShellProvider shellProvider) {
            super(I18N.DELETE.value(), shellProvider);
        }

        @Override
        public void runInternal(List<File> files) {
            // Nothing is deleted unless the user answers yes in the confirmation dialog.
            if (!confirmDelete(files)) {
                return;
            }
            for (File file : files) {
                IOUtilities.delete(file);
            }
        }

        private boolean confirmDelete(List<File> files) {
            String title;
            String textQuestion;
            // One file is named in the question; for several files only the count is shown.
            if (files.size() == 1) {
                title = I18N.DELETE_FILE.value();
                textQuestion = I18N.ARE_YOU_SURE_YOU_WANT_TO_DELETE_files_get_0_getName_FROM_THE_FILE_SYSTEM.value(files.get(0)
                        .getName());
            } else {
                title = I18N.DELETE_FILES.value();
                textQuestion = I18N.ARE_YOU_SURE_YOU_WANT_TO_DELETE_THE_files_size_FILES_FROM_THE_FILE_SYSTEM.value(Integer.valueOf(files.size()));
            }
            return MessageDialog.openQuestion(shellProvider.getShell(), title, textQuestion);
        }

        @Override
        protected boolean updateSelection(IStructuredSelection selection) {
            // Disabled for an empty selection or when any selected file is special, so the whole
            // selection must be deletable.
            if (getSelectedFiles().isEmpty()) {
                return false;
            }
            for (File file : getSelectedFiles()) {
                if (FSFlagsCache.isSpecialFile(file)) {
                    return false;
                }
            }
            return true;
        }
    }

    class CreateFolderAction extends SelectionListenerAction {

        protected CreateFolderAction(IShellProvider shellProvider) {
            super(I18N.NEW_FOLDER_.value(), shellProvider);
        }

        @Override
        protected void runInternal(List<File> files) {
            File dirToCreateIn;
            // With no selection the folder goes into the current directory; otherwise into the
            // single selected directory allowed by updateSelection.
            if (files.isEmpty()) {
                dirToCreateIn = explorerUI.get().getCurrentDir();
            } else {
                dirToCreateIn = files.get(0);
            }
            String newName = queryNewFileName(dirToCreateIn);
            if ((newName == null) || newName.equals("")) {
                return;
            }
            new File(dirToCreateIn, newName).mkdir();
        }

        protected String queryNewFileName(File dirToCreateIn) {
            // Existing child names keep the suggested "new folder" name unique and make the
            // validator reject names already taken.
            String[] list = new String[dirToCreateIn.listFiles().length];
            int i = 0;
            for (File file : dirToCreateIn.listFiles()) {
                list[i++] = file.getName();
            }
            InputDialog dialog = new InputDialog(getShell(), I18N.CREATE_A_NEW_FOLDER_RESOURCE.value(),
                    I18N.FOLDER_NAME.value(),
                    TextUtilities.makeUniqueByNumber(I18N.NEW_FOLDER.value(), list, true),
                    InputVerifiers.newValidator(
                            InputVerifiers.isUnique(I18N.A_FILE_OR_FOLDER_WITH_THIS_NAME_ALREADY_EXISTS.value(),
                                    list),
                            InputVerifiers.VALID_FOLDER_NAME));
            dialog.setBlockOnOpen(true);
            if (dialog.open() == Window.OK) {
                return dialog.getValue();
            }
            return null;
        }

        @Override
        protected boolean updateSelection(IStructuredSelection selection) {
            // Enabled either when exactly one non-special directory is selected, or when nothing
            // is selected and the current directory is not special.
            return ((getSelectedFiles().size() == 1
                    && getSelectedFiles().get(0).isDirectory()
                    && !FSFlagsCache.isSpecialFile(getSelectedFiles().get(0)))
                    || (getSelectedFiles().isEmpty()
                    && !FSFlagsCache.isSpecialFile(explorerUI.get().getCurrentDir())));
        }
    }

    @Override
    protected Set<File> newSet() {
        return new HashSet<>();
    }
}
