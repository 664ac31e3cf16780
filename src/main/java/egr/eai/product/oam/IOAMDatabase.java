/*
 * Declares a per-package database that can be closed and that looks up OFML runtimes, OFML types,
 * ODB parameters and property info. It also updates ODB material layers, keyed by article or
 * property identifiers.
 */
package egr.eai.product.oam;

import egr.eai.ofml.Name;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.product.PropId;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.gdr.GDRValue;

import java.util.List;
import java.util.Map;

/**
 * close() is redeclared without a throws clause, so try-with-resources on this type needs no catch
 * for checked exceptions.
 */
public interface IOAMDatabase extends AutoCloseable
{
	//------------------------------------------------------------------------------
	// Interface
	//------------------------------------------------------------------------------
	@Override
	void							close			( );

	Flags<OFMLRuntime>				getOFMLRuntimes	( String articleId );
	Name							getOFMLType		( String articleId, OFMLRuntime ofmlRuntime );
	Map<String, GDRValue>			getODBParameters( String catalogId, String packageId, String articleId );
	void							updateODBMaterialLayers
													( String articleId, List<Pair<String, ?>> layers,
													  Map<String, GDRValue> parameters );
	String							getPropInfo		( PropId propId, Object app, String propPath );
}
