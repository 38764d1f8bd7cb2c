/*
 * Supplies SWT verify listeners and a JFace validator for text input such as integers, numbers
 * within bounds, host names, file and folder names, allowed characters, maximum length, non-empty
 * text and uniqueness. Each AbstractVerifier runs twice: on every keystroke, verifyText builds the
 * text the control would hold after the edit and vetoes it through allowChange, and later a
 * Validator runs isValid on the finished value and reports the first error message. Keystroke
 * checks are looser than final checks, so partly typed values like "-" or an empty field can be
 * entered. The factory methods cache one verifier per argument in static maps.
 */
package org.welrano.ui;

import java.net.InetAddress;
import java.util.HashMap;

import org.welrano.collections.SortedIntMap;
import org.welrano.io.XFile;
import org.welrano.swt.SWTAccessors;
import org.welrano.util.TextUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Control;

public class InputVerifiers {


    /**
     * Returns true for text that is not a number yet but may become one. Empty text always counts,
     * and a lone "-" counts only when stripSign is true. Keystroke checks pass true so a sign can
     * be typed first, while final checks pass false so "-" alone then fails to parse.
     */
    static final boolean partialNumeric(String input, boolean stripSign) {
        if (input.isEmpty())
            return true;
        if (!stripSign)
            return false;
        return input.equals("-");
    }

    private static final String POSITIVE_NUMBER_FILTER = "0123456789.";
    private static final String NUMBER_FILTER = POSITIVE_NUMBER_FILTER + "-";

    public static final VerifyListener NUMBER_ONLY = new VerifyListener() {
        @Override
        public void verifyText(VerifyEvent e) {
            // Replaces the inserted text with the result of TextUtilities.filter against the
            // digit, dot and minus set. It does not use the field's full text, so "1-2.3.4" can
            // still be built up.
            e.text = TextUtilities.filter(e.text, NUMBER_FILTER);
        }
    };

    public static final VerifyListener POSITIVE_NUMBER_ONLY = new VerifyListener() {
        @Override
        public void verifyText(VerifyEvent e) {
            e.text = TextUtilities.filter(e.text, POSITIVE_NUMBER_FILTER);
        }
    };

    public static final VerifyListener TEXT_INTEGER = new AbstractVerifier() {

        @Override
        public boolean isValid(String text) {
            // An empty field passes, and any text Integer.parseInt cannot read throws. The
            // Validator and verifyText both treat that exception as invalid, for example "12a" or
            // a value beyond the int range.
            if (partialNumeric(text, false))
                return true;
            Integer.parseInt(text);
            return true;
        }

        @Override
        protected boolean allowChange(String text) {
            if (partialNumeric(text, true))
                return true;
            Integer.parseInt(text);
            return true;
        }

        @Override
        public String getErrorMessage() {
            return I18N.ONLY_INTEGERS_ALLOWED.value();
        }
    };

    public static final VerifyListener TEXT_LONG = new AbstractVerifier() {

        @Override
        public boolean isValid(String text) {
            if (partialNumeric(text, false))
                return true;
            Long.parseLong(text);
            return true;
        }

        @Override
        protected boolean allowChange(String text) {
            if (partialNumeric(text, true))
                return true;
            Long.parseLong(text);
            return true;
        }

        @Override
        public String getErrorMessage() {
            return I18N.ONLY_INTEGERS_ALLOWED.value();
        }
    };

    public static final VerifyListener TEXT_INTEGER_POSITIVE = new AbstractVerifier() {

        @Override
        public boolean isValid(String text) {
            // There is no allowChange override, so the keystroke check also rejects a leading "-",
            // and "-5" cannot be typed at all. Zero passes the i >= 0 test.
            if (partialNumeric(text, false))
                return true;
            int i = Integer.parseInt(text);
            if (i >= 0)
                return true;
            return false;
        }

        @Override
        public String getErrorMessage() {
            return I18N.ONLY_POSITIVE_INTEGERS_ALLOWED.value();
        }
    };

    public static final VerifyListener TEXT_FLOAT = new AbstractVerifier() {

        @Override
        public boolean isValid(String text) {
            if (partialNumeric(text, false))
                return true;
            Float.parseFloat(text);
            return true;
        }

        protected boolean allowChange(String text) {
            if (partialNumeric(text, true))
                return true;
            Float.parseFloat(text);
            return true;
        }

        @Override
        public String getErrorMessage() {
            return I18N.ONLY_NUMBERS_ALLOWED.value();
        }
    };

    /**
     * For a host name this resolves the name. Keystrokes are not checked, so the lookup runs only
     * when the value is validated.
     */
    public static final VerifyListener IP_HOST = new AbstractVerifier() {

        @Override
        public boolean isValid(String text) {
            try {
                InetAddress.getByName(text);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected boolean allowChange(String text) {
            return true;
        }

        @Override
        public String getErrorMessage() {
            return I18N.HOSTNAME_MUST_BE_VALID.value();
        }
    };

    public static final VerifyListener VALID_FILE_NAME = new AbstractVerifier() {
        @Override
        public boolean isValid(String text) {
            // Keystroke and final checks are the same here, so a character that makes the name
            // invalid is blocked as it is typed.
            return TextUtilities.isValidWorkspaceFilename(text);
        }

        @Override
        public String getErrorMessage() {
            return I18N.THIS_NAME_IS_INVALID_FOR_A_FILE.value();
        }
    };

    public static final VerifyListener VALID_FOLDER_NAME = new AbstractVerifier() {
        @Override
        public boolean isValid(String text) {
            return TextUtilities.isValidWorkspaceFoldername(text);
        }

        @Override
        public String getErrorMessage() {
            return I18N.THIS_NAME_IS_INVALID_FOR_A_FOLDER.value();
        }
    };

    /**
     * Holds one verifier per distinct range string. A second call with an equal string returns the
     * same instance.
     */
    private static final HashMap<String, AbstractVerifier> TEXT_CHAR_RANGE = new HashMap<String, AbstractVerifier>();

    public static AbstractVerifier textCharRange(final String range) {
        AbstractVerifier verifier = TEXT_CHAR_RANGE.get(range);
        if (verifier == null) {
            verifier = new AbstractVerifier() {

                @Override
                public boolean isValid(String text) {
                    // Every character of text must occur somewhere in range. With range "abc",
                    // "cab" passes but "abd" fails at 'd'. Empty text passes.
                    for (int i = text.length(); --i >= 0;) {
                        boolean b = true;
                        for (int j = range.length(); --j >= 0;) {
                            if (range.charAt(j) == text.charAt(i)) {
                                b = false;
                                break;
                            }
                        }
                        if (b)
                            return false;
                    }
                    return true;
                }

                @Override
                public String getErrorMessage() {
                    return I18N.ONLY_CHARACERS_IN_RANGE_range_ALLOWED.value(range);
                }
            };
            TEXT_CHAR_RANGE.put(range, verifier);
        }
        return verifier;
    }

    /**
     * Holds one verifier per maximum length, keyed by the int itself.
     */
    static private final SortedIntMap<AbstractVerifier> TEXT_LENGTH = new SortedIntMap<AbstractVerifier>();

    public static AbstractVerifier textLength(final int maxLength) {
        AbstractVerifier result = TEXT_LENGTH.get(maxLength);
        if (result != null)
            return result;
        result = new AbstractVerifier() {

            @Override
            public boolean isValid(String text) {
                // A length equal to maxLength still passes. Because allowChange defaults to this
                // method, a keystroke that would make the text longer is rejected. For example,
                // with maxLength 3, typing a fourth character into "abc" is vetoed.
                if (text.length() <= maxLength)
                    return true;
                return false;
            }

            @Override
            public String getErrorMessage() {
                return I18N.ONLY_TEXTS_SHORTER_THAN_maxLength_CHARACTERS_ALLOWED.value(maxLength);
            }

        };
        TEXT_LENGTH.put(maxLength, result);
        return result;
    }

    private static final HashMap<String, AbstractVerifier> NON_EMPTY = new HashMap<String, AbstractVerifier>();

    /**
     * Verifiers are cached by their message, so two calls with equal messages share one instance.
     */
    public static AbstractVerifier nonEmpty(final String errmsg) {
        AbstractVerifier result = NON_EMPTY.get(errmsg);
        if (result != null)
            return result;
        result = new AbstractVerifier() {

            @Override
            public boolean isValid(String text) {
                return !text.isEmpty();
            }

            @Override
            protected boolean allowChange(String text) {
                return true;
            }

            @Override
            public String getErrorMessage() {
                return errmsg;
            }
        };
        NON_EMPTY.put(errmsg, result);
        return result;
    }

    /**
     * Not cached, because each call carries its own set of values. Matching is exact and
     * case-sensitive, and is not applied per keystroke.
     */
    public static VerifyListener isUnique(final String errmsg, final String[] values) {
        return new AbstractVerifier() {

            @Override
            public boolean isValid(String text) {
                for (String value : values) {
                    if (value.equals(text)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected boolean allowChange(String text) {
                return true;
            }

            @Override
            public String getErrorMessage() {
                return errmsg;
            }
        };
    }

    /**
     * Keys are Number objects compared with equals, so an Integer and a Double of the same value
     * get separate verifiers.
     */
    private static final HashMap<Number, AbstractVerifier> MIN_VALUE = new HashMap<Number, AbstractVerifier>();

    public static AbstractVerifier minValue(final Number min) {
        AbstractVerifier result = MIN_VALUE.get(min);
        if (result != null)
            return result;
        result = new AbstractVerifier() {

            @Override
            public boolean isValid(String text) {
                if (partialNumeric(text, false))
                    return true;
                double k = Double.parseDouble(text);
                if (k >= min.doubleValue())
                    return true;
                return false;
            }

            // While typing, only the sign is checked, not the bound itself. For example, with min
            // 10, typing "1" on the way to "15" is allowed and fails only at validation. A
            // negative min lets a leading "-" through and then applies the full bound: with min
            // -5, the keystroke that makes "-9" is vetoed.
            @Override
            protected boolean allowChange(String text) {
                boolean negativeAllowed = min.doubleValue() < 0;
                if (partialNumeric(text, negativeAllowed))
                    return true;
                if (negativeAllowed)
                    return isValid(text);
                double k = Double.parseDouble(text);
                if (k >= 0)
                    return true;
                return false;
            }

            @Override
            public String getErrorMessage() {
                return I18N.VALUE_MUST_BE_EQUAL_OR_GREATER_THAN_min.value(min);
            }

        };
        MIN_VALUE.put(min, result);
        return result;
    }

    private static final HashMap<Number, AbstractVerifier> MAX_VALUE = new HashMap<Number, AbstractVerifier>();

    public static AbstractVerifier maxValue(final Number max) {
        AbstractVerifier result = MAX_VALUE.get(max);
        if (result != null)
            return result;
        result = new AbstractVerifier() {

            @Override
            public boolean isValid(String text) {
                if (partialNumeric(text, false))
                    return true;
                double k = Double.parseDouble(text);
                if (k <= max.doubleValue())
                    return true;
                return false;
            }

            // A lone "-" is always allowed here. When max is positive, the full bound applies per
            // keystroke, so with max 100, "1000" cannot be typed. When max is zero or less, any
            // value ≤ 0 is accepted while typing: with max -10, "-5" gets through and fails only
            // at validation.
            @Override
            protected boolean allowChange(String text) {
                if (partialNumeric(text, true))
                    return true;
                boolean positiveAllowed = max.doubleValue() > 0;
                if (positiveAllowed)
                    return isValid(text);
                double k = Double.parseDouble(text);
                if (k <= 0)
                    return true;
                return false;
            }

            @Override
            public String getErrorMessage() {
                return I18N.VALUE_MUST_BE_EQUAL_OR_SMALLER_THAN_max.value(max);
            }

        };
        MAX_VALUE.put(max, result);
        return result;
    }

    /**
     * Listeners are added in argument order, which is the order isValidImpl checks them, so the
     * first failing one supplies the message.
     */
    public static Validator newValidator(VerifyListener... verifyListeners) {
        Validator v = new Validator();
        v.set(v);
        for (VerifyListener l : verifyListeners)
            v.addVerifyListener(l);
        return v;
    }

    /**
     * Implements both JFace validator interfaces so one instance can check cell editor values and
     * dialog input. A null result means the value is valid.
     */
    public static class Validator extends Managed<Validator> implements ICellEditorValidator, IInputValidator {

        ListenerList<VerifyListener> listeners = new ListenerList<>();

        public String isValid(Object value) {
            return isValidImpl(value);
        }

        @Override
        public String isValid(String newText) {
            return isValidImpl(newText);
        }

        /**
         * Only AbstractVerifier listeners take part. Plain listeners such as NUMBER_ONLY act on
         * keystrokes only. An exception thrown by isValid, such as a NumberFormatException, is
         * reported with that verifier's error message.
         */
        private String isValidImpl(Object value) {
            String stringValue = toString(value);
            for (VerifyListener l : listeners) {
                if (l instanceof AbstractVerifier) {
                    AbstractVerifier verifier = (AbstractVerifier) l;
                    try {
                        if (!verifier.isValid(stringValue)) {
                            return verifier.getErrorMessage();
                        }
                    } catch (Exception e) {
                        return verifier.getErrorMessage();
                    }
                }
            }
            return null;
        }

        /**
         * Resources and files are checked by their absolute location or path rather than by their
         * toString form.
         */
        private static String toString(Object value) {
            if (value instanceof IResource) {
                return ((IResource) value).getLocation().toString();
            } else if (value instanceof XFile) {
                return ((XFile) value).getAbsolutePath();
            } else
                return value.toString();
        }

        public void removeVerifyListenerImpl(VerifyListener listener) {
            listeners.remove(listener);
        }

        public void addVerifyListenerImpl(VerifyListener listener) {
            listeners.add(listener);
        }
    }

    public static abstract class AbstractVerifier implements VerifyListener {

        @Override
        public final void verifyText(VerifyEvent e) {
            // A change another listener has already vetoed is left alone.
            if (!e.doit)
                return;
            Control source = (Control) e.getSource();
            String text = SWTAccessors.getText(source);
            if (text == null)
                text = "";
            try {
                // Splices the inserted text into the control's current text between e.start and
                // e.end. For example, field "12" with "3" typed at the end (start 2, end 2) gives
                // "123". A selection replaced by "" gives the text without it. Any exception, such
                // as a parse failure, vetoes the edit.
                e.doit = allowChange(text.substring(0, e.start) + e.text + text.substring(e.end));
            } catch (Exception exc) {
                e.doit = false;
            }
        }

        public abstract boolean isValid(String text);

        /**
         * Defaults to the final check. Subclasses override it to accept partial input while
         * typing.
         */
        protected boolean allowChange(String text) {
            return isValid(text);
        }

        public abstract String getErrorMessage();
    }

}
