package egr.eai.ofml;

import egr.eai.util.FactoryBase;
import egr.eai.util.FactoryLoader;

/**
 * Factory for creating OFML parsers.
 *
 */
public abstract class OFMLParserFactory extends FactoryBase
{
	/**
	 * Locates the concrete factory; newInstance hands every call to it.
	 */
	private static final FactoryLoader<OFMLParserFactory> s_loader = new FactoryLoader<>(OFMLParserFactory.class);
	
	protected OFMLParserFactory() {
	}

	/**
	 * Implemented by the concrete factory; called once per newInstance call.
	 */
	protected abstract IOFMLParser _newInstance();
	
	/**
	 * Creates a new OFML parser using the loaded factory.
	 * @return									OFML parser instance.
	 */
	public static IOFMLParser newInstance() {
		return s_loader.getFactory()._newInstance();
	}
}
