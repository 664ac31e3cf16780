package egr.eai.ofml.oap;

/**
 * Specifies the target state which must be fulfilled by objects to be applicable to an action.
 */
public enum StateRestriction
{
    None(false, false),
    Visible(true, false),
    /**
     * Editable implies visible. No constant requires editability without visibility.
     */
    VisibleEditable(true, true);
    
    private StateRestriction(boolean visibleOnly, boolean editableOnly)
    {
        m_visibleOnly = visibleOnly;
        m_editableOnly = editableOnly;
    }
    
    public boolean getVisibleOnly()
    {
        return m_visibleOnly;
    }
    
    public boolean getEditableOnly()
    {
        return m_editableOnly;
    }
    
    final private boolean m_visibleOnly;
    final private boolean m_editableOnly;
}
