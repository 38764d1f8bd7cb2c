/*
 * Maps each enum constant to a localized UI string. The bundle named I18N for the default locale
 * is loaded once, when the class initializes, and kept in a static field. The loading Control
 * places every candidate bundle name under /OSGI-INF/l10n/. Both value methods use the constant's
 * name as the key. If the bundle failed to load or lacks the key, they return I18Ncaf.flagText of
 * that name instead of throwing.
 */
package org.welrano.ui;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.welrano.caf.I18Ncaf;

/**
 * The constant's name is the lookup key because toString is not overridden, so renaming a constant
 * means renaming its key in every properties file.
 */
public enum I18N {

  X_OFFSET,
  Y_OFFSET,
  WIDTH,
  HEIGHT,
  Z_OFFSET,
  CENTER,
  RESET,
  ROW,
  ALL_FILES,
  SAVE_AS_TYPE,
  SAVE_AS,
  OPEN_TYPE,
  SAVE,
  OPEN,
  getName_result_EXISTS_OVERWRITE,
  NOTE,
  FILE_NAME,
  NEW_NAME,
  FOLDER_NAME,
  IDENTITY,
  GRID_SIZE,
  SAVE_AS_,
  LOADING_input_getName_,
  CHANGE_field,
  GENERATING_PREVIEW_,
  GENERATING_resources_size_PREVIEWS_,
  FILE_FOLDER,
  TOO_MANY_FILES_SELECTED_FOR_IMPORT,
  PLEASE_IMPORT_A_SINGLE_FILE_ONLY,
  COPY_TO_CLIPBOARD,
  SEARCH_EXPRESSION,
  SELECT,
  SELECT_MATCHING_ELEMENTS,
  NOT_A_VALID_PATH,
  FILE,
  FOLDER,
  PROJECT_MUST_BE_WRITABLE,
  PROJECT_MUST_EXIST,
  PATH_MUST_EXIST,
  FILE_MUST_HAVE_EXTENSION_TextUtilities_toString_ClassUtilities_EMPTY_String_ClassUtilities_EMPTY_String_fileExts,
  FILE_MUST_HAVE_ONE_OF_THE_EXTENSIONS_TextUtilities_toString_ClassUtilities_EMPTY_String_ClassUtilities_EMPTY_String_fileExts,
  FILE_MUST_HAVE_EXTENSION_fileExt,
  ONLY_INTEGERS_ALLOWED,
  ONLY_POSITIVE_INTEGERS_ALLOWED,
  ONLY_NUMBERS_ALLOWED,
  HOSTNAME_MUST_BE_VALID,
  THIS_NAME_IS_INVALID_FOR_A_FILE,
  THIS_NAME_IS_INVALID_FOR_A_FOLDER,
  ONLY_CHARACERS_IN_RANGE_range_ALLOWED,
  ONLY_TEXTS_SHORTER_THAN_maxLength_CHARACTERS_ALLOWED,
  VALUE_MUST_BE_EQUAL_OR_GREATER_THAN_min,
  VALUE_MUST_BE_EQUAL_OR_SMALLER_THAN_max,
  SET_PROXY,
  NO_PROXY,
  AN_ERROR_OCCURED,
  stripAnd_getLabelText_OUT_OF_RANGE_min_max,
  THE_FILE_fileName_EXISTS_REPLACE_IT,
  file_getName_EXISTS_OVERWRITE,
  name_HAS_BEEN_MODIFIED_SAVE_CHANGES,
  TOGGLE_TREE_VIEW,
  UP,
  REFRESH,
  NAME,
  SIZE,
  TYPE,
  DATE_MODIFIED,
  FOLDERS,
  FILES,
  DELETE,
  DELETE_FILE,
  ARE_YOU_SURE_YOU_WANT_TO_DELETE_files_get_0_getName_FROM_THE_FILE_SYSTEM,
  DELETE_FILES,
  ARE_YOU_SURE_YOU_WANT_TO_DELETE_THE_files_size_FILES_FROM_THE_FILE_SYSTEM,
  RENAME_FILE,
  A_FILE_OR_FOLDER_WITH_THIS_NAME_ALREADY_EXISTS,
  NEW_FOLDER_,
  CREATE_A_NEW_FOLDER_RESOURCE,
  NEW_FOLDER,
  ADD,
  CHOOSE_A_WORKSPACE,
  productName_STORES_YOUR_PROJECTS_IN_A_FOLDER_CALLED_WORKSPACE_NCHOOSE_A_WORKSPACE_FOLDER_FOR_THIS_SESSION,
  WORKSPACE,
  WORKSPACE_CHOOSER,
  CHOOSE_A_WORKSPACE_DIRECTORY,
  USE_THIS_AS_THE_DEFAULT_AND_DO_NOT_ASK_AGAIN,
  ADD_,
  DUPLICATE_,
  DELETE_,
  U2713_ENABLED,
  U00D7_DISABLED,
  SHOW_,
  SHOWS_THE_label_VIEW,
  COPY,
  CHECK_UNCHECK_ALL,
  RESET_AND_APPLY,
  RESET_PREFERENCES,
  IN_ORDER_TO_RESET_AND_APPLY_PREFERENCES_YOU_NEED_TO_CLICK_ON_resetUI_get_getText,
  POSITIVE_INTEGER_REQUIRED,
  NETWORK_PREFERENCES,
  PROXY_CHANGES_REQUIRE_APPLICATION_RESTART,
  U2192_CONNECT_ATTRIBUTE_,
  U25A1_PICK_A_COLOR_,
  BROWSE_,
  DEFAULT_,
  FILE_EXISTS_REPLACE_IT,
  FILES_files_EXIST_REPLACE_THEM,
  _OR_FOLDER,
  PREVIEW_CLEANUP,
  GLOBAL,
  LOCAL,
  PER_SHAPE,
  PER_LEAF_SHAPE,
  HIGH,
  MEDIUM,
  LOW,
  HALFSIZE,
  COMPACT,
  PROBLEMS,
  NONE,
  ORIGINAL,
  CUSTOM,
  K4,
  K2,
  K1,
  ;

  /**
   * Null when loading failed; both value methods check for that before each lookup.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

  public static ResourceBundle getBundle() {
    try {
      // bundles are looked up below /OSGI-INF/l10n/
      return ResourceBundle.getBundle("I18N", Locale.getDefault(),
          new ResourceBundle.Control() {
            @Override
            public String toBundleName(String baseName, Locale locale) {
              // For a default locale of de_CH the parent returns I18N_de_CH, so the path becomes
              // /OSGI-INF/l10n/I18N_de_CH; the same prefixing applies to fallback candidates such
              // as I18N_de and plain I18N.
              String bundleName = super.toBundleName(baseName, locale);
              return
                  new StringBuilder("/OSGI-INF/l10n/").append(bundleName).toString();
            }
          });
    } catch (final Throwable err) {
      // Any failure, including the MissingResourceException thrown when no candidate bundle
      // exists, is only printed, and the method falls through to return null.
      err.printStackTrace();
    }
    return null;
  }

  public String value() {
    return (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(toString())) ? RESOURCE_BUNDLE.getString(toString()) : I18Ncaf.flagText(toString());
  }

  public String value(Object... args) {
    // The bundle text is a MessageFormat pattern: for the text Loading {0} and the argument a.txt
    // the result is Loading a.txt, and a literal apostrophe must be written as two. The fallback
    // ignores the arguments.
    return (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(toString())) ? MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), args) : I18Ncaf.flagText(toString());
  }
}
