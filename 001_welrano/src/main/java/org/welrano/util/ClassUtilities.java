/*
 * Holds shared class and empty-array constants and reflection lookups that walk from a class up
 * through its superclasses. Field and method lookups try each class's declared members in turn, so
 * the nearest declaration wins, and each member they return has been made accessible. Under OSGi
 * the class loader it builds searches the framework's bundles one by one; the object-id counter is
 * shared by all callers and threads.
 */
package org.welrano.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Class constants and reflection helpers. The getters walk the superclass chain, find non-public
 * members and return them accessible.
 */
public final class ClassUtilities {

	public static final Class<?> CLS_boolean = boolean.class;
	public static final Class<?> CLS_Boolean = Boolean.class;
	public static final Class<?> CLS_byte = byte.class;
	public static final Class<?> CLS_Byte = Byte.class;
	public static final Class<?> CLS_short = short.class;
	public static final Class<?> CLS_Short = Short.class;
	public static final Class<?> CLS_char = char.class;
	public static final Class<?> CLS_Character = Character.class;
	public static final Class<?> CLS_int = int.class;
	public static final Class<?> CLS_Integer = Integer.class;
	public static final Class<?> CLS_long = long.class;
	public static final Class<?> CLS_Long = Long.class;
	public static final Class<?> CLS_float = float.class;
	public static final Class<?> CLS_Float = Float.class;
	public static final Class<?> CLS_double = double.class;
	public static final Class<?> CLS_Double = Double.class;
	public static final Class<?> CLS_String = String.class;
	public static final Class<?> CLS_doubleA = double[].class;
	public static final Class<?> CLS_intA = int[].class;

	/**
	 * Zero-length arrays, so sharing them lets no caller change another's contents.
	 */
	public static final Object[] EMPTY_ObjectA = new Object[0];
	public static final String[] EMPTY_StringA = new String[0];
	public static final int[] EMPTY_intA = new int[0];

	private static final AtomicLong OBJECT_ID = new AtomicLong();

	private ClassUtilities() {}

	/**
	 * Changes the member itself and returns it, so a lookup can be returned in one expression.
	 */
	private static <T extends AccessibleObject> T accessible(T member) {
		member.setAccessible(true);
		return member;
	}

	/**
	 * The field of that name declared by the class or a superclass, or null.
	 */
	public static Field getField(Class<?> c, String name) {
		// A RuntimeException from the lookup or from setAccessible counts as absence and moves on
		// to the superclass.
		for (; c != null; c = c.getSuperclass()) {
			try {
				return accessible(c.getDeclaredField(name));
			} catch (NoSuchFieldException | RuntimeException e) {
				// try the superclass
			}
		}
		// Reached when no class in the chain declares the field, or when c is null.
		return null;
	}

	public static Method getMethod(Class<?> c, String name, Class<?>... params) throws NoSuchMethodException {
		for (Class<?> cls = c; cls != null; cls = cls.getSuperclass()) {
			try {
				// Parameter types must match exactly: persist(boolean) is found with
				// boolean.class, not with Boolean.class.
				return accessible(cls.getDeclaredMethod(name, params));
			} catch (NoSuchMethodException e) {
				// try the superclass
			}
		}
		// The message names the starting class, not the last one searched.
		throw new NoSuchMethodException(c.getName() + "." + name);
	}

	public static Field[] getAllFields(Class<?> c) {
		List<Field> result = new ArrayList<>();
		// Subclass fields come first; a field hidden by a subclass field of the same name is
		// listed too.
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				result.add(accessible(f));
		return result.toArray(new Field[0]);
	}

	public static Field[] getAllAnotatedFields(Class<?> c, Class<? extends Annotation> a) {
		List<Field> result = new ArrayList<>();
		for (Field f : getAllFields(c))
			if (f.isAnnotationPresent(a))
				result.add(f);
		return result.toArray(new Field[0]);
	}

	public static Method[] getAllAnnotatedMethods(Class<?> c, Class<? extends Annotation> a) {
		List<Method> result = new ArrayList<>();
		// Interfaces are not searched; a method annotated in both a class and its superclass
		// appears twice.
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.isAnnotationPresent(a))
					result.add(accessible(m));
		return result.toArray(new Method[0]);
	}

	public static Class<?>[] getParameterTypes(Method m) {
		return m.getParameterTypes();
	}

	/**
	 * Under OSGi a loader that finds the classes of every bundle by name, else this class's loader.
	 */
	public static ClassLoader getGlobalClassloader() {
		Bundle self = FrameworkUtil.getBundle(ClassUtilities.class);
		// Outside OSGi there is no bundle; a bundle without a context falls back the same way.
		if (self == null || self.getBundleContext() == null)
			return ClassUtilities.class.getClassLoader();
		// The parent loader is asked first, so findClass runs only for classes it cannot load;
		// each call builds a new loader.
		return new ClassLoader(ClassUtilities.class.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				// The first bundle that loads the name wins, in the order the context lists them.
				for (Bundle b : self.getBundleContext().getBundles()) {
					try {
						return b.loadClass(name);
					} catch (ClassNotFoundException | RuntimeException e) {
						// next bundle
					}
				}
				throw new ClassNotFoundException(name);
			}
		};
	}

	/**
	 * The class, its superclasses and all interfaces they implement.
	 */
	public static Class<?>[] getTypeHierarchy(Class<?> c) {
		Set<Class<?>> result = new LinkedHashSet<>();
		for (; c != null; c = c.getSuperclass()) {
			result.add(c);
			addInterfaces(c, result);
		}
		return result.toArray(new Class<?>[0]);
	}

	private static void addInterfaces(Class<?> c, Set<Class<?>> result) {
		// add returns false for an interface already present, so a shared super-interface is
		// walked only once.
		for (Class<?> i : c.getInterfaces())
			if (result.add(i))
				addInterfaces(i, result);
	}

	public static long getNewObjectID() {
		// The first id is 1; the increment is atomic across threads.
		return OBJECT_ID.incrementAndGet();
	}

	public static int identityHashCode(Object o) {
		return System.identityHashCode(o);
	}

	public static boolean isBoolean(Class<?> c) {
		return c == boolean.class || c == Boolean.class;
	}

	public static boolean isIntegral(Class<?> c) {
		// char counts as integral; wrapper classes do not, unlike in isBoolean.
		return c == byte.class || c == short.class || c == int.class || c == long.class || c == char.class;
	}
}
