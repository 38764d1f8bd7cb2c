package org.welrano.adapters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welrano.collections.IdentityHashMap;
import org.welrano.collections.IdentityHashSet;
import org.welrano.threads.EXE;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.ui.Activator;
import org.welrano.ui.GuardedRunnable;
import org.welrano.util.ArrayUtilities;

/**
 * Implements a model-view change controller and manages transactions in a model
 * (@ M). For some space at the cost of speed, ChangeCores can be used and
 * combined with IFieldResolvers to chain together model objects (even from
 * different domains) and transparcently manage transactions in the models.
 */
public class ChangeCore<M> extends GuardedRunnable {

	public static final boolean DBG = false;

	public static final EnumSet<Change> ANY_CHANGE = EnumSet.allOf(Change.class);

	public static final EnumSet<Change> STRUCTURE_CHANGED = EnumSet.of(Change.ADDED, Change.PRE_DELETE);

	public static final EnumSet<Change> ELEMENT_CHANGED = EnumSet.of(Change.PROPERTY_CHANGED, Change.TRANSFORMED);

	public static final EnumSet<Change> PROPERTY_CHANGED = EnumSet.of(Change.PROPERTY_CHANGED);

	public enum Change {
		ADDED,
		PROPERTY_CHANGED,
		TRANSFORMED,

		/**
		 * Will be notified before actual deletion.
		 */
		PRE_DELETE;

		private static Change[] valuesro;

		public static final Change[] valuesro() {
			if (valuesro == null) {
				valuesro = values();
			}
			return valuesro;
		}
	}

	private static final int NUM_CHANGES = Change.valuesro().length;

	/**
	 * One core per model, keyed by object identity rather than equals.
	 */
	private static final Map<Object, ChangeCore<?>> changeCores = new IdentityHashMap<Object, ChangeCore<?>>();

	/**
	 * slots[c] lists the units for change c, and changed[c][j] marks unit j as having pending
	 * work. Insert and remove keep both rows the same length.
	 */
	private IChangeUnit<?>[][] slots = new IChangeUnit[NUM_CHANGES][0];
	private boolean[][] changed = new boolean[NUM_CHANGES][0];

	private M model;
	private AtomicBoolean scheduled = new AtomicBoolean();
	private AtomicBoolean committing = new AtomicBoolean();
	private List<Runnable> postCommitRunnables = new ArrayList<Runnable>();

	/**
	 * Construct a model-view change controller and connect it with @model.
	 * Disposed automatically if another ChangeCore for the same @model is
	 * instantiated.
	 * 
	 * @param model
	 */
	public ChangeCore(final M model) {
		this.model = model;

		// Creating a second core for the same model disposes the first.
		final ChangeCore<?> other = changeCores.get(model);
		if (other != null) {
			other.dispose();
		}
		changeCores.put(model, this);
	}

	/**
	 * Dispose this ChangeCore. Call this to remove addional storage. All
	 * ChangeCores are disposed automatically if another ChangeCore for the same
	 * model is instantiated.
	 */
	public void dispose() {
		// slots being null is the disposed marker, so a second dispose does nothing.
		if (!isDisposed()) {
			ChangeCore.changeCores.remove(model);
			slots = null;
			changed = null;
			model = null;
		}
	}

	/**
	 * Returns true if this ChangeCore is disposed.
	 * 
	 * @see #dispose()
	 * 
	 * @return
	 */
	public boolean isDisposed() {
		return slots == null;
	}

	/**
	 * Get the ChangeCore instance associated with @param model.
	 * 
	 * @param model
	 * @see {@link #getModel()}
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <N> ChangeCore<N> getChangeCore(final N model) {
		return (ChangeCore<N>) changeCores.get(model);
	}

	/**
	 * Get a collection of all ChangeCores.
	 * 
	 * @return
	 */
	public static Collection<ChangeCore<?>> getAllChangeCores() {
		return changeCores.values();
	}

	/**
	 * Get the model associated/controlled by this ChangeCore
	 * 
	 * @return
	 */
	public M getModel() {
		return model;
	}

	/**
	 * Inserts a IChangeUnit on this ChangeCore for Change sc.
	 * 
	 * @param changeUnit
	 * @param sc
	 */
	public final void insert(final IChangeUnit<M> changeUnit, final EnumSet<Change> sc) {
		insertInternal(changeUnit, sc);
	}

	/**
	 * Removes changeUnit.
	 * 
	 * @param changeUnit
	 */
	public final void remove(final IChangeUnit<M> changeUnit) {
		removeInternal(changeUnit);
	}

	private final void insertInternal(final IChangeUnit<?> iCUnit, final EnumSet<Change> sc) {
		for (final Change change : sc) {
			final int ordinal = change.ordinal();
			// Duplicates are kept out. copyOf keeps existing flags and gives a newly added unit
			// false.
			slots[ordinal] = ArrayUtilities.addIfUnique(slots[ordinal], iCUnit);
			changed[ordinal] = Arrays.copyOf(changed[ordinal], slots[ordinal].length);
		}
	}

	private final void removeInternal(final IChangeUnit<?> changeUnit) {
		if (!isDisposed()) {
			for (int i = 0; i < NUM_CHANGES; i++) {
				for (int j = 0; j < slots[i].length; j++) {
					if (slots[i][j] == changeUnit) {
						slots[i] = ArrayUtilities.remove(slots[i], j);
						changed[i] = ArrayUtilities.remove(changed[i], j);
						break;
					}
				}
			}
		}
	}

	/**
	 * Insert iCUnit on all cores with Scope sc.
	 * 
	 * @param iCUnit
	 * @param sc
	 */
	public static final void insertOnAllCores(final IChangeUnit<?> iCUnit, final EnumSet<Change> sc) {
		for (final ChangeCore<?> core : getAllChangeCores()) {
			core.insertInternal(iCUnit, sc);
		}
	}

	public static final void removeOnAllCores(final IChangeUnit<?> iCUnit) {
		for (final ChangeCore<?> core : getAllChangeCores()) {
			core.removeInternal(iCUnit);
		}
	}

	/**
	 * Flush all cores so that all pending changes are committed.
	 */
	public static final void flushAllCores() {
		for (final ChangeCore<?> core : getAllChangeCores()) {
			try {
				// Returns at once unless a commit was scheduled. A failure in one core is logged
				// and the remaining cores are still flushed.
				core.runGuarded();
			} catch (final Throwable t) {
				Activator.getDefault().log.severe(
						"Failed to apply changes to model: " + core.getModel() + ".", t);
			}
		}
	}

	/**
	 * Register a change for the ChangeUnits registered on *this* ChangeCore.
	 * 
	 * @param change
	 *            type of the change
	 * @param affectedModel
	 *            container hosting the changed objects
	 * @param changed
	 *            the objects that are affected
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final void change(final Change change, final Object affectedModel, final Collection<?> changed) {
		if (slots == null) {
			// When this controller is disposed, previously scheduled commits
			// might
			// call here. Consciously neglecting..
			return;
		}
		// Must not be called while a commit runs; changeOutsideCommit defers the call instead.
		assert !committing.get();
		final int i = change.ordinal();
		for (int j = slots[i].length; --j >= 0;) {
			// Or-ed so that a unit reporting false does not clear an earlier pending change.
			this.changed[i][j] |= ((IChangeUnit) slots[i][j]).addChange(change, model, affectedModel, changed);
		}
		scheduleCommit();
	}

	public void changeOutsideCommit(final Change change, final Object affectedModel,
			final Collection<?> changed) {
		// An empty collection is dropped without scheduling a commit.
		if (changed.isEmpty()) {
			return;
		}
		runOutsideCommit(new Runnable() {

			@Override
			public void run() {
				ChangeCore.this.change(change, affectedModel, changed);
			}
		});
	}

	/**
	 * Register a change for the ChangeUnits registered on *this* ChangeCore.
	 * 
	 * @param change
	 *            type of the change
	 * @param parent
	 *            container hosting the changed object
	 * @param changed
	 *            the object affected (added, removed or otherwise changed)
	 */
	public final void change(final Change change, final Object parent, final Object changed) {
		change(change, parent, Collections.singleton(changed));
	}

	public void changeOutsideCommit(final Change change, final Object parent, final Object changed) {
		runOutsideCommit(new Runnable() {

			@Override
			public void run() {
				ChangeCore.this.change(change, parent, changed);
			}
		});
	}

	private final void scheduleCommit() {
		EXE.checkSWTThread();
		// getAndSet keeps at most one asynchronous commit queued, however many changes arrive
		// before it runs.
		if (!scheduled.getAndSet(true)) {
			ExecDomain.SWT.schedule(this, Exec.ASYNC);
		}
	}

	/**
	 * Wait for commit to end before executing runnable. Commit may occur
	 * synchronously.
	 * 
	 * @param runnable
	 */
	public void runOutsideCommit(final Runnable runnable) {
		if (committing.get()) {
			postCommitRunnables.add(runnable);
		} else {
			runnable.run();
		}
	}

	@Override
	protected final void runGuarded() throws Throwable {
		// The flag is cleared before committing, so any change made later schedules a fresh
		// commit.
		if (!scheduled.getAndSet(false)) {
			return;
		}
		if (slots == null) {
			// When this controller is disposed, previously scheduled commits
			// might
			// call here. Consciously neglecting..
			return;
		}

		try {
			committing.set(true);
			// A unit registered for several kinds of change commits only once per pass.
			final IdentityHashSet<IChangeUnit<?>> commited = new IdentityHashSet<IChangeUnit<?>>();
			for (int i = 0; i < NUM_CHANGES; i++) {
				for (int j = 0; j < slots[i].length; j++) {
					if (changed[i][j]) {
						changed[i][j] = false;
						// While blocking, marked units are held in a static set and committed when
						// blocking is switched off.
						if (blockInspectorUpdates
								&& slots[i][j] instanceof InspectorInputMarker) {
							blockedChanges.add(slots[i][j]);
						} else {
							final IChangeUnit<?> changeUnit = slots[i][j];
							if (commited.add(changeUnit)) {
								changeUnit.commitChanges();
							}
						}
					}
				}
			}
		} finally {
			committing.set(false);
		}
		if (!postCommitRunnables.isEmpty()) {
			// The list is swapped out before running the runnables, so new entries go to a fresh
			// list. The recursive call then commits whatever those runnables scheduled, and
			// returns at once if nothing was scheduled.
			final List<Runnable> tmp = postCommitRunnables;
			postCommitRunnables = new ArrayList<Runnable>();
			for (final Runnable r : tmp) {
				r.run();
			}
			runGuarded();
		}
	}

	private static IdentityHashSet<IChangeUnit<?>> blockedChanges = new IdentityHashSet<IChangeUnit<?>>();
	private static boolean blockInspectorUpdates;

	public interface InspectorInputMarker {
	}

	public static boolean getBlockInspectorUpdates() {
		return blockInspectorUpdates;
	}

	public static void setBlockInspectorUpdates(final boolean block) {
		blockInspectorUpdates = block;
		// Unblocking commits every held-back unit once, then empties the set.
		if (!block) {
			for (final IChangeUnit<?> unit : blockedChanges) {
				unit.commitChanges();
			}
			blockedChanges.clear();
		}
	}

}
