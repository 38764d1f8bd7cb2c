/*
 * Static helpers for the workbench. They find the active window, page, part, shell and services,
 * collect views, editors and pages across all windows, and create, clone, save and delete
 * perspectives. They also remove commands, menu entries, icons, wizards and file associations, run
 * commands with a built evaluation context, and start work once startup jobs finish. Global
 * perspective and part listeners are kept in two static lists: the add and remove methods apply
 * them to windows open now, and WindowTracker (registered by installEditorTracker) applies them to
 * windows and pages that open or activate later. Perspective names become ids by replacing spaces
 * with underscores, and lookups then apply getPrefixedPerspectiveId.
 */
package org.welrano.ui;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welrano.rcp.Log;
import org.welrano.rcp.Restart;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.threads.ThreadUtilities;
import org.welrano.util.ClassUtilities;
import org.welrano.util.SystemInfo;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.internal.jobs.JobManager;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MArea;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.renderers.swt.AbstractContributionItem;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ExternalActionManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IContributionManagerOverrides;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorMapping;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.dialogs.WizardCollectionElement;
import org.eclipse.ui.internal.e4.compatibility.CompatibilityEditor;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.navigator.wizards.WizardShortcutAction;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;
import org.eclipse.ui.internal.wizards.NewWizardRegistry;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.ui.views.IViewDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

/**
 * Util class to access the workbench.
 */
@SuppressWarnings("restriction")
public class WorkbenchUtilities {

  /**
   * Ids that already start with this prefix are looked up unchanged by getPrefixedPerspectiveId;
   * any other id gets a leading dot before lookup.
   */
  public static final String PREDEFINED_PERSPECTIVE_PREFIX = "com.procedural.";
  public static final String STARTUP_PERSPECTIVE_ID = PREDEFINED_PERSPECTIVE_PREFIX
      + "cityengine.startupPerspective";
  /**
   * Mutable; setFallbackPerspectiveId replaces it with a space-free id. It is the answer of
   * getActivePerspectiveId when the registry has no default or anything throws, and the starting
   * id in getDefaultPerspective.
   */
  public static String FALLBACK_PERSPECTIVE = "default";

  /**
   * Starts true and is flipped once by doneWithRestoring; no code here sets it back to true.
   */
  private static AtomicBoolean isRestoring = new AtomicBoolean(true);

  /**
   * Global listener registries: WindowTracker reads these to attach the same listeners to windows
   * and pages that appear after the listener was added.
   */
  static ListenerList<IPerspectiveListener> perspectiveListeners = new ListenerList<>();
  static ListenerList<IPartListener2> partListeners = new ListenerList<>();

  /**
   * Applied by setUndoHistoryLimit to a given undo context.
   */
  private final static int UNDO_HISTORY_LIMIT = 100;

  /**
   * Read once, when the class is initialised, from the plugin activator's default instance.
   */
  private static final Log log = Activator.getDefault().log;

  /**
   * One shared instance is both the window listener and the page listener, so windowClosed can
   * detach it from the window's pages by passing this.
   */
  private static WindowTracker editorTracker = new WindowTracker();

  public final static String[] TEAM_MENU_IDS = new String[]{"team.main", "compareWithMenu",
      "replaceWithMenu", "compareWithGroup"};
  public static final String RUN_MENU_ID = "org.eclipse.ui.run";

  public static final String[] NEW_WIZARDS_CATEGORIES = new String[]{
      "org.eclipse.jdt.ui.java",
      "org.eclipse.pde.PDE",
      "org.eclipse.pde.userAssistance",
      "org.eclipse.team.cvs.ui.newWizards"
  };

  public static final String[] NEW_WIZARDS_IDS = new String[]{
      "org.eclipse.ui.wizards.new.project",
      "org.eclipse.ui.wizards.new.file",
      "org.python.pydev.ui.wizards.project.PythonProjectWizard",
      "org.python.pydev.ui.wizards.files.PythonSourceFolderWizard",
      "org.python.pydev.ui.wizards.files.PythonExistingSourceFolderWizard",
      "org.python.pydev.ui.wizards.files.PythonPackageWizard"
  };

  public static final String[] JAVA_EXPORT_WIZARDS_CATEGORIES = new String[]{
      "org.eclipse.jdt.ui.Java",
      "org.eclipse.debug.ui"
  };

  /**
   * Returned by getOperationHistory when looking up the workbench history throws
   * IllegalStateException, so callers always get a non-null history; operations recorded there are
   * kept apart from the workbench history.
   */
  private static IOperationHistory DUMMY_HISTORY = new DefaultOperationHistory(); // fallback when the workbench operation history is not accessible

  /**
   * Temporary id given to the anchor item in placeMenuItemAfter, so that insertAfter finds exactly
   * that item even when other items share its real id; the real id is put back right after.
   */
  private static final String UNIQUE_ID = "this.action.id.should.be.unique";

  /**
   * Extensions compared by exact string match against each mapping's extension in
   * cleanFileAssociations; matching mappings are dropped.
   */
  private static String[] FILE_TYPES_TO_FILTER_OUT = {"class without source", "jardesc", "class", "class without source", "java"};

  /**
   * Mirrors the global listener lists onto windows and pages: opening or activating attaches them,
   * closing detaches them. It only sees events after installEditorTracker registered it with the
   * workbench.
   */
  static class WindowTracker implements IWindowListener, IPageListener {

    @Override
    public void windowActivated(IWorkbenchWindow window) {
      // Activation is handled like opening, so a window that was already open when the tracker was
      // installed still gets the global listeners the first time it is activated.
      windowOpened(window);
    }

    @Override
    public void windowDeactivated(IWorkbenchWindow window) {
    }

    @Override
    public void windowClosed(IWorkbenchWindow window) {
      // getListeners gives an array, so each entry goes through removePartListener, which picks
      // the IPartListener and/or IPartListener2 overload by runtime type.
      for (Object listener : partListeners.getListeners()) {
        removePartListener(window.getPartService(), listener);
      }

      perspectiveListeners.forEach(window::removePerspectiveListener);

      // Stops page events for the closed window; its pages' part listeners are handled in
      // pageClosed.
      window.removePageListener(this);
    }

    @Override
    public void windowOpened(IWorkbenchWindow window) {
      for (Object listener : partListeners.getListeners()) {
        addPartListener(window.getPartService(), listener);
      }
      perspectiveListeners.forEach(window::addPerspectiveListener);
      // Registering the tracker as page listener makes pages opened later in this window receive
      // the part listeners through pageOpened.
      window.addPageListener(this);
    }

    @Override
    public void pageActivated(IWorkbenchPage page) {
      // As with windows, activating a page attaches the part listeners, which also covers pages
      // that existed before tracking started.
      pageOpened(page);
    }

    @Override
    public void pageClosed(IWorkbenchPage page) {
      for (Object listener : partListeners.getListeners()) {
        removePartListener(page, listener);
      }
    }

    @Override
    public void pageOpened(IWorkbenchPage page) {
      for (Object listener : partListeners.getListeners()) {
        addPartListener(page, listener);
      }
    }

  }

  /**
   * Each constant holds command ids that remove() undefines one by one through removeCommand.
   * ContentType is declared with no ids, so its remove() does nothing.
   */
  public enum Group {
    ContentType,
    Help("org.eclipse.ui.help.tipsAndTricksAction"),
    Java("org.eclipse.jdt.ui.edit.text.java.correction.assist.proposals"),
    Update("org.eclipse.ui.update.findAndInstallUpdates", "org.eclipse.ui.update.manageConfiguration"),
    Build(
        "org.eclipse.ui.ide.copyBuildIdCommand",
        "org.eclipse.ui.project.buildAll",
        "org.eclipse.ui.project.buildAutomatically",
        "org.eclipse.ui.project.buildLast",
        "org.eclipse.ui.project.buildProject",
        "org.eclipse.ui.project.rebuildAll",
        "org.eclipse.ui.project.rebuildProject"
    ),
    System("org.eclipse.ui.window.showSystemMenu"),
    Perspective(
        "org.eclipse.ui.window.closeAllPerspectives",
        "org.eclipse.ui.window.closePerspective",
        "org.eclipse.ui.window.nextPerspective",
        "org.eclipse.ui.window.previousPerspective");
    private String[] commands;

    /**
     * Varargs: a constant written without arguments gets an empty array, never null.
     */
    private Group(String... string) {
      this.commands = string;
    }

    public void remove() {
      for (String command : commands) {
        removeCommand(command);
      }
    }
  }

  /**
   * Descriptor used by clonePerspective to register a copy of an existing perspective: the new id
   * and label are both the given string, while the image and plugin id are read from the template
   * descriptor.
   */
  static class PerspectiveDescriptorWrapper extends PerspectiveDescriptor {

    private PerspectiveDescriptor originalDescriptor;

    public PerspectiveDescriptorWrapper(String descIdAndLabel,
        PerspectiveDescriptor originalDesc) {
      // The same string serves as id and label; the template is handed to the superclass
      // constructor as the descriptor to base the new one on.
      super(descIdAndLabel, descIdAndLabel, originalDesc);
      this.originalDescriptor = originalDesc;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
      return originalDescriptor.getImageDescriptor();
    }

    @Override
    public String getPluginId() {
      return originalDescriptor.getPluginId();
    }

    @Override
    public String getOriginalId() {
      // Does not forward to the wrapped descriptor, unlike the image and plugin id.
      return "";
    }

  }

  public static Shell getActiveShell() {
    // Never creates a shell: gives null when there is no active workbench window.
    return getActiveShell(false);
  }

  public static Shell getActiveShell(boolean createIfNeeded) {
    IWorkbenchWindow wb = getActiveWorkbenchWindow();
    // Only when no active workbench window exists and createIfNeeded is true is SWTUtilities
    // asked; otherwise the window's own shell or null is returned.
    return wb == null ? (createIfNeeded ? SWTUtilities.getActiveShell() : null) : wb.getShell();
  }

  public static IEditorPart getActiveEditor() {
    IWorkbenchPage page = getActivePage();
    // Null when there is no active window or page.
    return page == null ? null : page.getActiveEditor();
  }

  public static IWorkbenchPage getActivePage() {
    IWorkbenchWindow window = getActiveWorkbenchWindow();
    return window == null ? null : window.getActivePage();
  }

  public static IWorkbenchPart getActivePart() {
    // Asks for the active page twice; each call goes through getActiveWorkbenchWindow again.
    if (getActivePage() != null) {
      return getActivePage().getActivePart();
    } else {
      return null;
    }
  }

  /**
   * Returns the references of all editors in all workbench pages.
   *
   * @return all currently opened editors.
   */
  public static IEditorReference[] getAllEditors() {
    // Walks every window and every page, so an editor shown in several pages appears once per
    // page.
    List<IEditorReference> editors = new LinkedList<>();
    for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
      for (final IWorkbenchPage page : window.getPages()) {
        for (IEditorReference ref : page.getEditorReferences()) {
          editors.add(ref);
        }
      }
    }
    // Empty array, not null, when no editors are open.
    return editors.toArray(new IEditorReference[editors.size()]);
  }

  /**
   * Returns all pages of all workbench windows.
   *
   * @return all currently opened pages.
   */
  public static IWorkbenchPage[] getAllPages() {
    List<IWorkbenchPage> pages = new LinkedList<>();
    for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
      for (final IWorkbenchPage page : window.getPages()) {
        pages.add(page);
      }
    }
    return pages.toArray(new IWorkbenchPage[pages.size()]);
  }

  /**
   * Matches the primary view id exactly; every open instance, whatever its secondary id, is
   * returned. openNewSecondaryView uses this to find taken secondary ids.
   */
  public static IViewReference[] getViews(String id) {
    ArrayList<IViewReference> views = new ArrayList<IViewReference>();
    IWorkbench workbench = PlatformUI.getWorkbench();
    for (final IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
      for (final IWorkbenchPage page : window.getPages()) {
        for (IViewReference ref : page.getViewReferences()) {
          if (ref.getId().equals(id)) {
            views.add(ref);
          }
        }
      }
    }
    return views.toArray(new IViewReference[views.size()]);
  }

  /**
   * restore is passed to getView: with false, views not yet created give null, and
   * isInstance(null) is false, so those are skipped. When the workbench is not running the result
   * is an empty array.
   */
  public static <T extends IViewPart> T[] getViews(Class<T> viewClass, boolean restore) {
    ArrayList<T> result = new ArrayList<T>();
    if (PlatformUI.isWorkbenchRunning()) {
      for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
        for (final IWorkbenchPage page : window.getPages()) {
          for (IViewReference ref : page.getViewReferences()) {
            IViewPart part = ref.getView(restore);
            if (viewClass.isInstance(part)) {
              result.add((T) part);
            }
          }
        }
      }
    }
    // Array.newInstance makes an array whose runtime type is viewClass[], so the unchecked cast to
    // T[] holds for callers.
    return result.toArray((T[]) Array.newInstance(viewClass, result.size()));
  }

  public static IViewDescriptor getViewDescriptor(String id) {
    return PlatformUI.getWorkbench().getViewRegistry().find(id);
  }

  public static AbstractUIPlugin getIDEWorkbenchPlugin() {
    return IDEWorkbenchPlugin.getDefault();
  }

  public static WorkbenchPlugin getWorkbenchPlugin() {
    return WorkbenchPlugin.getDefault();
  }

  public static void setTitlebar(String text) {
    // Requires an active workbench window; getActiveShell() returns null otherwise and this call
    // then fails.
    getActiveShell().setText(text);
  }

  public static String getTitlebar() {
    return getActiveShell().getText();
  }

  /**
   * Climbs getParent() recursively and returns the outermost ancestor; a control that has no
   * parent is returned itself.
   */
  public static Control getPartControl(Control control) {
    return control.getParent() == null ? control : getPartControl(control.getParent());
  }

  public static IWorkbenchWindow getActiveWorkbenchWindow() {
    try {
      // Checks isWorkbenchRunning first; the catch covers the workbench going away between the
      // check and the call.
      return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
    } catch (IllegalStateException e) {
      // workbench not available
      return null;
    }
  }

  /**
   * Lookup order: the given locator, then the active workbench window, then the workbench; null
   * only when all three are missing.
   */
  public static <T> T getService(IServiceLocator locator, Class<T> api) {
    if (locator == null) {
      locator = getActiveWorkbenchWindow();
    }

    if (locator == null) {
      locator = getWorkbench();
    }

    return locator == null ? null : locator.getService(api);
  }

  public static IStatusLineManager getStatusLineManager() {
    IWorkbenchWindow window = getActiveWorkbenchWindow();
    // Casts to the internal window class to reach its status line manager; null when no window is
    // active.
    return window == null ? null : ((WorkbenchWindow) window).getStatusLineManager();
  }

  public static ICoolBarManager getCoolbarManager() {
    // Has no null check, so it needs an active workbench window.
    return ((WorkbenchWindow) getActiveWorkbenchWindow()).getCoolBarManager2();
  }

  /**
   * Only spaces change: "My Layout" becomes "My_Layout"; other characters stay as they are.
   */
  public static String makePerspectiveId(String nameWithSpace) {
    return nameWithSpace.replace(' ', '_');
  }

  public static void setFallbackPerspectiveId(String id) {
    FALLBACK_PERSPECTIVE = makePerspectiveId(id);
  }

  public static void setDefaultPerspectiveId(String id) {
    getWorkbench().getPerspectiveRegistry().setDefaultPerspective(makePerspectiveId(id));
  }

  public static IPerspectiveDescriptor findPerspectiveWithId(String id) {
    // The id goes through the prefix rule, so findPerspectiveWithId("My_Layout") asks the registry
    // for ".My_Layout".
    return getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(getPrefixedPerspectiveId(id));
  }

  private static String getPrefixedPerspectiveId(String id) {
    // Example: "My_Layout" becomes ".My_Layout", while an id already starting with the predefined
    // prefix is returned unchanged.
    return id.startsWith(PREDEFINED_PERSPECTIVE_PREFIX) ? id : ('.' + id);
  }

  public static IPerspectiveDescriptor getActivePerspective() {
    IWorkbenchPage wbPage = getActivePage();
    return wbPage == null ? null : wbPage.getPerspective();
  }

  /**
   * Returns the id of the active perspective or the default perspective in the case that the active
   * perspective is not valid.
   */
  public static String getActivePerspectiveId() {
    // Any exception, including one from a missing workbench, ends in FALLBACK_PERSPECTIVE instead
    // of propagating.
    try {
      IPerspectiveDescriptor perspective = getActivePerspective();
      if (perspective != null) {
        return perspective.getId();
      }
      String id = getWorkbench().getPerspectiveRegistry().getDefaultPerspective();
      return id == null ? FALLBACK_PERSPECTIVE : id;
    } catch (Exception e) {
      return FALLBACK_PERSPECTIVE;
    }

  }

  public static IPerspectiveDescriptor getDefaultPerspective() {
    IPerspectiveRegistry registry = getWorkbench().getPerspectiveRegistry();
    String id = FALLBACK_PERSPECTIVE;
    // The registry's default replaces the fallback unless reading it throws; that id is then
    // looked up as is, without the prefix rule, and the result may be null.
    try {
      id = registry.getDefaultPerspective();
    } catch (Exception e) {
      Activator.getDefault().log.info("failed to load default perspective", e);
    }

    return registry.findPerspectiveWithId(id);
  }

  /**
   * Shows the perspective for the given name, creating it first if needed. Example: "My View"
   * gives id "My_View", looked up as ".My_View". If that is missing, the page's current
   * perspective (or, with no page, the registry entry for the active id) serves as template and is
   * cloned under "My_View". With save set, the current layout is stored first.
   */
  public static void loadPerspectiveOrClone(boolean save, String name) {
    String id = makePerspectiveId(name);
    IPerspectiveRegistry registry = PlatformUI.getWorkbench().getPerspectiveRegistry();

    IPerspectiveDescriptor perspective = findPerspectiveWithId(id);
    IWorkbenchPage wbPage = getActivePage();

    if (wbPage != null && save) {
      // Stores the layout of the perspective being left into its own descriptor before anything
      // switches.
      wbPage.savePerspectiveAs(wbPage.getPerspective());
    }

    if (perspective == null) {
      perspective = wbPage != null ? wbPage.getPerspective() : registry.findPerspectiveWithId(getActivePerspectiveId());
      // With neither a page perspective nor a registry match there is nothing to clone, so nothing
      // changes.
      if (perspective == null) {
        return;
      }

      // The startup perspective is never used as a template: the default perspective replaces it
      // and is shown on the page at once.
      if (perspective.getId().equals(STARTUP_PERSPECTIVE_ID)) {
        perspective = getDefaultPerspective();
        if (wbPage != null) {
          wbPage.setPerspective(perspective);
        }
      }

      // The template is compared with the prefixed form of the id; a match is only saved, anything
      // else is cloned under the unprefixed id and then saved.
      if (!perspective.getId().equals(getPrefixedPerspectiveId(id))) {
        perspective = clonePerspective(id, perspective, registry);
        if (wbPage != null) {
          wbPage.savePerspectiveAs(perspective);
        }
      } else if (wbPage != null) {
        wbPage.savePerspectiveAs(perspective);
      }
    }

    if (wbPage != null) {
      // Shows either the perspective found at the start or the one just chosen or cloned.
      wbPage.setPerspective(perspective);
    }
  }

  public static IPerspectiveDescriptor clonePerspective(String id, IPerspectiveDescriptor desc, IPerspectiveRegistry registry) {
    // Requires the internal registry and descriptor classes; another implementation makes these
    // casts throw ClassCastException.
    return ((PerspectiveRegistry) registry).createPerspective(id, new PerspectiveDescriptorWrapper(id, (PerspectiveDescriptor) desc));
  }

  /**
   * The id is returned even with no active page, in which case nothing is saved. An existing
   * perspective of that name is overwritten with the page's layout; otherwise the page perspective
   * is cloned first.
   */
  public static String savePerspectiveAs(String name) {
    IPerspectiveRegistry registry = PlatformUI.getWorkbench().getPerspectiveRegistry();
    IWorkbenchPage activePage = getActivePage();
    String id = makePerspectiveId(name);
    if (activePage != null) {
      IPerspectiveDescriptor perspectiveDescriptor = findPerspectiveWithId(id);
      if (perspectiveDescriptor == null) {
        perspectiveDescriptor = clonePerspective(id, activePage.getPerspective(), registry);
      }
      activePage.savePerspectiveAs(perspectiveDescriptor);
    }
    return id;
  }

  public static void installEditorTracker() {
    // Only windows opened or activated from now on are tracked; call it once the workbench exists,
    // before relying on global listeners for new windows.
    PlatformUI.getWorkbench().addWindowListener(editorTracker);
  }

  public static void removeActionSet(String id) {
    ActionSetRegistry asr = getWorkbenchPlugin().getActionSetRegistry();
    // Every action set with a matching id is removed through the extension that declared it.
    for (IActionSetDescriptor d : asr.getActionSets()) {
      if (d.getId().equals(id)) {
        asr.removeExtension(d.getConfigurationElement().getDeclaringExtension(), new Object[]{d});
      }
    }
  }

  public static void removeCommand(String id) {
    // getCommand with a null locator resolves the command service through the active window or the
    // workbench.
    getCommand(null, id).undefine();

    // Only when the external action manager uses a CommandCallback: its private "loggedCommandIds"
    // set is read by reflection and the id added to it.
    if (ExternalActionManager.getInstance().getCallback() instanceof ExternalActionManager.CommandCallback) {
      ExternalActionManager.CommandCallback em = (ExternalActionManager.CommandCallback) ExternalActionManager.getInstance().getCallback();
      Field idsField = ClassUtilities.getField(em.getClass(), "loggedCommandIds");
      try {
        @SuppressWarnings("unchecked")
        Set<String> loggedCommands = (Set<String>) idsField.get(em);
        loggedCommands.add(id);
      } catch (Throwable e) {
        // Reflection failures are logged without a dialog; the command stays undefined regardless.
        log.severeNoDialog(e);
      }
    }
  }

  /**
   * The name gets the same id conversion and prefix as findPerspectiveWithId. Every registry entry
   * with that id is deleted, then each matching perspective open on the active page is closed
   * without saving parts and without closing the page.
   */
  public static void deletePerspective(String name) {
    String id = getPrefixedPerspectiveId(makePerspectiveId(name));
    IPerspectiveRegistry registry = PlatformUI.getWorkbench().getPerspectiveRegistry();
    for (IPerspectiveDescriptor perspDesc : registry.getPerspectives()) {
      if (perspDesc.getId().equals(id)) {
        registry.deletePerspective(perspDesc);
      }
    }
    IWorkbenchPage page = getActivePage();
    if (page != null) {
      for (IPerspectiveDescriptor desc : page.getSortedPerspectives()) {
        if (desc.getId().equals(id)) {
          page.closePerspective(desc, false, false);
        }
      }
    }
  }

  public static void removeIcon(AbstractContributionItem item) {
    // The removeIcon overloads each pass null to the changeIcon overload chosen by the item's
    // static type.
    changeIcon(item, null);
  }

  public static void removeIcon(ActionContributionItem item) {
    changeIcon(item, null);
  }

  public static void removeIcon(CommandContributionItem item) {
    changeIcon(item, null);
  }

  /**
   * Acts on the rendered SWT widget only: an item with no widget, or a widget that is neither a
   * MenuItem nor a ToolItem, is left unchanged. Tool items get the image for normal, hot and
   * disabled state alike.
   */
  public static void changeIcon(AbstractContributionItem item, Image image) {
    Widget widget = item.getWidget();
    if (widget instanceof MenuItem) {
      MenuItem menuItem = (MenuItem) widget;
      menuItem.setImage(image);
    } else if (widget instanceof ToolItem) {
      ToolItem toolItem = (ToolItem) widget;
      toolItem.setImage(image);
      toolItem.setHotImage(image);
      toolItem.setDisabledImage(image);
    }
  }

  private static void changeIcon(ActionContributionItem item, ImageDescriptor image) {
    // Sets all three descriptors so that hover and disabled states show the same image as the
    // normal state.
    item.getAction().setImageDescriptor(image);
    item.getAction().setHoverImageDescriptor(image);
    item.getAction().setDisabledImageDescriptor(image);
  }

  /**
   * Writes the six private icon fields by reflection and then calls the private updateIcons so the
   * widget reflects them. A failure is logged; fields already written before it stay written.
   */
  public static void changeIcon(CommandContributionItem item, ImageDescriptor image) {
    try {
      for (String fieldName : new String[]{"icon", "disabledIcon", "hoverIcon",
          "contributedIcon", "contributedDisabledIcon", "contributedHoverIcon"}) {
        Field f = CommandContributionItem.class.getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(item, image);
      }

      Method m = CommandContributionItem.class.getDeclaredMethod("updateIcons");
      m.setAccessible(true);
      m.invoke(item);
    } catch (Exception e) {
      // giveUp
      log.severe("Could not remove icon of CommandContributionItem", e);
    }
  }

  public static void removeCommands(Group... groups) {
    for (Group group : groups) {
      group.remove();
    }
  }

  /**
   * Wraps the manager's current overrides: items whose id equals any given id report invisible,
   * and every other question goes to the previous overrides. Calling this again wraps the earlier
   * wrapper, so hidden ids add up.
   */
  public static void removeMenuMgrItems(MenuManager mgr, final String... id) {
    final IContributionManagerOverrides before = mgr.getOverrides();
    mgr.setOverrides(new IContributionManagerOverrides() {
      @Override
      public Boolean getVisible(IContributionItem item) {
        for (String currId : id) {
          // Items without an id never match, because equals(null) is false; they fall through to
          // the previous overrides.
          if (currId.equals(item.getId())) {
            return false;
          }
        }
        return before.getVisible(item);
      }

      @Override
      public String getText(IContributionItem item) {
        return before.getText(item);
      }

      @Override
      public Boolean getEnabled(IContributionItem item) {
        return before.getEnabled(item);
      }

      @Override
      public String getAcceleratorText(IContributionItem item) {
        return before.getAcceleratorText(item);
      }

      @Override
      public Integer getAccelerator(IContributionItem item) {
        return before.getAccelerator(item);
      }
    });
  }

  public static IWorkbench getWorkbench() {
    // Any Throwable, for example before the workbench has been created, yields null instead of an
    // exception.
    try {
      return PlatformUI.getWorkbench();
    } catch (Throwable e) {
      // workbench not created
      return null;
    }
  }

  /**
   * Return the primary instance of the operation history.
   */
  public static IOperationHistory getOperationHistory() {
    // Without a workbench the shared history from OperationHistoryFactory is used; with one, the
    // workbench's operation support. An IllegalStateException falls back to DUMMY_HISTORY.
    try {
      IWorkbench wb = getWorkbench();
      if (wb == null) {
        return OperationHistoryFactory.getOperationHistory();
      } else {
        return wb.getOperationSupport().getOperationHistory();
      }
    } catch (IllegalStateException e) {
      return DUMMY_HISTORY;
    }
  }

  /**
   * Limits the undo history. Use this method once in the context in which the block of source code
   * is used where this limit is needed.
   */
  public static void setUndoHistoryLimit(final IUndoContext context) {
    final IOperationHistory operationHistory = getOperationHistory();
    // Writes the limit only when it differs, so repeated calls for the same context leave it
    // alone.
    if (operationHistory.getLimit(context) != UNDO_HISTORY_LIMIT) {
      operationHistory.setLimit(context, UNDO_HISTORY_LIMIT);
    }
  }

  public static IViewPart openNewSecondaryView(IWorkbenchWindow window, String viewId) throws PartInitException {
    return openNewSecondaryView(window, viewId, true);
  }

  /**
   * Picks one past the highest numeric secondary id among open instances in all windows. Example:
   * secondary ids "0", "2" and none give max 2, so "3" is opened; with no instances max stays -1
   * and "0" is used. Null or non-numeric ids throw inside parseInt and are ignored.
   */
  public static IViewPart openNewSecondaryView(IWorkbenchWindow window, String viewId, boolean secondaryId) throws PartInitException {
    int max = -1;
    for (IViewReference viewReference : getViews(viewId)) {
      String sid = viewReference.getSecondaryId();
      try {
        max = Math.max(max, Integer.parseInt(sid));
      } catch (Exception e) {
        //ignore
      }
    }

    max++;
    // secondaryId false passes null, showing the primary instance; the window must have an active
    // page.
    return window.getActivePage().showView(viewId, secondaryId ? (max + "") : null, IWorkbenchPage.VIEW_VISIBLE);
  }

  public static void activate(IWorkbenchPart part) {
    IWorkbenchPartSite site = part.getSite();
    // Goes through the part's own site and page, so the part is activated on the page that holds
    // it.
    site.getPage().activate(part);
  }

  public static void saveWorkbenchState() {
    Restart.saveWorkbenchState();
  }

  /**
   * Per page, views come before editors, in the order the page reports them.
   */
  public static IWorkbenchPartReference[] getAllParts() {
    ArrayList<IWorkbenchPartReference> result = new ArrayList<IWorkbenchPartReference>();
    for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
      for (IWorkbenchPage page : window.getPages()) {
        for (IViewReference viewReference : page.getViewReferences()) {
          result.add(viewReference);
        }

        for (IEditorReference editorReference : page.getEditorReferences()) {
          result.add(editorReference);
        }
      }
    }

    return result.toArray(new IWorkbenchPartReference[result.size()]);
  }

  public static boolean isRestoring() {
    return isRestoring.get();
  }

  public static void doneWithRestoring() {
    isRestoring.set(false);
  }

  /**
   * Adds a PerspectiveListener to all open and future windows.
   */
  public static void addGlobalPerspectiveListener(IPerspectiveListener listener) {
    // Attaches to windows open now and records the listener so WindowTracker attaches it to later
    // windows; needs a workbench, since getWorkbench() may return null.
    for (IWorkbenchWindow window : getWorkbench().getWorkbenchWindows()) {
      window.addPerspectiveListener(listener);
    }
    perspectiveListeners.add(listener);
  }

  /**
   * Removes the PerspectiveListener from all open and future windows.
   */
  public static void removeGlobalPerspectiveListener(IPerspectiveListener listener) {
    for (IWorkbenchWindow window : getWorkbench().getWorkbenchWindows()) {
      window.removePerspectiveListener(listener);
    }
    perspectiveListeners.remove(listener);
  }

  /**
   * Adds a part listener to all open and future pages and windows.
   */
  public static void addGlobalPartListener(IPartListener2 listener) {
    // Registers on each window's part service and on each of its pages, matching what
    // WindowTracker does for new windows and pages.
    for (IWorkbenchWindow window : getWorkbench().getWorkbenchWindows()) {
      addPartListener(window.getPartService(), listener);
      for (final IWorkbenchPage page : window.getPages()) {
        addPartListener(page, listener);
      }
    }
    partListeners.add(listener);
  }

  /**
   * Removes the part listener from all open and future pages and windows.
   */
  public static void removeGlobalPartListener(IPartListener2 listener) {
    // Detaches from pages first, then from the window's part service, in reverse of the add order,
    // and finally drops it from the global list.
    for (IWorkbenchWindow window : getWorkbench().getWorkbenchWindows()) {
      for (IWorkbenchPage page : window.getPages()) {
        removePartListener(page, listener);
      }
      removePartListener(window.getPartService(), listener);
    }
    partListeners.remove(listener);
  }

  /**
   * Takes Object so entries from either listener list can be passed; an object implementing both
   * interfaces is registered once under each.
   */
  static void addPartListener(IPartService partService, Object listener) {
    if (listener instanceof IPartListener) {
      partService.addPartListener((IPartListener) listener);
    }
    if (listener instanceof IPartListener2) {
      partService.addPartListener((IPartListener2) listener);
    }
  }

  static void removePartListener(IPartService partService, Object listener) {
    if (listener instanceof IPartListener) {
      partService.removePartListener((IPartListener) listener);
    }
    if (listener instanceof IPartListener2) {
      partService.removePartListener((IPartListener2) listener);
    }
  }

  /**
   * Runs a command as if fired from the given part's widget event. The event source must be a
   * Widget or the cast fails. Any Throwable, including handler or lookup failures, is logged
   * without a dialog and gives null.
   */
  public static Object executeCommand(IWorkbenchPart source, String commandId, TypedEvent event, Map<String, Object> parameters) {
    try {
      // copy the relevant fields of the typed event into an SWT event
      Event eventCopy = new Event();
      eventCopy.display = event.display;
      eventCopy.widget = (Widget) event.getSource();
      // The copied event carries the widget's data so handlers reading event.data see the widget's
      // value.
      eventCopy.data = eventCopy.widget.getData();
      eventCopy.time = event.time;

      // create local context for variables
      IEvaluationContext currentState = getService(source.getSite(), IHandlerService.class).getCurrentState();
      // The part, its site and site id are set as the active variables, so handler conditions see
      // the source part as active.
      currentState.addVariable("activePart", source);
      currentState.addVariable("activeSite", source.getSite());
      currentState.addVariable("activePartId", source.getSite().getId());
      if (source instanceof IEditorPart) {
        currentState.addVariable("activeEditor", source);
      } else if (source.getSite().getPage().getActiveEditor() != null) {
        // A view as source reports its page's active editor, when there is one (the context takes
        // no null variable).
        currentState.addVariable("activeEditor", source.getSite().getPage().getActiveEditor());
      }

      // Parameters go both into the evaluation context and into the ExecutionEvent; null gives the
      // event no parameters.
      if (parameters != null) {
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
          currentState.addVariable(entry.getKey(), entry.getValue());
        }
      }

      // execute command
      Command cmd = getCommand(source.getSite(), commandId);
      ExecutionEvent executionEvent = new ExecutionEvent(cmd, parameters != null ? parameters : Collections.emptyMap(), eventCopy, currentState);
      return cmd.executeWithChecks(executionEvent);
    } catch (Throwable e) {
      log.severeNoDialog(e);
      return null;
    }
  }

  /**
   * The given window is only used when the context has no active workbench window yet; otherwise
   * the existing one stays. Failures are logged and give null.
   */
  public static Object executeCommand(String commandId, Map<String, String> parameters, IWorkbenchWindow window) {
    IHandlerService handlerService = getService(null, IHandlerService.class);
    try {
      Command cmd = getCommand(null, commandId);
      IEvaluationContext currentState = handlerService.getCurrentState();
      if (currentState.getVariable("activeWorkbenchWindow") == null) {
        currentState.addVariable("activeWorkbenchWindow", window);
      }
      // Unlike the part-based overload, parameters are passed as given, so null stays null here.
      return cmd.executeWithChecks(new ExecutionEvent(cmd, parameters, null, currentState));
    } catch (Exception e) {
      log.severeNoDialog("failed to execute command " + commandId, e);
      return null;
    }

  }

  public static Command getCommand(IServiceLocator source, String commandId) {
    // Uses getService's fallback chain when source is null.
    ICommandService commandService = getService(source, ICommandService.class);
    return commandService.getCommand(commandId);
  }

  public static void openPreferences(String pageId) {
    // Opens the preferences dialog with the requested page selected, through the standard
    // preferences command and its preferencePageId parameter.
    executeCommand("org.eclipse.ui.window.preferences",
        Collections.singletonMap("preferencePageId", pageId), PlatformUI.getWorkbench().getActiveWorkbenchWindow());
  }

  public static ISelectionService getSelectionService() {
    IWorkbenchWindow activeWorkbenchWindow = getActiveWorkbenchWindow();
    // Null when there is no active window.
    return activeWorkbenchWindow == null ? null : activeWorkbenchWindow.getSelectionService();
  }

  public static void openBrowser(String url) {
    // Hands the string to the operating system's program associated with it, through SWT
    // Program.launch.
    Program.launch(url);
  }

  public static void openBrowser(URL url) {
    openBrowser(url.toString());
  }

  public static void printShellInfo() {
    // Needs an active shell; prints its geometry and state to standard output.
    Shell s = getActiveShell();

    System.out.println("Shell info:");
    System.out.println("  getBounds: " + s.getBounds());
    System.out.println("  getSize: " + s.getSize());
    System.out.println("  getFullScreen: " + s.getFullScreen());
    System.out.println("  getMaximized: " + s.getMaximized());
    System.out.println("  isEnabled: " + s.isEnabled());
    System.out.println("  isVisible: " + s.isVisible());
  }

  public static void setIDEDialogSettings() {
    AbstractUIPlugin plugin = getIDEWorkbenchPlugin();
    // Without the IDE workbench plugin nothing is stored.
    if (plugin == null) {
      return;
    }

    IDialogSettings settings = plugin.getDialogSettings();
    IDialogSettings wizardSettings = settings.getSection("ExternalProjectImportWizard");
    // The section is created on first use, so later calls reuse it and only set the flag again.
    if (wizardSettings == null) {
      wizardSettings = settings.addNewSection("ExternalProjectImportWizard");
    }
    wizardSettings.put("WizardProjectsImportPage.STORE_COPY_PROJECT_ID", true);
  }

  /**
   * Walks the menu tree depth first: submenus are handled recursively in the loop, and matches at
   * this level are collected and removed only after the scan, so the list being iterated is not
   * changed under it.
   */
  public static void removeMenuAction(IContributionManager manager, Class<? extends IAction> actionClass) {
    List<IContributionItem> itemsToRemove = new ArrayList<IContributionItem>();

    for (IContributionItem item : manager.getItems()) {
      if (item instanceof IContributionManager) {

        removeMenuAction((IContributionManager) item, actionClass);
      } else if (item instanceof ActionContributionItem) {
        ActionContributionItem aci = (ActionContributionItem) item;
        if (actionClass.isInstance(aci.getAction())) {
          itemsToRemove.add(item);
        }
      }
    }

    for (IContributionItem item : itemsToRemove) {
      manager.remove(item);
    }
  }

  /**
   * ids[0] is the anchor; the others are inserted directly after it from last to first, which
   * leaves them in the given order. Example: A, B, C inserts C after A (A C), then B after A (A B
   * C). Fewer than two ids does nothing.
   */
  public static void reorderMenuAction(IContributionManager manager, String... ids) {
    int length = ids.length;
    if (length < 2) {
      return;
    }

    for (int i = length - 1; i > 0; i--) {
      placeMenuItemAfter(manager, ids[0], ids[i]);
    }
  }

  /**
   * Only wizard shortcut actions take part, matched by their local id. Anchor and item must be
   * found in the same manager; when an id occurs more than once at that level, the last occurrence
   * wins. Submenus are searched recursively with the same ids.
   */
  private static void placeMenuItemAfter(IContributionManager manager, String posId, String insertId) {
    ActionContributionItem pos = null;
    ActionContributionItem toInsert = null;
    for (IContributionItem item : manager.getItems()) {
      if (item instanceof IContributionManager) {
        placeMenuItemAfter((IContributionManager) item, posId, insertId);
      } else if (item instanceof ActionContributionItem) {
        ActionContributionItem aci = (ActionContributionItem) item;
        if (aci.getAction() instanceof WizardShortcutAction) {
          WizardShortcutAction wizardAction = (WizardShortcutAction) aci.getAction();
          String localId = wizardAction.getLocalId();
          if (posId.equals(localId)) {
            pos = aci;
          } else if (insertId.equals(localId)) {
            toInsert = aci;
          }
        }
      }
    }

    if (toInsert == null || pos == null) {
      return;
    }

    // The item is taken out first, so insertAfter places it again instead of leaving two copies.
    manager.remove(toInsert);
    String id = pos.getId();
    pos.setId(UNIQUE_ID);
    manager.insertAfter(UNIQUE_ID, toInsert);
    pos.setId(id);
    // update(false) refreshes the manager without forcing every item to rebuild.
    manager.update(false);
  }

  public static void removeNewWizardCategory(String[] categories) {
    removeWizardCategories(categories, (NewWizardRegistry) WorkbenchPlugin.getDefault().getNewWizardRegistry());
  }

  private static void removeWizardCategories(String[] categories, IWizardRegistry wizardRegistry) {
    final WizardCollectionElement wzRootCategory = (WizardCollectionElement) wizardRegistry.getRootCategory();
    // Unknown category ids map to null and are filtered out, so missing categories are skipped
    // silently.
    Arrays.stream(categories).map(wzRootCategory::findCategory)
        .filter(Objects::nonNull)
        .forEach(cat -> cat.getParentCollection().remove(cat));
  }

  public static void removeNewWizard(String[] newWizard) {
    final WizardCollectionElement wzRootCategory = (WizardCollectionElement) ((NewWizardRegistry) WorkbenchPlugin.getDefault().getNewWizardRegistry()).getRootCategory();
    // Each wizard found is removed from its own category, which need not be the root.
    Arrays.stream(newWizard).map(wzRootCategory::findWizard)
        .filter(Objects::nonNull)
        .forEach(wizard -> ((WizardCollectionElement) wizard.getCategory()).remove(wizard));
  }

  public static void removeExportWizardCategory(String[] categories) {
    removeWizardCategories(categories,
        WorkbenchPlugin.getDefault().getExportWizardRegistry());
  }

  /**
   * Runs postStartup once startup settles. The deadline is fixed now: a timeout of 30000 ms gives
   * at most about 30 s of one-second polling, possibly overshooting by up to one sleep. The job
   * manager singleton is reached by reflection; if any step throws, the fallback polls the GUI
   * load until it drops to 0.3 or the deadline passes.
   */
  public static void runPostStartup(final long guiLoadTimeout, final Runnable postStartup) {
    final long timeOutAt = System.currentTimeMillis() + guiLoadTimeout;
    ExecDomain.THREAD.schedule(() -> {
      try {
        // wait for the early startup job, or for the job manager to become idle
        final JobManager manager = (JobManager) ClassUtilities.getMethod(JobManager.class,
            "getInstance", new Class<?>[0]).invoke(null);
        // find(null) lists every known job; the first one whose lower-cased name contains both
        // "early" and "startup" decides when postStartup runs.
        for (Job job : manager.find(null)) {
          String name = job.getName().toLowerCase();
          if(name.contains("early") && name.contains("startup")) {
            final AtomicBoolean ran = new AtomicBoolean(false);
            JobChangeAdapter listener = new JobChangeAdapter() {
              @Override
              public void done(IJobChangeEvent event) {
                // remove listener again
                event.getJob().removeJobChangeListener(this);
                // The shared flag lets only one of the listener and the state check below run
                // postStartup, even when the job finishes while the listener is being attached.
                if (ran.compareAndSet(false, true)) {
                  postStartup.run();
                }
              };
            };
            job.addJobChangeListener(listener);
            // A job that already finished before the listener was attached is run here instead.
            if (job.getState() == Job.NONE && ran.compareAndSet(false, true)) {
              job.removeJobChangeListener(listener);
              postStartup.run();
            }
            // Leaves the scheduled task here, so the final postStartup.run() below is skipped. The
            // listener, or the check above, is then the only caller.
            return;
          }

        }

        // Without an early startup job, the task waits until the job manager is idle or the
        // deadline passes, checking once per second.
        while (!manager.isIdle() && System.currentTimeMillis() < timeOutAt) {
          ThreadUtilities.sleep(1000);
        }
      } catch (Throwable e) {
        while (SystemInfo.getGUILoad() > 0.3 && // more or less idle
            System.currentTimeMillis() < timeOutAt) {
          ThreadUtilities.sleep(1000);
        }
      }

      // Reached after the idle wait or the load-based fallback; the early startup path returns
      // before this line.
      postStartup.run();
    }, Exec.ASYNC);
  }

  /**
   * Deletes every placeholder tagged "View" inside the editor area; with no editor area nothing
   * happens.
   */
  public static void cleanupEditorArea() {
    MArea editorArea = findEditorArea();
    if (editorArea == null) {
      return;
    }

    EModelService modelService = getService(null, EModelService.class);

    for (MPlaceholder p : modelService.findElements(editorArea, null, MPlaceholder.class,
        Collections.singletonList("View"))) {
      modelService.deleteModelElement(p);
    }
  }

  /**
   * Needs an active page backed by the internal WorkbenchPage class. Returns the first shared
   * element of the window model with this id, or null when there is none.
   */
  public static MArea findEditorArea() {
    IWorkbenchPage activePage = getActivePage();
    MWindow e4Window = ((WorkbenchPage) activePage).getWindowModel();
    final String OPENED_EDITOR_AREA_ID = "org.eclipse.ui.editorss";

    MArea editorArea = null;
    for (MUIElement elm : e4Window.getSharedElements()) {
      if (OPENED_EDITOR_AREA_ID.equals(elm.getElementId())) {
        editorArea = (MArea) elm;
        break;
      }
    }

    return editorArea;
  }

  /**
   * The first part stack in the editor area serves as target; without an editor area or stack
   * nothing happens. Each compatibility editor outside that stack is saved with confirmation; when
   * savePart reports false, the editor is closed without saving.
   */
  public static void saveEditorsOutOfEditorArea() {
    EPartService partService = getService(null, EPartService.class);
    MPartStack emptyStack = null;
    EModelService modelService = getService(null, EModelService.class);
    MArea editorArea = findEditorArea();
    if (editorArea != null) {
      List<MPartStack> editorStacks = modelService.findElements(editorArea, null, MPartStack.class);
      if (!editorStacks.isEmpty()) {
        emptyStack = editorStacks.get(0); // TODO: find better place rather than first stack
      }
    }
    if (emptyStack == null) {
      return;
    }

    for (MPart part : partService.getParts()) {
      Object o = part.getObject();
      if (o instanceof CompatibilityEditor && !part.getParent().equals(emptyStack)) {
        if (!partService.savePart(part, true)) {
          IEditorPart editor = ((CompatibilityEditor) o).getEditor();
          getActivePage().closeEditor(editor,
              false);
        }
      }
    }
  }
  
  public static void cleanFileAssociations() {
    EditorRegistry registry = (EditorRegistry) WorkbenchPlugin.getDefault().getEditorRegistry();
    IFileEditorMapping[] mappings = registry.getFileEditorMappings();
    List<FileEditorMapping> mappingsAfterFilter = new ArrayList<>();
    List<String> toFilterOut = Arrays.asList(FILE_TYPES_TO_FILTER_OUT);
    
    // Each mapping is cast to the internal FileEditorMapping, since the registry setter takes that
    // type.
    for (IFileEditorMapping mapping : mappings) {
      if (!toFilterOut.contains(mapping.getExtension())) {
        mappingsAfterFilter.add((FileEditorMapping) mapping);
      }
    }

    // The registry is written and saved only when at least one mapping was filtered out; otherwise
    // nothing is persisted.
    if (mappingsAfterFilter.size() < mappings.length) {
      registry.setFileEditorMappings(mappingsAfterFilter.toArray(new FileEditorMapping[0]));
      registry.saveAssociations();
    }
  }

  public static void hidePart(String partId) {
    // Without a part service the call does nothing; the part is looked up by id and handed to
    // hidePart.
    EPartService partService = getService(null, EPartService.class);
    if (partService == null) {
      return;
    }

    MPart part = partService.findPart(partId);
    partService.hidePart(part);
  }

}
