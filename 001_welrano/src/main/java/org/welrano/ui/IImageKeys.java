/*
 * Collects string constants that are absolute resource paths under /icons/, for GIF, PNG and SVG
 * images. Fields of an interface are implicitly public, static and final. Because these are
 * compile-time constants, their values are copied into every class that reads them, so changing a
 * path requires recompiling those classes. Several groups follow one scheme: an on and an off
 * image, each with hover and disabled variants. Adding a state therefore means adding a file and a
 * constant for both sides.
 */
package org.welrano.ui;

public interface IImageKeys
{
  public static final String FILE = "/icons/file.gif";
  public static final String FOLDER = "/icons/folder.gif";
  
  public static final String INFO = "/icons/info.gif";

  /**
   * The size in this constant's name matches the 48x48 in the file name, unlike FOLDER, which has
   * no size in its name.
   */
  public static final String FOLDER_48x48 = "/icons/folder_48x48.png";
  
  public static final String DELETE = "/icons/delete.gif";

  public static final String INSERT_ROW = "/icons/insert_row.png";

  public static final String ADD_ROW = "/icons/add_row.png";

  /**
   * The constant name differs from the file: it points at copy.gif.
   */
  public static final String DUP_ROW = "/icons/copy.gif";
  
  public static final String COLOR = "/icons/color.png";
  
  public static final String SEARCH = "/icons/CE-search.svg";
  
  public static final String NAVIGATOR_FOLDER = "/icons/CE-navigator-subFolder.svg";

  public static final String NAVIGATOR_PROJECT = "/icons/CE-navigator-mainFolder.svg";

  public static final String NAVIGATOR_ESRI_LIB = "/icons/CE-navigator-esriLib.svg";

  /**
   * Eight images in the generate subfolder, numbered 01 to 08 in both the constant and the file
   * name.
   */
  public static final String GENERATE_01 = "/icons/generate/CE-toolbar-generate-01.svg";

  public static final String GENERATE_02 = "/icons/generate/CE-toolbar-generate-02.svg";
  
  public static final String GENERATE_03 = "/icons/generate/CE-toolbar-generate-03.svg";

  public static final String GENERATE_04 = "/icons/generate/CE-toolbar-generate-04.svg";

  public static final String GENERATE_05 = "/icons/generate/CE-toolbar-generate-05.svg";
  
  public static final String GENERATE_06 = "/icons/generate/CE-toolbar-generate-06.svg";

  public static final String GENERATE_07 = "/icons/generate/CE-toolbar-generate-07.svg";

  public static final String GENERATE_08 = "/icons/generate/CE-toolbar-generate-08.svg";
  
  public static final String CENTER = "/icons/center.png";

  public static final String RESET = "/icons/reset.png";

  public static final String LINK = "/icons/link.png";

  public static final String LOC_CENTER = "/icons/CE-resolution-position_c.svg";

  public static final String LOC_DEFAULT_DISABLED = "/icons/CE-resolution-position_sw-disabled.svg";


  public static final String UNDEF_VALUE = "/icons/undefined.png";
  
  public static final String DOWN_ARROW = "/icons/down-arrow.png";
  
  public static final String DOWN_ARROW_DARK = "/icons/down-arrow-dark.png";
  
  public static final String LEFT_DOWN = "/icons/left_down.png";

  /**
   * COLLAPSED maps to the arrowUp files and DOWN to the arrowDown files; the -1 file is the plain
   * variant and the -2 file is the LIGHT variant.
   */
  public static final String COLLAPSED = "/icons/CE-pShelf-arrowUp-1.svg";

  public static final String COLLAPSED_LIGHT = "/icons/CE-pShelf-arrowUp-2.svg";

  public static final String DOWN = "/icons/CE-pShelf-arrowDown-1.svg";

  public static final String DOWN_LIGHT = "/icons/CE-pShelf-arrowDown-2.svg";
  
  public static final String HIDE_EXPLORER = "/icons/hideexplorer.gif";

  public static final String SHOW_EXPLORER = "/icons/showexplorer.gif";
  
  public static final String REFRESH = "/icons/refresh.gif";
  
  public static final String FOLDER_UP = "/icons/folder_up.png";
  
  /**
   * Each of these four images carries 150x16 in its file name, with POPUP_ versions beside the
   * plain ones for the wheel and the slider.
   */
  public static final String POPUP_WHEEL = "/icons/popup_wheel150x16.png";

  public static final String WHEEL = "/icons/wheel150x16.png";

  public static final String POPUP_SLIDER = "/icons/popup_slider150x16.png";

  public static final String SLIDER ="/icons/slider150x16.png";
  
  /**
   * ON and OFF point at switch images of the same 150x16 size, not at the TOGGLE_ SVGs below.
   */
  public static final String ON = "/icons/switch150x16_on.png";

  public static final String OFF = "/icons/switch150x16_off.png";

  public static final String KNOB = "/icons/knob.png";
  
  public static final String CLEAR = "/icons/clear.png";
  
  public static final String PROXY = "/icons/proxy64x64.png";
  
  public static final String CROSS = "/icons/cross.png";

  public static final String CLOSE = "/icons/CE-searchBar-x.svg";

  public static final String EDIT = "/icons/edit.png";

  /**
   * Six toggle constants: the FOCUS keys resolve to -hover files and the DISABLED keys to
   * -disabled files.
   */
  public static final String TOGGLE_ON = "/icons/CE-tooloptions-toggle-on.svg";

  public static final String TOGGLE_OFF = "/icons/CE-tooloptions-toggle-off.svg";

  public static final String TOGGLE_ON_FOCUS = "/icons/CE-tooloptions-toggle-on-hover.svg";

  public static final String TOGGLE_OFF_FOCUS = "/icons/CE-tooloptions-toggle-off-hover.svg";

  public static final String TOGGLE_ON_DISABLED = "/icons/CE-tooloptions-toggle-on-disabled.svg";

  public static final String TOGGLE_OFF_DISABLED = "/icons/CE-tooloptions-toggle-off-disabled.svg";

  /**
   * LOCK is the lock-on image and UNLOCK the lock-off image; their FOCUS and DISABLED pairs follow
   * the toggle scheme.
   */
  public static final String LOCK = "/icons/CE-tooloptions-lock-on.svg";

  public static final String UNLOCK = "/icons/CE-tooloptions-lock-off.svg";

  public static final String LOCK_FOCUS = "/icons/CE-tooloptions-lock-on-hover.svg";

  public static final String UNLOCK_FOCUS = "/icons/CE-tooloptions-lock-off-hover.svg";

  public static final String LOCK_DISABLED = "/icons/CE-tooloptions-lock-on-disabled.svg";

  public static final String UNLOCK_DISABLED = "/icons/CE-tooloptions-lock-off-disabled.svg";

  /**
   * Picker keys follow the same on/off, hover and disabled scheme.
   */
  public static final String PICKER_ON = "/icons/CE-tooloptions-elevationPicker-on.svg";

  public static final String PICKER_OFF = "/icons/CE-tooloptions-elevationPicker-off.svg";

  public static final String PICKER_ON_FOCUS = "/icons/CE-tooloptions-elevationPicker-on-hover.svg";

  public static final String PICKER_OFF_FOCUS = "/icons/CE-tooloptions-elevationPicker-off-hover.svg";

  public static final String PICKER_ON_DISABLED = "/icons/CE-tooloptions-elevationPicker-on-disabled.svg";

  public static final String PICKER_OFF_DISABLED = "/icons/CE-tooloptions-elevationPicker-off-disabled.svg";

  /**
   * The add icon has a single state, so its hover and disabled variants hang off one base name.
   */
  public static final String ADD_ICON = "/icons/CE-tooloptions-add.svg";

  public static final String ADD_ICON_HOVER = "/icons/CE-tooloptions-add-hover.svg";

  public static final String ADD_ICON_DISABLED = "/icons/CE-tooloptions-add-disabled.svg";


  /**
   * Checkbox keys use HOVER rather than FOCUS for the -hover files.
   */
  public static final String CHECKBOX_ON = "/icons/CE-checkbox-on.svg";

  public static final String CHECKBOX_OFF = "/icons/CE-checkbox-off.svg";

  public static final String CHECKBOX_ON_HOVER = "/icons/CE-checkbox-on-hover.svg";

  public static final String CHECKBOX_OFF_HOVER = "/icons/CE-checkbox-off-hover.svg";

  public static final String CHECKBOX_ON_DISABLED = "/icons/CE-checkbox-on-disabled.svg";

  public static final String CHECKBOX_OFF_DISABLED = "/icons/CE-checkbox-off-disabled.svg";

  /**
   * Resolution link keys repeat the checkbox naming, with HOVER and DISABLED variants for on and
   * off.
   */
  public static final String RESOLUTION_LINK_ON = "/icons/CE-resolution-link-on.svg";

  public static final String RESOLUTION_LINK_OFF = "/icons/CE-resolution-link-off.svg";

  public static final String RESOLUTION_LINK_ON_HOVER = "/icons/CE-resolution-link-on-hover.svg";

  public static final String RESOLUTION_LINK_OFF_HOVER = "/icons/CE-resolution-link-off-hover.svg";

  public static final String RESOLUTION_LINK_ON_DISABLED = "/icons/CE-resolution-link-on-disabled.svg";

  public static final String RESOLUTION_LINK_OFF_DISABLED = "/icons/CE-resolution-link-off-disabled.svg";

}
