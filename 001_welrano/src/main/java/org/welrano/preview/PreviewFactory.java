package org.welrano.preview;

import org.welrano.util.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.welrano.collections.CollectionUtilities;
import org.welrano.io.ResourceMonitor;
import org.welrano.io.WorkspaceResources;
import org.welrano.rcp.Log;
import org.welrano.rcp.preferences.PluginPreferences;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.threads.JobUtilities;
import org.welrano.ui.Activator;
import org.welrano.ui.GuardedRunnable;
import org.welrano.ui.I18N;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 
 * Caches previews for workspace files and exposes them as SWT images.
 * If no preview is available, a job is scheduled to generate it.
 *
 */
public class PreviewFactory implements IResourceChangeListener, Serializable {
		
	/**
	 * Preference key holding the version of the last preview-folder cleanup run by
	 * cleanupWorkspace.
	 */
	private static final String CLEANUP_PREFERENCES_KEY = "PreviewFactory.previewCleanup";

	private static final Version.CEVersion CLEANUP_VERSION = new Version.CEVersion(2018, 1);

	/**
	 * The name of the folder where previews are stored in 
	 */
	public static final String PREVIEW_FOLDER = ".prvw";

	private static final long serialVersionUID = -7103066170787269451L;

	/**
	 * Created lazily by getResourceMonitor, which synchronizes on the class.
	 */
	static ResourceMonitor RES_MON;
	
	/**
	 * The classification state of a resource's preview
	 */
	enum PreviewState { 
		/**
		 * NO_CLASSIFIER and FAILED are kept only in memory sets. The other states are stored as
		 * the "preview" persistent property. RECLASSIFY is also derived when reading.
		 */
		UNKNOWN,
		OK,
		RECLASSIFY,
		NO_CLASSIFIER,
		FAILED
	};
	
	public static final int STRIP_HEIGHT = 72;
	public static final int STRIP_WIDTH = 1024;

	static final Rectangle MENU_ICON_RECT = new Rectangle(0, 0, 72, 72);

	/**
	 * Transient, so a deserialized instance has no job group until one is assigned.
	 */
	transient JobUtilities.JobGroup jobGroup = new JobUtilities.JobGroup();

	static Log log = Activator.getDefault().log;
	
	// The hash map of files with their previews 
	Map<IFile, Image> previewCache;

	// The files without a preview generator and the files whose preview generation failed
	Set<IFile> noClasssifier, failed; 

	// The queue of files that need their preview generated
	LinkedBlockingQueue<IFile> previewQ;

	// The set of items that are in the process of being generated
	HashSet<IFile> inProgress;

	// The list of registered tree viewers that need notification about changed files
	ArrayList<TreeViewer> treeViewers;

	// The number of previews to cache
	int MAX_ENTRIES = 2048;

	// The timer for checking for new items in previewQ
	private transient Timer previewCheckTimer;

	// The default PreviewFactory
	private static PreviewFactory defPreviewFactory;

	/**
	 * Private; instances come from getDefault. The factory starts listening to workspace changes
	 * as soon as it is built.
	 */
	private PreviewFactory() {
		inProgress = new HashSet<IFile>();
		noClasssifier = Collections.synchronizedSet(new HashSet<IFile>());
		failed = Collections.synchronizedSet(new HashSet<IFile>());
		
		
		// Access-ordered LinkedHashMap, so iteration order is least recently used first. Every
		// path that drops an image disposes it.
		previewCache = Collections.synchronizedMap(new LinkedHashMap<IFile,Image>(MAX_ENTRIES,.75F,true) {
			private static final long serialVersionUID = 1L;

			@Override
			public Image remove(Object key) {
				Image im = super.remove(key);
				dispose(im);
				return im;
			}

			@Override
			public Image put(IFile key, Image value) {
				// A replaced image is disposed unless the same instance is put again.
				Image im = get(key);
				if(im != null && im != value)
					dispose(im);
				return super.put(key, value);
			}

			@Override
			protected boolean removeEldestEntry(Map.Entry<IFile, Image> eldest) {
				// With MAX_ENTRIES 2048, inserting entry 2049 evicts and disposes the least
				// recently used image.
				if(size() > MAX_ENTRIES) {
					dispose(eldest.getValue());
					return true;
				}
				return false;
			}
		});
		
		previewQ = new LinkedBlockingQueue<IFile>();
		treeViewers = new ArrayList<TreeViewer>();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	/**
	 * Registers the tree viewer to be updated when the preview state of a file changes
	 * @param viewer
	 */
	public void register(TreeViewer viewer) {
		CollectionUtilities.addIfUnique(treeViewers, viewer);
	}

	/**
	 * Unregisters the tree viewer
	 * @param viewer
	 */
	public void unregister(TreeViewer viewer) {
		treeViewers.remove(viewer);
	}

	/**
	 * Disposes all cached previews and stops listening to resource changes
	 */
	public void dispose() {
		// Locked on the synchronized map's own mutex, so no other map call runs while the values
		// are disposed.
		synchronized (previewCache) {
			for(Image icon : previewCache.values())
				dispose(icon);
			previewCache.clear();
		}
		synchronized (this) {
			if (previewCheckTimer != null) {
				previewCheckTimer.cancel();
				previewCheckTimer = null;
			}
		}
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}

	public synchronized static PreviewFactory getDefault() {
		if(defPreviewFactory == null) {
			defPreviewFactory = new PreviewFactory();
		}
		return defPreviewFactory;
	}
	
	/**
	 * Returns the state of this resource as stored in its persistent properties
	 * @param resource the resource to get the state of
	 * @return the state of this resource
	 */
	public PreviewState getPreviewState(IFile resource) {
		try {
			// The in-memory sets are checked before the stored property, so NO_CLASSIFIER and
			// FAILED win over whatever is stored.
			if (noClasssifier.contains(resource)) {
				return PreviewState.NO_CLASSIFIER;
			}
			if (failed.contains(resource)) {
				return PreviewState.FAILED;
			}
			String value = resource.getPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, "preview"));
			if (value == null) {
				return PreviewState.UNKNOWN;
			}
			PreviewState state = PreviewState.valueOf(value);
			// Anything but an up-to-date preview needs to be classified again
			if (state != PreviewState.OK || getPreviewFile(resource).lastModified() < resource.getLocalTimeStamp()) {
				state = PreviewState.RECLASSIFY;
			}
			return state;
		} catch (Exception e) {
			// Any exception while reading, including one from a null preview file, reports
			// UNKNOWN.
			return PreviewState.UNKNOWN;
		}
	}

	/**
	 * Writes out the state of this item into its resource
	 * @param resource
	 * @param state
	 */
	void setPreviewState(final IFile resource, PreviewState state) {
		// NO_CLASSIFIER and FAILED are only remembered in memory. Other states are written to the
		// resource, and only if it still exists.
		switch (state) {
		case NO_CLASSIFIER:
			noClasssifier.add(resource);
			break;
		case FAILED:
			failed.add(resource);
			break;
		default:
			try {
				if (resource.exists()) {
					AbstractPreviewGenerator.putProperty(resource, "preview", state.name());
				}
			} catch (Exception e) {
				log.warning(e);
			}
		}
		// Viewers are refreshed asynchronously on the SWT thread, whatever thread changed the
		// state.
		ExecDomain.SWT.schedule(new GuardedRunnable() { 
			@Override
			public void runGuarded() {
				for (final TreeViewer viewer: treeViewers) {
					if (isOkToRun(viewer)) {
						viewer.update(resource, null);
					}
				}
			}
		},Exec.ASYNC);
	}

	/**
	 * Returns the location of the preview of this resource, or null for preview files and resources without a local file
	 */
	private static File getPreviewFile(IFile resource) {
		// preview files don't have previews
		if (isPreviewFile(resource)) {
			return null;
		}
		// Example: for "a.obj" in folder X, the result is X/.prvw/a.obj.png if that file exists
		// and is not older than X/.prvw/a.obj.jpg, otherwise X/.prvw/a.obj.jpg, which may not exist.
		File file = WorkspaceResources.toFile(resource);
		if (file == null) {
			return null;
		}
		File previewFolder = new File(file.getParentFile(), PREVIEW_FOLDER);
		File pngFile = new File(previewFolder, resource.getName() + ".png"); 
		File jpgFile = new File(previewFolder, resource.getName() + ".jpg"); 
		if (pngFile.exists() && pngFile.lastModified() >= jpgFile.lastModified()) {
			return pngFile;
		}
		return jpgFile; 
	}

	/**
	 * Returns the location where the preview of this resource is saved, or null for preview files
	 */
	private static File getPreviewFile(IFile resource, boolean png) {
		// preview files don't have previews
		if (isPreviewFile(resource)) {
			return null;
		}
		// Unlike the one-argument overload, this one expects the resource to have a local file.
		File file = WorkspaceResources.toFile(resource);
		File previewFolder = new File(file.getParentFile(), PREVIEW_FOLDER);
		return new File(previewFolder, resource.getName() + (png ? ".png" : ".jpg")); 
	}

	private static Image loadPreview(IFile resource) {
		Image image = null;
		File f;
		try {
			f = getPreviewFile(resource);
			if (f == null){
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		if (f.exists()){
			try {
				final ImageDescriptor desc = ImageDescriptor.createFromFile(null, f.getAbsolutePath());
				// null for a preview file that cannot be decoded; that file is deleted.
				image = desc.createImage(false);
				if (image == null) {
					f.delete();
				}
			} catch (Exception e) {
				f.delete();
			}
		}
		return image;
	}
	
	/**
	 * Returns the preview of this object
	 * @param resource
	 * @return
	 */
	public Image getPreview(final IFile resource) {
		// Null resources and preview files get the failure icon
		if (resource == null || isPreviewFile(resource)) {
			return ImageRegistry.getPluginImage(Activator.ID, "/icons/fail.gif");
		}
		// lock on object because of the multi threading
		synchronized(resource) {
			Image i = ImageRegistry.getPluginImage(Activator.ID, "/icons/fail.gif");
			switch (getPreviewState(resource)) {
			case UNKNOWN:
				i = loadPreview(resource);
				if (i == null) {
					i = ImageRegistry.getPluginImage(Activator.ID, "/icons/hourglass.gif");
					setPreviewState(resource, PreviewState.RECLASSIFY);
				} else {
					setPreviewState(resource, PreviewState.OK);
					previewCache.put(resource, i);
				}
				break;
			case OK:
				i = previewCache.get(resource);
				if (i == null) {
					i = loadPreview(resource);
					if (i == null) {
						i = ImageRegistry.getPluginImage(Activator.ID, "/icons/hourglass.gif");
						setPreviewState(resource, PreviewState.RECLASSIFY);
					} else {
						previewCache.put(resource, i);
					}
				}
				break;
			case RECLASSIFY:
				i = ImageRegistry.getPluginImage(Activator.ID, "/icons/hourglass.gif");
				break;
			case NO_CLASSIFIER:
				i = ImageRegistry.getPluginImage(Activator.ID, "/icons/no_classifier.gif");
				break;
			case FAILED:
				i = ImageRegistry.getPluginImage(Activator.ID, "/icons/fail.gif");
				break;
			}

			// The state is read again because the UNKNOWN branch may have just set RECLASSIFY.
			if (getPreviewState(resource) == PreviewState.RECLASSIFY) {
				addToQueue(resource);
			}

			return i;
		}
	}

	/**
	 * Saves the preview image into the preview folder next to the resource
	 */
	void save(ImageData data, IFile resource) {
		final ImageLoader loader = new ImageLoader();
		final ImageData[] datums = new ImageData[1];
		datums[0] = data;
		loader.data = datums;
		boolean png = data.getTransparencyType() != SWT.TRANSPARENCY_NONE;
		File previewFile = getPreviewFile(resource, png);
		if (previewFile != null) {		
			if (!previewFile.getParentFile().exists()) {
				previewFile.getParentFile().mkdirs();
			}
			// opaque previews are JPEG-encoded, transparent ones PNG-encoded
			int format = png ? SWT.IMAGE_PNG : SWT.IMAGE_JPEG;
			loader.save(previewFile.getAbsolutePath(), format);
			try {
				// The preview folder and file are marked derived in the workspace.
				for (IContainer c : WorkspaceResources.toIContainer(previewFile.getParentFile())) {
					c.setDerived(true, null);
				}
			} catch (CoreException e) {
				// Can fail if not located in a workspace or at startup
			}
			try {
				for (IFile f : WorkspaceResources.toIFile(previewFile)) {
					f.setDerived(true, null);
				}
			} catch (CoreException e) {
				// Can fail if not located in a workspace or at startup
			}
		}
	}

	/**
	 * Adds this element to the preview queue. This queue is rechecked by a timer to plan jobs for every element in the queue.
	 * @param resource
	 */
	private synchronized void addToQueue(IFile resource) {
		// A file already queued or being generated is not queued twice. inProgress is guarded by
		// this factory's monitor.
		if (inProgress.contains(resource)) {
			return;
		}
		previewQ.add(resource);
		inProgress.add(resource);
		if (previewCheckTimer == null) {
			// One timer per factory, created on first use. Every 5 s it drains the whole queue
			// into one job.
			previewCheckTimer = new Timer("previewCheck");
			previewCheckTimer.schedule(new TimerTask(){
				@Override
				public void run(){ 
					final ArrayList<IFile> resources = new ArrayList<IFile>();
					previewQ.drainTo(resources);
					if (resources.isEmpty()) {
						return;
					}
					JobUtilities.scheduleUser(JobUtilities.Priority.LONG, jobGroup, new Job(I18N.GENERATING_resources_size_PREVIEWS_.value(resources.size())) {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							IFile r = null;
							try {
								monitor.beginTask(I18N.GENERATING_PREVIEW_.value(), resources.size());
								for (final IFile ll : resources) {
									if (monitor.isCanceled()) {
										break;
									}
									r = ll;
									// On Linux each file waits for its preview to be generated
									// synchronously on the SWT thread.
									if (org.welrano.util.Version.getOS() == org.welrano.util.Version.OS.LINUX) {
										// On Linux, previews are generated on the SWT thread
										ExecDomain.SWT.schedule(new GuardedRunnable() {
											@Override
											protected void runGuarded() throws Throwable {
												generatePreview(monitor, ll);
											}
										},Exec.SYNC);
									} else {
										generatePreview(monitor, ll);
									}
								}
								return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
							}
							catch (Throwable t) {
								setPreviewState(r, PreviewState.FAILED);
								log.warning(t);
								return Status.CANCEL_STATUS;
							} finally {
								// clean up inProgress
								synchronized (PreviewFactory.this) {
									for (IFile f : resources) {
										inProgress.remove(f);
									}
								}
								// Files still needing reclassification after the batch have their
								// stored property reset to UNKNOWN.
								for (final IFile ll : resources) {
									synchronized(ll) {
										if (getPreviewState(ll) == PreviewState.RECLASSIFY) {
											setPreviewState(ll, PreviewState.UNKNOWN);
										}
									}
								}
								monitor.done();
							}
						}

						void generatePreview(IProgressMonitor monitor, final IFile ll) {
							Image imageCache = null;
							monitor.subTask(ll.getName());
							try {
								AbstractPreviewGenerator gen;										
								synchronized(ll) {
									// Only the generator lookup holds the file lock. The long
									// preview call below runs without it.
									gen = PreviewGeneratorRegistry.getDefault().getGenerator(ll);
									if (gen == null) {
										setPreviewState(ll, PreviewState.NO_CLASSIFIER);
										return;
									}
								}
								// Previews are requested as a 1024 x 72 strip.
								Image i = gen.preview(ll, STRIP_WIDTH, STRIP_HEIGHT);
								synchronized(ll) {
									if (i != null) {
										setPreviewState(ll, PreviewState.OK);
										imageCache =  i;
									} else {
										setPreviewState(ll, PreviewState.FAILED);										
										// When the generator returns null, the fail icon itself is
										// saved and cached as this file's preview.
										imageCache = ImageRegistry.getPluginImage(Activator.ID, "/icons/fail.gif"); 
									}
									save(imageCache.getImageData(), ll);
									previewCache.put(ll, imageCache);
									monitor.worked(1);
									if (monitor.isCanceled()) {
										return;
									}
								}
							} catch (Exception e) {
								synchronized(ll) {
									setPreviewState(ll, PreviewState.FAILED);
								}
								log.warning(e);
							}
						}
					});
				}			
			}, 1000, 5000);	// 1 s delay, 5 s period
		}
	}

	/**
	 * Gets the number of previews to cache.
	 * @return the cache size
	 */
	public int getCacheSize() {
		return MAX_ENTRIES;
	}

	/**
	 * True only for an existing .jpg or .png file directly inside a folder named PREVIEW_FOLDER.
	 */
	public static boolean isPreviewFile(IFile resource) {
		final String name = resource.getName();
		if(!name.endsWith(".jpg") && !name.endsWith(".png")) {
			return false;
		}

		if (!resource.exists()) {
			return false;
		}

		return isPreviewContainer(resource.getParent());
	}

	/**
	 * Checks whether this is a preview folder
	 * @param container the folder to check
	 * @return true if yes
	 */
	public static boolean isPreviewContainer(IContainer container) {
		if (!container.exists()) {
			return false;
		}
		if (!container.getName().equals(PREVIEW_FOLDER)) {
			return false;
		}
		return true;
	}

	public String getAttributeString(IFile f) {
		StringBuilder sb = new StringBuilder();
		for (String attName: PreviewGeneratorRegistry.getDefault().getAttributes()) {
			try {
				QualifiedName qn = new QualifiedName(Activator.ID, attName);
				String attVal = f.getPersistentProperty(qn);
				if (attVal != null) {
					sb.append(attName).append("=").append(attVal).append(" ");
				}
			} catch (CoreException e) {
				// ignore
			}
		}
		return sb.toString();
	}

	/**
	 * Returns true if the resource can be previewed
	 * @param f
	 * @return
	 */
	public static boolean canPreview(IFile f) {
		return PreviewGeneratorRegistry.getDefault().getGenerator(f) != null;
	}


	/**
	 * Returns true if a resource with any of these extensions (without dot) can be previewed
	 * @param ext
	 * @return
	 */
	public static boolean canPreview(String[] ext) {
		if (ext != null) {
			for (String e: ext) {
				if (PreviewGeneratorRegistry.getDefault().getGenerator(e) != null) {
					return true;
				} 
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Purges this item from preview cache
	 * @param resource
	 */
	public void purge(IFile resource) {
		synchronized(resource) {
			File previewFile = getPreviewFile(resource);
			if (previewFile != null) {
				previewFile.delete();
			}
			// The in-memory NO_CLASSIFIER and FAILED marks are left as they are.
			setPreviewState(resource, PreviewState.RECLASSIFY);
			synchronized (previewCache) {
				dispose(previewCache.remove(resource));
			}
		}
	}

	/**
	 * Disposes this icon, if no longer needed
	 * @param image
	 */
	static void dispose(Image image) {
		// Images owned by ImageRegistry, such as the status icons, are shared and never disposed
		// here.
		if(image == null)
			return;

		if(ImageRegistry.contains(image))
			return;

		// No longer needed, release native resources
		image.dispose();
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// The keys are copied first because purge removes entries from the cache during the loop.
		for (IFile f: previewCache.keySet().toArray(new IFile[0])) {
			synchronized(f) {
				if (getPreviewState(f) == PreviewState.RECLASSIFY) {
					purge(f);
				}
			}
		}
	}

	/**
	 * Gets the shared resource monitor of the preview factory.
	 * @return
	 */
	public static synchronized ResourceMonitor getResourceMonitor() {
		if (RES_MON == null) {
			RES_MON = new ResourceMonitor("preview factory");
		}
		return RES_MON;
	}
	
	public void cleanupWorkspace() {
		PluginPreferences prefs = PluginPreferences.get(Activator.getDefault());

		Version.CEVersion oldv = new Version.CEVersion(prefs.getString(CLEANUP_PREFERENCES_KEY));
		// The cleanup runs only while the stored version is older than CLEANUP_VERSION. The
		// version is stored after the walk finishes.
		if (oldv.compareTo(CLEANUP_VERSION) < 0) {
			final IWorkspace workspace = ResourcesPlugin.getWorkspace();
			WorkspaceJob job = new WorkspaceJob(I18N.PREVIEW_CLEANUP.value()) {
				@Override
				public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
					workspace.getRoot().accept(new IResourceProxyVisitor() {
						@Override
						public boolean visit(IResourceProxy proxy) throws CoreException {
							// Delete preview folders
							if (proxy.getType() == IResource.FOLDER && PREVIEW_FOLDER.equals(proxy.getName())) {
								IResource r = proxy.requestResource();
								r.delete(true, monitor);
								return false;
							}
							return true;
						}
					}, IResource.DEPTH_INFINITE, IContainer.INCLUDE_HIDDEN);
					prefs.setValue(CLEANUP_PREFERENCES_KEY, CLEANUP_VERSION.toString());
					PluginPreferences.save(Activator.getDefault());
					return Status.OK_STATUS;
				}
			};
			// The rule on the workspace root keeps other workspace jobs out while folders are
			// deleted.
			job.setRule(workspace.getRoot());
			job.setPriority(WorkspaceJob.LONG);
			job.schedule();
		}
	}
}
