/*
 * Remembers, per id string, which shelf items were open and how far the shelf was scrolled, so a
 * shelf bound to the same id can restore them. setPShelfState creates or reuses the record for an
 * id and binds the shelf to it in a weak map. The static helpers look up the shelf there and do
 * nothing, or return null, for shelves that are not bound. Open items are stored both per
 * selection context key and as a last-seen set. Restoring prefers the context entry, then the
 * last-seen set, then the caller's set, and finally opens every item.
 */
package org.welrano.ui.pshelf;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;

public class PShelfState {

	private String id;
	private Object selectionContextKey;
	/**
	 * HashMap accepts a null key, so sets stored before any selection context is set land under
	 * null.
	 */
	Map<Object, BitSet> openShelfPreferenceBySelection = new HashMap<Object, BitSet>();
	BitSet openShelfPreferenceByID;
	Integer pShelfScroll = null;

	private PShelfState(String string) {
		this.id = string;
	}

	/**
	 * Records stay in this static map by id, while shelf2State holds shelves weakly, so a shelf's
	 * binding disappears once the shelf itself is collected.
	 */
	static Map<String, PShelfState> string2State = new HashMap<String, PShelfState>();
	static WeakHashMap<PShelf, PShelfState> shelf2State = new WeakHashMap<PShelf, PShelfState>();

	/**
	 * Calling this again with the same id returns the same record and rebinds the new shelf to it.
	 */
	public static PShelfState setPShelfState(PShelf shelf, String pShelfState) {
		PShelfState ps = string2State.get(pShelfState);
		if (ps == null)
			ps = new PShelfState(pShelfState);

		string2State.put(pShelfState, ps);

		if (shelf != null) {
			shelf2State.put(shelf, ps);
		}
		return ps;
	}

	public static PShelfState getPShelfState(String lastState) {
		return string2State.get(lastState);
	}

	public BitSet getBitSet() {
		return openShelfPreferenceByID;
	}

	public static void onDispose(PShelf pshelf) {
		PShelfState state = shelf2State.get(pshelf);
		if (state != null)
			state.onDisposeInternal(pshelf);
	}

	/**
	 * Captures the vertical scroll origin while the shelf is still alive; if it is already
	 * disposed, nothing is recorded.
	 */
	private void onDisposeInternal(PShelf shelf) {
		if (shelf == null || shelf.isDisposed())
			return;

		this.pShelfScroll = shelf.getOrigin().y;
	}

	public static Integer getScroll(PShelf pshelf) {
		PShelfState state = shelf2State.get(pshelf);
		if (state != null)
			return state.getScroll();

		return null;
	}

	private Integer getScroll() {
		return pShelfScroll;
	}

	public static void storeCurrentSelectionState(PShelf shelf) {
		PShelfState state = shelf2State.get(shelf);
		if (state != null)
			state.storeCurrentSelectionStateInternal(shelf);
	}

	private void storeCurrentSelectionStateInternal(PShelf shelf) {
		// The open indices are saved under the current context key and also as the fallback used
		// when a context has no entry of its own.
		this.openShelfPreferenceBySelection.put(this.selectionContextKey, shelf.getOpenIndices());
		this.openShelfPreferenceByID = shelf.getOpenIndices();
	}

	public static BitSet getOpenShelfPreference(PShelf shelf, BitSet next) {
		PShelfState state = shelf2State.get(shelf);
		if (state != null)
			return state.getOpenShelfPreferenceInternal(shelf, next);

		return null;
	}

	public static void restore(final PShelf pShelf, BitSet next) {
		PShelfState state = shelf2State.get(pShelf);
		if (state != null)
			state.restoreState(pShelf, next);
	}

	private void restoreState(final PShelf pShelf, BitSet next) {
		pShelf.setOpenIndices(getOpenShelfPreferenceInternal(pShelf, next));

		final Integer scroll = getScroll();
		if (scroll != null) {
			// The scroll origin is applied later through ExecDomain.SWT with Exec.ASYNC and is
			// skipped if the shelf was disposed in the meantime. Only the y offset is restored; x
			// is kept.
			ExecDomain.SWT.schedule(new Runnable() {

				@Override
				public void run() {
					if (!pShelf.isDisposed()) {
						pShelf.setOrigin(pShelf.getOrigin().x, scroll);
					}
				}
			}, Exec.ASYNC);
		}
	}

	private BitSet getOpenShelfPreferenceInternal(PShelf shelf, BitSet next) {
		if (this.openShelfPreferenceBySelection.containsKey(this.selectionContextKey))
			return this.openShelfPreferenceBySelection.get(this.selectionContextKey);
		if (this.openShelfPreferenceByID != null)
			return this.openShelfPreferenceByID;
		// With no saved entry and no set from the caller, every item opens. For three items, bits
		// 0, 1 and 2 are set.
		if (next == null) {
			next = new BitSet(shelf.items.size());
			for (int i = 0; i < shelf.items.size(); i++)
				next.set(i);
		}

		return next;
	}

	public static void setSelectionContext(PShelf shelf, Object selection) {
		PShelfState state = shelf2State.get(shelf);
		if (state != null)
			state.setSelectionContextKey(selection);
	}

	private void setSelectionContextKey(Object selection) {
		this.selectionContextKey = selection;
	}

	public static String getID(PShelf shelf) {
		PShelfState state = shelf2State.get(shelf);
		if (state != null)
			return state.id;

		return null;
	}

	/**
	 * Records the scroll only when none is stored yet, so a value saved earlier is never
	 * overwritten by this call.
	 */
	public static void setScrollIfNone(PShelf shelf, int scroll) {
		PShelfState state = shelf2State.get(shelf);
		if (state != null)
			state.setScrollIfNone(scroll);
	}

	private void setScrollIfNone(int i) {
		if (pShelfScroll == null)
			pShelfScroll = i;
	}

	public static void setScroll(PShelf pShelf) {
		// When findParentPShelfItem returns an item for this shelf's parent composite, the scroll
		// is recorded on that item's parent shelf instead.
		PShelfItem parentPShelfItem = pShelf.findParentPShelfItem(pShelf.getParent());
		if (parentPShelfItem != null)
			pShelf = parentPShelfItem.getParent();

		PShelfState state = shelf2State.get(pShelf);
		if (state != null)
			state.setScroll(pShelf.getOrigin().y);
	}

	public void setScroll(int origin) {
		this.pShelfScroll = origin;

	}
}
