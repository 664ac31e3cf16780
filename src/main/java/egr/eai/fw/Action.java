/*
 * Holds the displayed state of an action tied to one application: a key, texts, an accelerator, a
 * tool tip, an icon list and the checkable, checked, enabled and visible flags. Each setter checks
 * its argument, compares it with the stored value, and only on a real change stores it and calls
 * notifyChanged. That call reaches the change listeners, while activation and toggling go to the
 * separate action listeners through protected methods that subclasses must call themselves.
 */
package egr.eai.fw;

import egr.eai.util.ListenerSet;
import egr.eai.util.Logger;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.net.URI;
import java.util.List;

public abstract class Action
{
    private final IApplication m_app;
    private String m_key;
    private String m_iconText = "";
    private String m_text = "";
    private String m_accel = "";
    private String m_toolTip = "";
    /**
     * Starts empty, so hasIcon returns false until setIconSet receives a non-empty list.
     */
    private ImmutableList<URI> m_iconSet = Immutable.emptyList();
    private boolean m_checkable;
    private boolean m_checked;
    /**
     * Enabled and visible keep the boolean default false, so a new action is disabled and hidden
     * until they are set.
     */
    private boolean m_enabled;
    private boolean m_visible;
    private final ListenerSet<IActionListener> m_listeners = new ListenerSet<>();
    private final ListenerSet<IActionChangeListener> m_changeListeners = new ListenerSet<>();

    /**
     * Both arguments must be non-null; the text fields already start as empty strings, so the
     * setters' equals checks never see a null stored value.
     */
    public Action(IApplication app, String key)
    {
        if (app == null)
            throw new NullArgumentException("app");

        if (key == null)
            throw new NullArgumentException("key");

        m_app = app;
        m_key = key;
    }

    public void addListener(IActionListener listener)
    {
        m_listeners.add(listener);
    }

    public void removeListener(IActionListener listener)
    {
        m_listeners.remove(listener);
    }

    public void addChangeListener(IActionChangeListener listener)
    {
        m_changeListeners.add(listener);
    }

    public void removeChangeListener(IActionChangeListener listener)
    {
        m_changeListeners.remove(listener);
    }

    public IApplication getApp()
    {
        return m_app;
    }

    public String getKey()
    {
        return m_key;
    }

    public String getIconText()
    {
        return m_iconText;
    }

    public void setIconText(String iconText)
    {
        if (iconText == null)
            throw new NullArgumentException("iconText");

        // Setting the value it already holds does nothing, so calling setIconText("Open") twice
        // fires one actionChanged, not two.
        if (!m_iconText.equals(iconText)) {
            m_iconText = iconText;
            notifyChanged();
        }
    }

    public String getText()
    {
        return m_text;
    }

    public void setText(String text)
    {
        if (text == null)
            throw new NullArgumentException("text");

        if (!m_text.equals(text)) {
            m_text = text;
            notifyChanged();
        }
    }

    public String getAccel()
    {
        return m_accel;
    }

    public void setAccel(String accel)
    {
        if (accel == null)
            throw new NullArgumentException("accel");

        if (!m_accel.equals(accel)) {
            m_accel = accel;
            notifyChanged();
        }
    }

    public String getToolTip()
    {
        return m_toolTip;
    }

    public void setToolTip(String toolTip)
    {
        if (toolTip == null)
            throw new NullArgumentException("toolTip");

        if (!m_toolTip.equals(toolTip)) {
            m_toolTip = toolTip;
            notifyChanged();
        }
    }

    public boolean hasIcon()
    {
        return !m_iconSet.isEmpty();
    }

    public List<URI> getIconName()
    {
        return m_iconSet;
    }

    public void setIconSet(List<URI> iconSet)
    {
        // A null list or a list with any null element, such as [uri, null], is rejected with
        // NullArgumentException naming iconSet.
        if (iconSet == null || iconSet.stream().anyMatch(uri -> (uri == null)))
            throw new NullArgumentException("iconSet");

        // The new list is compared with equals against the stored one and kept through
        // Immutable.copy; notifyChanged fires only when they differ.
        if (!m_iconSet.equals(iconSet)) {
            m_iconSet = Immutable.copy(iconSet);
            notifyChanged();
        }
    }

    public boolean isCheckable()
    {
        return m_checkable;
    }

    public void setCheckable(boolean checkable)
    {
        if (m_checkable != checkable) {
            m_checkable = checkable;
            notifyChanged();
        }
    }

    public boolean isChecked()
    {
        return m_checked;
    }

    /**
     * Only the change listeners hear about this; toggled on the action listeners is sent only
     * through notifyChecked.
     */
    public void setChecked(boolean checked)
    {
        if (m_checked != checked) {
            m_checked = checked;
            notifyChanged();
        }
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        if (m_enabled != enabled) {
            m_enabled = enabled;
            notifyChanged();
        }
    }

    public boolean isVisible()
    {
        return m_visible;
    }

    public void setVisible(boolean visible)
    {
        if (m_visible != visible) {
            m_visible = visible;
            notifyChanged();
        }
    }

    protected void notifyActivated()
    {
        m_listeners.invoke(log(), listener -> listener.activated(this));
    }

    /**
     * This reports the given value only and does not update m_checked; a subclass must call
     * setChecked as well if the stored state should follow.
     */
    protected void notifyChecked(boolean checked)
    {
        m_listeners.invoke(log(), listener -> listener.toggled(this, checked));
    }

    protected void notifyChanged()
    {
        m_changeListeners.invoke(log(), listener -> listener.actionChanged(this));
    }

    /**
     * A logger is fetched through Logger.get for the owning application on every notification and
     * handed to ListenerSet.invoke.
     */
    private ILogger log()
    {
        return Logger.get(this.m_app, LOG_FACILITY.get());
    }
}
