/*
 * Provides an IPluginManager with no plugins: an empty search path, an empty plugin list and null
 * for every name lookup, shared as one instance through getInstance().
 */
package egr.eai.fw.app;

import egr.eai.fw.IPluginManager;
import egr.eai.fw.IPluginProxy;
import egr.generic.Immutable;

import java.nio.file.Path;
import java.util.List;

final class DummyPluginManager implements IPluginManager
{
	private static final IPluginManager s_instance = new DummyPluginManager();

	@Override
	public List<Path> getPluginSearchPath()
	{
		return Immutable.emptyList();
	}

	@Override
	public List<? extends IPluginProxy> getPlugins(boolean init)
	{
		return Immutable.emptyList();
	}

	@Override
	public IPluginProxy getPlugin(String name)
	{
		return null;
	}

	static IPluginManager getInstance()
	{
		return s_instance;
	}
}
