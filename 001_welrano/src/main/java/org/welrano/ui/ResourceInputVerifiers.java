/*
 * Collects ready-made VerifyListener checks for file, folder, path and project input. Each is an
 * InputVerifiers.AbstractVerifier that pairs isValid(String) with a localized message from
 * getErrorMessage. The path checks look at the local file system and at the Eclipse workspace,
 * through WorkspaceResources or the workspace root. Factory methods build checks that depend on an
 * argument; validFileExtension keeps one per extension in FILE_EXT, while the others make a new
 * one per call.
 */
package org.welrano.ui;

import org.welrano.io.Paths;

import java.io.File;
import java.util.HashMap;

import org.welrano.caf.FileExistsMarker;
import org.welrano.io.WorkspaceResources;
import org.welrano.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.events.VerifyListener;

public class ResourceInputVerifiers {
    /**
     * Cache for validFileExtension, keyed by the extension exactly as passed in.
     */
    private static final HashMap<String, VerifyListener> FILE_EXT = new HashMap<String, VerifyListener>();

    public static final VerifyListener VALID_FILE_NAME = new InputVerifiers.AbstractVerifier() {
        @Override
        public boolean isValid(String input) {
            return TextUtilities.isValidWorkspaceFilename(input);
        }

        @Override
        public String getErrorMessage() {
            return I18N.NOT_A_VALID_PATH.value();
        }
    };

    /** Checks that the parent directory of the path exists */
    public static final VerifyListener VALID_PATH = new InputVerifiers.AbstractVerifier() {
        // Valid when the input's parent folder exists on disk, or else when the workspace file the
        // input maps to has an existing parent on disk. Any exception, such as one from an input
        // without a parent folder, counts as invalid.
        @Override
        public boolean isValid(String input) {
            try {
                File parent = new File(input).getParentFile();

                if (parent.exists()) {
                    return true;
                }

                IFile workspaceFile = WorkspaceResources.toIFile(input, false);

                File workspaceParentFile = WorkspaceResources.toFile(workspaceFile)
                    .getParentFile();

                if (workspaceParentFile.exists()) {
                    return true;
                }

                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String getErrorMessage() {
            return I18N.NOT_A_VALID_PATH.value();
        }
    };

    /** Checks whether the path points to a file */
    public static final VerifyListener VALID_FILE = new InputVerifiers.AbstractVerifier() {
        // A path that exists on disk is valid; otherwise the input must map to a workspace file,
        // and any non-null result counts. Exceptions count as invalid.
        @Override
        public boolean isValid(String input) {
            try {
                if (new File(input).exists()) {
                    return true;
                }

                IFile workspaceFile = WorkspaceResources.toIFile(input, true);

                if (workspaceFile != null) {
                    return true;
                }

                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String getErrorMessage() {
            return FileExistsMarker.errorText(I18N.FILE.value(), null);
        }
    };

    /** Checks whether the path points to a folder */
    public static final VerifyListener VALID_FOLDER = new InputVerifiers.AbstractVerifier() {
        // Same order as VALID_FILE, but the workspace lookup asks for a container.
        @Override
        public boolean isValid(String input) {
            try {
                if (new File(input).exists()) {
                    return true;
                }

                IContainer workspaceContainer = WorkspaceResources.toIContainer(input, true);

                if (workspaceContainer != null) {
                    return true;
                }

                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String getErrorMessage() {
            return FileExistsMarker.errorText(I18N.FOLDER.value(), null);
        }
    };

    public static final VerifyListener PROJECT_EXISTS = new InputVerifiers.AbstractVerifier() {
        @Override
        public boolean isValid(String input) {
            IResource resource = ResourcesPlugin.getWorkspace().getRoot()
                .findMember(new Path(input));

            // The type is masked with both bits, so a folder passes as well as a project; an input
            // naming no workspace member fails.
            return resource != null && (resource.getType() & (IResource.PROJECT | IResource.FOLDER))
                != 0;
        }

        @Override
        public String getErrorMessage() {
            return I18N.PROJECT_MUST_EXIST.value();
        }
    };

    public static final VerifyListener PROJECT_ACCESIBLE = new InputVerifiers.AbstractVerifier() {
        @Override
        public boolean isValid(String input) {
            IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(input));
            // isAccessible is true for an existing resource, and for a project only while it is
            // also open.
            return resource != null && resource.isAccessible();
        }

        @Override
        public String getErrorMessage() {
            return I18N.PROJECT_MUST_BE_WRITABLE.value();
        }
    };

    /**
     * The input is lower-cased before TextUtilities.hasFileExtension checks it against fileExts.
     */
    public static VerifyListener validFileExtensions(final String[] fileExts) {
        return new InputVerifiers.AbstractVerifier() {
            @Override
            public boolean isValid(String input) {
                return TextUtilities.hasFileExtension(input.toLowerCase(), fileExts);
            }

            @Override
            public String getErrorMessage() {
                // One extension picks the singular message and more pick the plural one, each with
                // the extensions joined by commas, e.g. png,jpg.
                return fileExts.length == 1 ? I18N.FILE_MUST_HAVE_EXTENSION_TextUtilities_toString_ClassUtilities_EMPTY_String_ClassUtilities_EMPTY_String_fileExts
                    .value(TextUtilities.toString("", ",",
                        "", fileExts))
                    : I18N.FILE_MUST_HAVE_ONE_OF_THE_EXTENSIONS_TextUtilities_toString_ClassUtilities_EMPTY_String_ClassUtilities_EMPTY_String_fileExts
                        .value(TextUtilities.toString("", ",",
                            "", fileExts));
            }
        };
    }

    public static VerifyListener validFileExtension(final String fileExt) {
        // Returns the cached verifier when there is one, so repeated calls for the same extension
        // share an instance.
        VerifyListener validFileExtension = FILE_EXT.get(fileExt);

        if (validFileExtension == null) {
            validFileExtension = new InputVerifiers.AbstractVerifier() {
                @Override
                public boolean isValid(String input) {
                    // Case-sensitive suffix test on a dot plus the extension: for txt, "a.txt"
                    // passes and "atxt" does not.
                    return input.endsWith("." + fileExt);
                }

                @Override
                public String getErrorMessage() {
                    return I18N.FILE_MUST_HAVE_EXTENSION_fileExt.value(fileExt);
                }
            };

            FILE_EXT.put(fileExt, validFileExtension);
        }

        return validFileExtension;
    }

    /**
     * The input is joined to path as a child, e.g. path docs and input a.txt give docs/a.txt where
     * the separator is a slash. The joined path goes to Paths.isValidPath with an empty array as
     * the second argument.
     */
    public static VerifyListener validPath(final String path) {
        return new InputVerifiers.AbstractVerifier() {
            @Override
            public boolean isValid(String input) {
                // The input is read as a name inside the given folder.
                return Paths.isValidPath(new File(path, input).getPath(), new String[0]);
            }

            @Override
            public String getErrorMessage() {
                return I18N.THIS_NAME_IS_INVALID_FOR_A_FILE.value();
            }
        };
    }

    public static final VerifyListener PATH_EXISTS = new InputVerifiers.AbstractVerifier() {
        @Override
        public boolean isValid(String input) {
            // An existing workspace member is enough; otherwise the input is tested as a path on
            // disk.
            IResource resource = ResourcesPlugin.getWorkspace().getRoot()
                .findMember(new Path(input));

            if (resource != null && resource.exists()) {
                return true;
            }

            return new File(input).exists();
        }

        @Override
        public String getErrorMessage() {
            return I18N.PATH_MUST_EXIST.value();
        }
    };

    public static final VerifyListener PROJECT_ACCESSIBLE = new InputVerifiers.AbstractVerifier() {
        @Override
        public boolean isValid(String input) {
            // Same check and message as PROJECT_ACCESIBLE.
            IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(input));
            return resource != null && resource.isAccessible();
        }

        @Override
        public String getErrorMessage() {
            return I18N.PROJECT_MUST_BE_WRITABLE.value();
        }
    };
}
