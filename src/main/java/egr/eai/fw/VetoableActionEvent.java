/*
 * Event naming an action plus an optional key, old and new value, with a cancel flag and reason
 * that receivers may set. The three values are transient and serialized by hand: writeObject
 * appends them after the default fields, replacing any non-Serializable value with null, and
 * readObject reads them back in that same order and assigns the final fields through cached
 * reflective handles.
 */
package egr.eai.fw;

import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Event with the possibility to cancel the associated action.
 */
public class VetoableActionEvent extends Event
{
    /**
     * action must be non-null and non-empty; the other three values may be null.
     */
    public VetoableActionEvent(String action, Object valueKey, Object oldValue, Object newValue) {
        if (action == null) {
            throw new NullArgumentException("action");
        }
        if (action.isEmpty()) {
            throw new IllegalArgumentException("action: empty string");
        }
        m_action = action;
        m_valueKey = valueKey;
        m_oldValue = oldValue;
        m_newValue = newValue;
    }

    /**
     * Action being vetoed.
     */
    public String getAction() {
        return m_action;
    }

    public Object getValueKey() {
        return m_valueKey;
    }

    public Object getOldValue() {
        return m_oldValue;
    }

    public Object getNewValue() {
        return m_newValue;
    }

    /**
     * Sets whether the current action is canceled.
     */
    public void setCanceled(boolean value) {
        m_canceled = value;
    }

    public boolean isCanceled() {
        return m_canceled;
    }

    public void setCancelReason(String value) {
        m_cancelReason = Strings.gEnsureNonNull(value);
    }

    public String getCancelReason() {
        return m_cancelReason;
    }

    /**
     * The order here must match readObject: key, old value, new value.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        writeSerializableObjectOrNull(oos, m_valueKey);
        writeSerializableObjectOrNull(oos, m_oldValue);
        writeSerializableObjectOrNull(oos, m_newValue);
    }

    /**
     * A value that is not Serializable is written as null, so it arrives as null instead of
     * failing the whole event.
     */
    private static void writeSerializableObjectOrNull(ObjectOutputStream oos, Object value) throws IOException {
        if (value != null && !(value instanceof Serializable)) {
            value = null;
        }
        oos.writeObject(value);
    }

    /**
     * defaultReadObject leaves the transient final fields null, so they can only be filled in
     * through reflection.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        VetoableActionEvent.Fields.setValueKey(this, ois.readObject());
        VetoableActionEvent.Fields.setOldValue(this, ois.readObject());
        VetoableActionEvent.Fields.setNewValue(this, ois.readObject());
    }

    /**
     * Keeping the handles in a nested class means they are created only when deserialization first
     * uses them.
     */
    private static final class Fields
    {
        static void setValueKey(VetoableActionEvent evt, Object value) {
            set(s_valueKeyField, evt, value);
        }

        static void setOldValue(VetoableActionEvent evt, Object value) {
            set(s_oldValueField, evt, value);
        }

        static void setNewValue(VetoableActionEvent evt, Object value) {
            set(s_newValueField, evt, value);
        }

        /**
         * Null values are skipped because the field is already null after defaultReadObject.
         */
        private static void set(Field f, VetoableActionEvent evt, Object value) {
            try {
                if (value != null) {
                    f.set(evt, value);
                }
            }
            catch (IllegalAccessException ex) {
                throw new AssertionError(ex);
            }
        }

        /**
         * Resolves and opens a declared field once; a renamed field turns into an AssertionError
         * here, so the names below must match the declarations.
         */
        private static Field init(String name) {
            try {
                Field f = VetoableActionEvent.class.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException ex) {
                throw new AssertionError(ex);
            }
        }

        private Fields() {
        }

        private static final Field s_valueKeyField = init("m_valueKey");
        private static final Field s_oldValueField = init("m_oldValue");
        private static final Field s_newValueField = init("m_newValue");
    }

    private static final long serialVersionUID = 9149723769608295920L;

    private final String m_action;
    private final transient Object m_valueKey;
    private final transient Object m_oldValue;
    private final transient Object m_newValue;
    private boolean m_canceled;
    private String m_cancelReason = "";
}

// end of file
