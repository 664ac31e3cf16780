/*
 * Implements ISaveConfig with auto save permanently off. Listener registration is ignored, each
 * setter throws UnsupportedOperationException, and the getters report auto save and its prompt as
 * disabled.
 */
package egr.eai.impl.project;

import egr.eai.project.ISaveConfig;
import egr.eai.project.ISaveConfigChangeListener;

/**
 * Save configuration that keeps auto save disabled and cannot be changed.
 */

//--------------------------------------------------------------------------

final class DummySaveConfig implements ISaveConfig
{

//--------------------------------------------------------------------------

public void addChangeListener(final ISaveConfigChangeListener listener)
{
}

public void removeChangeListener(final ISaveConfigChangeListener listener)
{
}

public void setAutoSaveEnabled(boolean enabled)
{
    throw new UnsupportedOperationException();
}

@Override
public boolean isAutoSaveEnabled()
{
    return false;
}

public void setAutoSaveInterval(int intervalInMinutes)
{
    throw new UnsupportedOperationException();
}

@Override
public int getAutoSaveInterval()
{
    // No interval applies while auto save is off, so the largest int value is reported.
    return Integer.MAX_VALUE;
}

public void setAutoSavePromptEnabled(boolean enabled)
{
    throw new UnsupportedOperationException();
}

@Override
public boolean isAutoSavePromptEnabled()
{
    return false;
}

//--------------------------------------------------------------------------

}
