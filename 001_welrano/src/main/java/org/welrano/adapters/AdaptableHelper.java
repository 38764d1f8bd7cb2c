/*
 * Collects field descriptions (id, flags, value adapter, sort key) for an adaptable object and
 * exposes them through the IAdaptableObject methods, sorted and keyed by field id. add scans
 * @AdaptableField fields and methods of a model, merges annotation attributes into Flags, builds
 * adapters through ObjectAdapterFactory, and derives sort keys. A model that is itself an
 * IAdaptableObject instead has its field infos copied under a prefix. Subclasses register
 * themselves for a delayed add, run on the first lookup. Static store/load helpers move values
 * between objects and an IAdaptableObjectStore, and every public operation holds one global lock
 * on IAdaptableObject.class.
 */
package org.welrano.adapters;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.AdaptableFieldCache;
import org.welrano.caf.FieldInfo;
import org.welrano.caf.Flags;
import org.welrano.caf.Flags.Flag;
import org.welrano.caf.IAdaptableObject;
import org.welrano.caf.IRowAdapter;
import org.welrano.caf.MutableFieldInfo;
import org.welrano.collections.IdentityHashMap;
import org.welrano.collections.RefList;
import org.welrano.rcp.Log;
import org.welrano.threads.EXE;
import org.welrano.ui.Activator;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Per-field entries live in fields2info, kept sorted by field id so lookups can binary-search;
 * getFieldInfos returns a second cached array of entries that have a sort key.
 */
public class AdaptableHelper implements IAdaptableObject, Cloneable {

	private static final Class<AdaptableField>	CLS_AdaptableField	= AdaptableField.class;

	private static final Class<IAdaptableObject>	CLS_IAdaptableObject	= IAdaptableObject.class;

	private static final Class<FieldInfo>	CLS_FieldInfo	= FieldInfo.class;

	/**
	 * Suffix for the pseudo-field that stores the flags passed to add for a prefix, e.g. prefix
	 * "file" gives the id "file.__@THIS@__".
	 */
	public static final String THIS = "__@THIS@__";

	private static final Log log = Activator.getDefault().log;

	/**
	 * Per model class template of flags, sort keys and reflective members; it is read and written
	 * by add only while useTemplate is true.
	 */
	private static Map<Class<?>, TypeTemplate> typeData = new IdentityHashMap<Class<?>, TypeTemplate>();

	/** internalized field name to field information data */
	private transient RefList<FieldInfo>	fields2info;

	/**
	 * sorted fieldinfo array
	 */
	private transient FieldInfo[] fieldinfosa;

	private transient AbstractAdapter<String> label;

	private transient boolean useTemplate = true;

	private transient IAdaptableObject delayedAdd;

	/**
	 * Scratch maps shared by all instances: add clears and refills them on each scan, so they are
	 * only valid under the global lock and until the next add.
	 */
	private static Map<String, Method> gettersIHM = new IdentityHashMap<String, Method>();

	private static Map<String, Method> settersIHM = new IdentityHashMap<String, Method>();

	private static Map<String, Field> fieldsIHM = new IdentityHashMap<String, Field>();

	/**
	 * Caches of interned field ids per annotation and prefix; getName fills nameMap lazily and
	 * reuses the same string object for later calls.
	 */
	private static Map<AdaptableField, HashMap<String, String>> nameMap = new IdentityHashMap<AdaptableField, HashMap<String,String>>();

	/**
	 * Cache of derived sort keys per annotation, model class and prefix, filled by setupSort.
	 */
	private static IdentityHashMap<AdaptableField, IdentityHashMap<Class<?>, HashMap<String, String>>> sortMap = new IdentityHashMap<AdaptableField, IdentityHashMap<Class<?>, HashMap<String,String>>>();

	/**
	 * Single shared probe for the binary searches; it is safe to reuse only because every search
	 * runs under the global lock.
	 */
	private static MutableFieldInfo SEARCH_FIELD = new MutableFieldInfo(null);

	/**
	 * A subclass instance queues itself so its own annotated members are scanned on first access;
	 * a direct AdaptableHelper instance queues nothing.
	 */
	public AdaptableHelper() {
		if (!getClass().equals(AdaptableHelper.class))
			delayedAdd = this;
		// Both constructors switch off template reuse, so add scans the model class on each call.
		useTemplate = false;
	}

	@SuppressWarnings("unchecked")
	public AdaptableHelper(IAdaptableObject delayedAdd) {
		this.delayedAdd = delayedAdd;
		useTemplate  = false;
	}

	/**
	 * Uses an empty Flags set as the flags stored for the prefix.
	 */
	public void add(Object model, IAdaptableObject adaptable, String prefix) {
		add(model, adaptable, prefix, new Flags());
	}

	/**
	 * add
	 * @param model model that holds the data (i.e. a struct)
	 * @param adaptable the object to be adaped
	 * @param prefix a prefix for the generated field ids
	 * @param annotationFilter style of the flags stored for the prefix
	 */
	public void add(Object model, IAdaptableObject adaptable, String prefix, Flags.Style annotationFilter) {
		add(model, adaptable, prefix, new Flags(annotationFilter));
	}

	/**
	 * add
	 * @param model model that holds the data (i.e. a struct)
	 * @param adaptable the object to be adaped
	 * @param prefix a prefix for the generated field ids (e.g. "file", "file.name", "struct.anotherstruct.subfield"
	 * @param annotationFilter flags stored for the prefix
	 */
	public void add(Object model, IAdaptableObject adaptable, String prefix, Flags annotationFilter) {
		// Holds the global lock for the whole scan because the static scratch maps and caches are
		// shared between instances.
		synchronized(CLS_IAdaptableObject) {
			TypeTemplate t = null;
			// A cached template for the model class replays its flags, sort keys and members
			// instead of scanning annotations again.
			boolean useExisting = useTemplate
					&& (t = typeData.get(model.getClass())) != null;
			// use template's filter
			if (useExisting) {
				for (String sort : t.sort2fields.keySet())
					putSortKey(sort, t.sort2fields.get(sort));
				for (String field : t.fields2flags.keySet())
					putFlags(field, t.fields2flags.get(field));
				setupAdapters(model, adaptable, t.gettersIHM, t.settersIHM, t.fieldsIHM);
				return;
			}
			// use generated filter
			// store THIS
			if (prefix != null)
				putFlags(prefix + "." + THIS, annotationFilter);
			// A nested adaptable object is not scanned; its already built field infos are copied
			// under the prefix.
			if (model != adaptable && model instanceof IAdaptableObject) {
				@SuppressWarnings("unchecked")
				IAdaptableObject a = (IAdaptableObject) model;
				setupAdapters(prefix, a, adaptable);
				return;
			}
			// clear temp data
			gettersIHM.clear();
			settersIHM.clear();
			fieldsIHM.clear();
			// Annotated fields are handled before methods, so for the same id the method loop's
			// initAn merges its flags into those from the field.
			Field[] allAnotatedFields = ClassUtilities.getAllAnotatedFields(model.getClass(), CLS_AdaptableField);
			Method[] allAnnotatedMethods = ClassUtilities.getAllAnnotatedMethods(model.getClass(), CLS_AdaptableField);
			AdaptableField afe;
			// init
			if (fields2info == null)
				fields2info = new RefList<FieldInfo>(FieldInfo.class, allAnotatedFields.length + allAnnotatedMethods.length);
			for (Field f : allAnotatedFields) {
				afe = f.getAnnotation(CLS_AdaptableField);
				// update m's
				fieldsIHM.put(getName(prefix, afe), f);
				initAn(afe, prefix);
				// followup stuff
				setupSort(model.getClass(), prefix, afe);
			}
			for (Method m : allAnnotatedMethods) {
				afe = m.getAnnotation(CLS_AdaptableField);
				// A void method is taken as the setter and a non-void one as the getter; only
				// getters and fields get a sort key, so a setter alone does not appear in
				// getFieldInfos.
				if (m.getReturnType() == Void.TYPE)
					settersIHM.put(getName(prefix, afe), m);
				else {
					gettersIHM.put(getName(prefix, afe), m);
					// followup stuff
					setupSort(model.getClass(), prefix, afe);
				}
				// followup stuff
				initAn(afe, prefix);
			}
			// copy temp data
			setupAdapters(model, adaptable, gettersIHM, settersIHM, fieldsIHM);
			// put template if needed
			if (useTemplate) {
				// Records the flags and sort keys of all entries gathered so far, so a later add
				// of the same class can replay them.
				TypeTemplate template = new TypeTemplate();
				FieldInfo fi;
				for (int in = 0; in < fields2info.size(); in++) {
					fi = fields2info.get(in);
					template.fields2flags.put(fi.getField(), fi.getFlags());
					if (fi.getSortKey() != null)
						template.sort2fields.put(fi.getSortKey(), fi.getField());
				}
				template.fieldsIHM.putAll(fieldsIHM);
				template.gettersIHM.putAll(gettersIHM);
				template.settersIHM.putAll(settersIHM);
				typeData.put(model.getClass(), template);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void setupAdapters(String prefix, IAdaptableObject model,
			IAdaptableObject adapted) {
		int cnta = 0;
		for (FieldInfo fi : model.getFieldInfos()) {
			String field = fi.getField();
			@SuppressWarnings("rawtypes")
			AbstractAdapter adapter = model.getFieldInfo(field).getAdapter();
			Flags flags = model.getFieldInfo(field).getFlags().clone();
			if (prefix != null)
				flags.set(Flag.REMOVE_PREFIX, prefix.length() + 1);
			if (flags.contains(Flag.LABEL))
				label = adapter;
			putFieldInfo(prefix == null ? field : prefix + "." + field, flags, adapter,
					TextUtilities.intern((prefix == null ? "" : prefix + ".") + TextUtilities.intToHex(cnta++)));
		}
	}

	@SuppressWarnings("unchecked")
	private void setupAdapters(Object model, IAdaptableObject adaptable,
			Map<String, Method> methGetters,Map<String, Method> methSetters, Map<String, Field> fields) {
		for (Entry<String, Field> fe : fields.entrySet()) {
			String field = fe.getKey();
			@SuppressWarnings("rawtypes")
			AbstractAdapter adapter = ObjectAdapterFactory.createAdapter(model, adaptable, fe.getValue());
			if (adapter instanceof IntegerAdapter)
				getFlagsInternal(field).set(Flags.Flag.INTEGER);
			if (adapter instanceof FloatAdapter || adapter instanceof DoubleAdapter)
				getFlagsInternal(field).set(Flags.Flag.FLOAT);
			if (adapter instanceof EnumAdapter)
				getFlagsInternal(field).set(Flags.Flag.FIXED_LIST, ((EnumAdapter)adapter).stringValues());
			if (adapter instanceof ListAdapter && getFlagsInternal(field).contains(Flag.GUI_READONLY)) {
				// no special handling for read-only lists
			}
			if (getFlagsInternal(field).contains(Flag.LABEL))
				label = adapter;
			putAdapter(field, adapter);
		}
		for (Entry<String, Method> fe : methGetters.entrySet()) {
			String fieldid = fe.getKey();
			// A getter whose id has no matching setter is marked GUI_READONLY before its adapter
			// is created with a null setter.
			if (!methSetters.containsKey(fieldid))
				getFlagsInternal(fieldid).set(Flag.GUI_READONLY);
			@SuppressWarnings("rawtypes")
			AbstractAdapter adapter = ObjectAdapterFactory.createAdapter(model, adaptable, fe.getValue(), methSetters.get(fieldid));
			if (adapter instanceof IntegerAdapter)
				getFlagsInternal(fieldid).set(Flags.Flag.INTEGER);
			if (adapter instanceof FloatAdapter || adapter instanceof DoubleAdapter)
				getFlagsInternal(fieldid).set(Flags.Flag.FLOAT);
			if (adapter instanceof EnumAdapter)
				getFlagsInternal(fieldid).set(Flags.Flag.FIXED_LIST, ((EnumAdapter)adapter).stringValues());
			// The last adapter whose flags contain LABEL becomes the label adapter.
			if (getFlagsInternal(fieldid).contains(Flags.Flag.LABEL))
				label = adapter;
			putAdapter(fieldid, adapter);
		}
		// With no LABEL field, the label falls back to the model's toString.
		if (label == null) {
			label = new StringAdapter() {
				protected String getFromModel() {
					return model.toString();
				}
			};
		}
	}

	/**
	 * Returns the interned id for an annotation under a prefix, e.g. prefix "struct" and name
	 * "size" give "struct.size"; a null prefix gives just the name.
	 */
	private static String getName(String prefix, AdaptableField a) {
		HashMap<String, String> data = nameMap.get(a);
		if (data == null) {
			data = new HashMap<String, String>();
			nameMap.put(a, data);
		}
		String ret = data.get(prefix);
		if (ret == null) {
		ret = TextUtilities.intern(prefix == null ? AdaptableFieldCache
				.name(a)
				: prefix + "." + AdaptableFieldCache.name(a));
		data.put(prefix, ret);
		}
		return ret;
	}

	/**
	 * Derives the sort key as prefix + (annotation prefix, or the model class name if empty) + "."
	 * + (annotation postfix, or the field id if empty). With no prefix, class org.x.Foo and field
	 * "size", the key is "org.x.Foo.size"; there is no separator between the leading prefix and
	 * the class name.
	 */
	private void setupSort(Class<?> model, String prefix, AdaptableField a) {
		IdentityHashMap<Class<?>, HashMap<String, String>> classData = sortMap.get(a);
		if (classData  == null) {
			classData = new IdentityHashMap<Class<?>, HashMap<String,String>>();
			sortMap.put(a, classData);
		}
		HashMap<String, String> prData = classData.get(model);
		if (prData == null) {
			prData = new HashMap<String, String>();
			classData.put(model, prData);
		}
		String prefsort = prData.get(prefix);
		if (prefsort == null) {
			String pref = prefix == null ? "" : prefix;
			prefsort = TextUtilities.intern(pref
					+ (AdaptableFieldCache.prefix(a).length() == 0 ? model
							.getName() : AdaptableFieldCache.prefix(a))
					+ "."
					+ (AdaptableFieldCache.postfix(a).length() == 0 ? getName(
							prefix, a) : AdaptableFieldCache.postfix(a)));
			// A LABEL field gets the empty string as its sort key.
			if (ArrayUtilities.containsEquals(AdaptableFieldCache.flags(a),
					Flag.LABEL))
				prefsort = "";
			prData.put(prefix, prefsort);
		}
		putSortKey(TextUtilities.intern(prefsort), getName(prefix, a));
	}

	/**
	 * Merges the annotation's attributes into the field's flags, creating the Flags if the entry
	 * has none yet. NaN minimum or maximum and negative digits mean the attribute is unset; empty
	 * strings and arrays are skipped.
	 */
	private Flags initAn(AdaptableField afe, String prefix) {
		Flags fl = getFlagsInternal(getName(prefix, afe));
		if (fl == null) {
			fl = new Flags(AdaptableFieldCache.flags(afe));
			putFlags(getName(prefix, afe), fl);
		} else
			fl.set(AdaptableFieldCache.flags(afe));
		if (AdaptableFieldCache.list(afe).length > 0)
			fl.set(Flag.FIXED_LIST, AdaptableFieldCache.list(afe));
		if (!Double.isNaN(AdaptableFieldCache.min(afe).doubleValue()))
			fl.set(Flag.FIXED_MINIMUM, AdaptableFieldCache.min(afe));
		if (!Double.isNaN(AdaptableFieldCache.max(afe).doubleValue()))
			fl.set(Flag.FIXED_MAXIMUM, AdaptableFieldCache.max(afe));
		if (AdaptableFieldCache.digits(afe).intValue() >= 0)
			fl.set(Flag.DIGITS, AdaptableFieldCache.digits(afe));
		if (AdaptableFieldCache.tooltip(afe).length() > 0)
			fl.set(Flag.TOOLTIP, AdaptableFieldCache.tooltip(afe));
		// REMOVE_PREFIX equals the prefix length plus the dot, e.g. 7 for "struct".
		if (prefix != null)
			fl.set(Flag.REMOVE_PREFIX, prefix.length() + 1);
		if (AdaptableFieldCache.prefKey(afe).length() > 0)
			fl.set(Flag.PREF_KEY, AdaptableFieldCache.prefKey(afe));
		// set workspace file
		Flag fsdef = Flag.WS_FILE;
		// The non-short-circuit | makes both merges run, so extensions are added to FS_FILE_OPEN
		// and FS_FILE_SAVE when those flags are already present; only when neither is present do
		// they become WS_FILE.
		if (AdaptableFieldCache.fileexts(afe).length > 0) {
			if (!(
			false
			| merge(fl, Flag.FS_FILE_OPEN, AdaptableFieldCache.fileexts(afe))
			| merge(fl, Flag.FS_FILE_SAVE, AdaptableFieldCache.fileexts(afe))
			))
				fl.set(fsdef, AdaptableFieldCache.fileexts(afe));
		}
		// special rowadapter definition
		try {
			// rowadapter defined but no columns
			if (AdaptableFieldCache.rowadapter(afe) != AdaptableField.NO_ROW_ADAPTER && AdaptableFieldCache.columns(afe).length == 0)
				throw new IllegalArgumentException("ROW_ADAPTER defined but no columns given");
			// columns defined
			if (AdaptableFieldCache.columns(afe).length > 0) {
				// Each column inherits the field's minimum, maximum and read-only flags; if
				// creating the row adapter fails, the error is logged and the field keeps no
				// ROW_ADAPTER.
				IRowAdapter iRowAdapter = (IRowAdapter) AdaptableFieldCache.rowadapter(afe).newInstance();
				iRowAdapter.setColumnNames(AdaptableFieldCache.columns(afe));
				for (int cnta = 0; cnta < iRowAdapter.getNumColumns(); cnta++) {
					iRowAdapter.getFlags(cnta).setFrom(fl, Flag.FIXED_MINIMUM);
					iRowAdapter.getFlags(cnta).setFrom(fl, Flag.FIXED_MAXIMUM);
					iRowAdapter.getFlags(cnta).setFrom(fl, Flag.GUI_READONLY);
				}
				fl.set(Flag.ROW_ADAPTER, iRowAdapter);
			}
		} catch (Exception e) {
			log.severe("Could not initialize table.", e);
		}
		// special link handler
		if (AdaptableFieldCache.link(afe) != AdaptableField.NO_LINK_HANDLER)
			fl.set(Flag.LINK, AdaptableFieldCache.link(afe));
		if (AdaptableFieldCache.button(afe) != AdaptableField.NO_BUTTON_CLASS_HANDLER)
			fl.set(Flag.BUTTON, AdaptableFieldCache.button(afe));
		return fl;
	}

	/**
	 * merge - handling of file types
	 */
	private static boolean merge(Flags fl, Flag flag, String[] addData) {
		if (fl.contains(flag)) {
			String[] org = (String[]) fl.get(flag);
			if (org == null)
				fl.set(flag, addData);
			else if (addData != null)
				fl.set(flag, ArrayUtilities.cat(org, addData));
			return true;
		}
		return false;
	}

	/**
	 * Adds or overwrites an entry whose sort key is its own id.
	 */
	public MutableFieldInfo add(String fieldId, AbstractAdapter<?> adapter, Flags flags) {
		synchronized(CLS_IAdaptableObject) {
			fieldId = TextUtilities.intern(fieldId);
			return putFieldInfo(fieldId, flags, adapter, fieldId);
		}
	}

	/**
	 * Wraps the named public field of model in an adapter registered under parentFieldId;
	 * reflection errors are logged and nothing is added.
	 */
	public void add(String parentFieldId, IAdaptableObject model, String fieldname, Flag... defaultsFlags) {
		synchronized(CLS_IAdaptableObject) {
			try {
				parentFieldId = TextUtilities.intern(parentFieldId);
				putFieldInfo(parentFieldId, new Flags(defaultsFlags),
						ObjectAdapterFactory.createAdapter(model, model, model.getClass().getField(
								fieldname)), parentFieldId);
			} catch (Exception e) {
				log.severe("Could not add sub-object.", e);
			}
		}
	}

	/**
	 * Copies adapter and flags of one field from another object and drops the cached sorted array
	 * so the next getFieldInfos rebuilds it.
	 */
	public void addField(IAdaptableObject model, String fieldId, String sortKey) {
		synchronized(CLS_IAdaptableObject) {
			fieldId = TextUtilities.intern(fieldId);
			putAdapter(fieldId, model.getFieldInfo(fieldId).getAdapter());
			putFlags(fieldId, model.getFieldInfo(fieldId).getFlags());
			putSortKey(TextUtilities.intern(sortKey), fieldId);
			fieldinfosa = null;
		}
	}

	private Flags getFlagsInternal(String fieldId) {
		return getFieldInfoInternal(fieldId).getFlags();
	}

	public AbstractAdapter<String> getLabelAdapter() {
		synchronized(CLS_IAdaptableObject) {
			doDelayedAdd();
			return label;
		}
	}

	/**
	 * Runs a pending delayed add first so the label adapter exists; returns null only while no
	 * label adapter is set.
	 */
	public String getLabel() {
		synchronized(CLS_IAdaptableObject) {
			doDelayedAdd();
			return label == null ? null : label.get();
		}
	}

	public void updateAll() {
		synchronized(CLS_IAdaptableObject) {
			doDelayedAdd();
			for (FieldInfo f : getFieldInfos())
				f.update();
		}
	}

	/**
	 * delayedAdd is cleared before add runs, because add reaches getFieldInfoInternal, which calls
	 * this method again; without the reset the scan would recurse.
	 */
	private void doDelayedAdd() {
		if (delayedAdd != null) {
			IAdaptableObject adapt = delayedAdd;
			delayedAdd = null;
			add(adapt, adapt, null);
		}
	}

	/**
	 * Uses the runtime class's no-argument constructor; subclasses without one must override this.
	 */
	protected AdaptableHelper createForClone(AdaptableHelper adaptable)
			throws InstantiationException, IllegalAccessException {
		return getClass().newInstance();
	}

	@Override
	public AdaptableHelper clone() {
		synchronized(CLS_IAdaptableObject) {
			try {
				// Copies values only, and only for fields with an adapter. A failure is logged and
				// thrown, since no copy exists.
				AdaptableHelper ret = createForClone(this);
				for (FieldInfo f : getFieldInfos())
					if (f.getAdapter() != null)
						ret.getFieldInfo(f.getField()).trySet(f.get());
				return ret;
			} catch (Exception e) {
				log.severeNoDialog(e);
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The short overloads store under the object's runtime class with no extra entries.
	 */
	public static void store(IAdaptableObjectStore store, String id, IAdaptableObject adaptober) {
		store(store, adaptober.getClass(), id, adaptober);
	}

	public static void store(IAdaptableObjectStore store, String id, IAdaptableObject adaptober, Map<String, Object> storeOther) {
		store(store, adaptober.getClass(), id, adaptober, storeOther);
	}

	public static <T extends IAdaptableObject> void store(IAdaptableObjectStore store, Class<? extends T> type, String id, T adaptober) {
		store(store, type, id, adaptober, null);
	}

	/**
	 * Extra entries are copied first, so a field with the same key overrides them. Enum values are
	 * stored by name; a failing store is logged as a warning, not thrown.
	 */
	public static <T extends IAdaptableObject> void store(IAdaptableObjectStore store, Class<? extends T> type, String id, T adaptober, Map<String, Object> storeOther) {
		synchronized(CLS_IAdaptableObject) {
			Map<String, Object> data = new HashMap<String, Object>();
			if (storeOther != null)
				data.putAll(storeOther);
			for (FieldInfo fi : adaptober.getFieldInfos()) {
				Object o = fi.get();
				if (o instanceof Enum<?>)
					o = ((Enum<?>)o).name();
				data.put(fi.getField(), o);
			}
			try {
				store.putAOSData(type, id, data);
			} catch (Exception e) {
				log.warning(e);
			}
		}
	}

	public static <T extends IStorableAdaptableObject> boolean load(IAdaptableObjectStore store, Class<? extends T> type, String id, T object) {
		return load(store, type, id, object, null);
	}

	/**
	 * Returns false when the store has no data or a value fails to apply; fields set before the
	 * failure keep their new values. Null values are skipped, and keys with no matching field go
	 * into loadOther when it is given.
	 */
	public static <T extends IStorableAdaptableObject> boolean load(IAdaptableObjectStore store, Class<? extends T> type, String id, T object, Map<String, Object> loadOther) {
		synchronized(CLS_IAdaptableObject) {
			Map<String, Object> map = store.getAOSData(type, id);
			if (map == null)
				return false;
			try {
				for (Entry<String, Object> es : map.entrySet()) {
					FieldInfo fi = object.getFieldInfo(es.getKey());
					if (fi != null) {
						Object value = es.getValue();
						if (value != null)
							fi.trySet(value);
					} else
						if (loadOther != null)
							loadOther.put(es.getKey(), es.getValue());
				}
				return true;
			} catch (Exception e) {
				log.warning(e);
				return false;
			}
		}
	}

	/**
	 * load
	 * <b>This only workds for adapters with default constructors !</b>
	 * @param <T>
	 * @param store
	 * @param type
	 * @param id
	 * @return the new object
	 */
	public static <T extends IStorableAdaptableObject> T load(IAdaptableObjectStore store, Class<? extends T> type, String id) {
		synchronized(CLS_IAdaptableObject) {
			Map<String, Object> map = store.getAOSData(type, id);
			if (map == null)
				return null;
			try {
				T ret = type.newInstance();
				ret.initForLoad(id);
				for (Entry<String, Object> es : map.entrySet()) {
					FieldInfo fi = ret.getFieldInfo(es.getKey());
					if (fi != null && fi.getAdapter() != null) {
						Object value = es.getValue();
						if (value != null)
							fi.trySet(value);
					} //else ignore
				}
				return ret;
			} catch (Exception e) {
				log.warning(e);
				return null;
			}
		}
	}

	public static void remove(IAdaptableObjectStore store, Class<? extends IAdaptableObject> adaptobertype, String id) {
		synchronized(CLS_IAdaptableObject) {
			store.removeAOSData(adaptobertype, id);
		}
	}

	public void setEnabledAll(boolean b) {
		synchronized(CLS_IAdaptableObject) {
			EXE.checkSWTThread();
			for (FieldInfo f : getFieldInfos())
				setEnabled(f, b);
		}
	}

	/**
	 * Matching uses startsWith, so prefix "file" also matches "filename".
	 */
	public void setEnabledAll(String prefix, boolean b) {
		synchronized(CLS_IAdaptableObject) {
			EXE.checkSWTThread();
			for (FieldInfo f : getFieldInfos())
				if (f.getField().startsWith(prefix))
					setEnabled(f, b);
		}
	}


	public void setEnabled(String fieldId, boolean b) {
		setEnabled(getFieldInfo(fieldId), b);
	}

	/**
	 * Calls EXE.checkSWTThread before changing the adapter, as do all visibility and enablement
	 * methods.
	 */
	public void setEnabled(FieldInfo f, boolean b) {
		synchronized(CLS_IAdaptableObject) {
			EXE.checkSWTThread();
			f.getAdapter().setEnabled(b);
		}
	}

	public void setVisibleAll(boolean b) {
		synchronized(CLS_IAdaptableObject) {
			EXE.checkSWTThread();
			for (FieldInfo f : getFieldInfos())
				setVisible(f, b);
		}
	}

	public void setVisibleAll(String prefix, boolean b) {
		synchronized(CLS_IAdaptableObject) {
			EXE.checkSWTThread();
			for (FieldInfo f : getFieldInfos())
				if (f.getField().startsWith(prefix))
					setVisible(f, b);
		}
	}

	private static void setVisible(FieldInfo f, boolean b) {
		synchronized(CLS_IAdaptableObject) {
			EXE.checkSWTThread();
			f.getAdapter().setVisible(b);
		}
	}

	public void setVisible(String fieldId, boolean b) {
		synchronized(CLS_IAdaptableObject) {
			EXE.checkSWTThread();
			getFieldInfo(fieldId).getAdapter().setVisible(b);
		}
	}

	/**
	 * These put helpers create the entry if it is missing and change one part of it.
	 */
	private void putFlags(String fieldId, Flags flags) {
		getFieldInfoInternal(fieldId).setFlags(flags);
	}

	private void putSortKey(String sortKey, String fieldId) {
		getFieldInfoInternal(fieldId).setSortKey(sortKey);
	}

	private void putAdapter(String fieldId, AbstractAdapter<?> adapter) {
		getFieldInfoInternal(fieldId).setAdapter(adapter);
	}

	/**
	 * Sets flags, adapter and sort key of an entry, creating it at its sorted position if needed.
	 */
	private MutableFieldInfo putFieldInfo(String fieldId, Flags flags, AbstractAdapter<?> adapter, String sortKey) {
		MutableFieldInfo ret = getFieldInfoInternal(fieldId);
		ret.setFlags(flags);
		ret.setAdapter(adapter);
		ret.setSortKey(sortKey);
		return ret;
	}

	@Override
	public MutableFieldInfo getFieldInfo(String fieldId) {
		synchronized(CLS_IAdaptableObject) {
			doDelayedAdd();
			SEARCH_FIELD.setField(fieldId);
			if (fields2info == null)
				fields2info = new RefList<FieldInfo>(FieldInfo.class, 4);
			int size = fields2info.size();
			int search = Arrays.binarySearch(fields2info._getArray(), 0, size, SEARCH_FIELD, FieldInfo.FIELD_COMPARATOR);
			if (search < 0)
				return null;
			return (MutableFieldInfo) fields2info.get(search);
		}
	}

	/**
	 * Like getFieldInfo but inserts a missing entry at the insertion point, shifting later entries
	 * right. With ids [a, c] and "b", binarySearch returns -2, the insertion point is 1, and c
	 * moves to index 2.
	 */
	private MutableFieldInfo getFieldInfoInternal(String fieldId) {
		synchronized(CLS_IAdaptableObject) {
			doDelayedAdd();
			SEARCH_FIELD.setField(fieldId);
			if (fields2info == null)
				fields2info = new RefList<FieldInfo>(FieldInfo.class, 4);
			int size = fields2info.size();
			int search = Arrays.binarySearch(fields2info._getArray(), 0, size, SEARCH_FIELD, FieldInfo.FIELD_COMPARATOR);
			if (search < 0) {
				MutableFieldInfo nfi = new MutableFieldInfo(fieldId);
				search = -search - 1;
				fields2info.ensureCapacity(size + 4);
				FieldInfo[] array = fields2info._getArray();
				int numMove = size - search;
				if (numMove > 0)
					System.arraycopy(array, search, array, search + 1, numMove);
				array[search] = nfi;
				fields2info._setSize(size + 1);
			}
			return (MutableFieldInfo) fields2info.get(search);
		}
	}

	@Override
	public FieldInfo[] getFieldInfos() {
		synchronized(CLS_IAdaptableObject) {
			doDelayedAdd();
			if (fields2info == null)
				fields2info = new RefList<FieldInfo>(FieldInfo.class, 4);
			if (fieldinfosa == null) {
				FieldInfo[] array = fields2info._getArray();
				// create new array
				int nSize = 0;
				for (int i = fields2info.size();--i >= 0;) {
					if (array[i].getSortKey() != null)
						nSize++;
				}
				fieldinfosa = new FieldInfo[nSize];
				int j = 0;
				for (int i = fields2info.size();--i >= 0;) {
					if (array[i].getSortKey() != null)
						fieldinfosa[j++] = getFieldInfo(array[i].getField());
				}
				// sort array
				Arrays.sort(fieldinfosa);
			}
			return fieldinfosa;
		}
	}

	public ImageDescriptor getImageDescriptor(Object element) {
		return null;
	}

	public String getLabel(Object element) {
		return getLabel();
	}

	public Object[] getChildren(Object element) {
		return ClassUtilities.EMPTY_ObjectA;
	}

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        if (fieldinfosa != null && fieldinfosa.length > 0)
        {
            for (FieldInfo fieldInfo : fieldinfosa)
            {
                builder.append(fieldInfo.getField()).append('=').append(fieldInfo.getAdapter().get()).append(',');
            }
            // Drops the trailing comma after the last field.
            builder.setLength(builder.length()-1);
        }
        else
        {
            builder.append("<uninitialized>");
        }
        builder.append('}');
        return builder.toString();
    }
}
