/*
 * Exception carrying a short reason, optionally with format arguments, why a plug-in is unusable.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.exceptions.EAIException;

class PluginNotAvailableException
extends EAIException
{
	PluginNotAvailableException(String msgCore)
	{
		super(msgCore);
	}

	PluginNotAvailableException(String msgCore, Object...args)
	{
		super(msgCore, args);
	}
}
