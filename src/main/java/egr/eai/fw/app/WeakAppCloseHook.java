/*
 * Registers itself with an application as a close hook at a given priority and forwards each close
 * call to a target held only through a WeakReference, so the registration alone does not keep the
 * target reachable. Once the target is collected, or after reset has detached the hook from the
 * application, close calls do nothing.
 */
package egr.eai.fw.app;

import egr.eai.fw.IAppCloseHook;
import egr.eai.fw.IApplication;
import egr.generic.NullArgumentException;

import java.lang.ref.WeakReference;

public class WeakAppCloseHook implements IAppCloseHook
{
    private IApplication m_app;
    private WeakReference<IAppCloseHook> m_target;

    public WeakAppCloseHook(IApplication app, int priority, IAppCloseHook target)
    {
        if (app == null)
        {
            throw new NullArgumentException("app");
        }
        if (target == null)
        {
            throw new NullArgumentException("target");
        }

        // Both fields are assigned before registering, so a close call made while the constructor
        // is still running already finds the target.
        m_app = app;
        m_target = new WeakReference<>(target);
        m_app.addAppCloseHook(priority, this);
    }

    @Override
    public void appCloseHook()
    {
        // Null only after reset; a close call that still arrives then returns without forwarding.
        if (m_target == null)
        {
            return;
        }

        // Returns null once the garbage collector has cleared the target, making the call a no-op.
        IAppCloseHook target = m_target.get();
        if (target == null)
        {
            return;
        }

        target.appCloseHook();
    }

    public void reset()
    {
        // A second reset finds m_app null and does nothing, so reset may be called repeatedly.
        if (m_app != null)
        {
            // Cleared before unregistering, so from this point on a close call from the
            // application cannot reach the target.
            m_target = null;
            m_app.removeAppCloseHook(this);
            m_app = null;
        }
    }
}
