package org.welrano.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field, or a getter and a setter method, shown and edited through an adapter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface AdaptableField {

	Class<? extends IRowAdapter> NO_ROW_ADAPTER = IRowAdapter.class;
	Class<? extends ISelectionHandler> NO_LINK_HANDLER = ISelectionHandler.class;
	Class<? extends ISelectionHandler> NO_BUTTON_CLASS_HANDLER = ISelectionHandler.class;

	/** The field id; a getter and its setter share it. */
	String name();

	String prefix() default "";

	String postfix() default "";

	Flags.Flag[] flags() default {};

	/** The labels of a fixed list of choices. */
	String[] list() default {};

	/** NaN: no minimum. */
	double min() default Double.NaN;

	/** NaN: no maximum. */
	double max() default Double.NaN;

	/** Negative: not set. */
	int digits() default -1;

	String tooltip() default "";

	/** The preference key of a file field's location. */
	String prefKey() default "";

	/** File extensions without dot. */
	String[] fileexts() default {};

	String[] columns() default {};

	Class<? extends IRowAdapter> rowadapter() default IRowAdapter.class;

	Class<? extends ISelectionHandler> link() default ISelectionHandler.class;

	Class<? extends ISelectionHandler> button() default ISelectionHandler.class;
}
