/*
 * Class loader for one catalog's jars whose Java parent is the base library's Java class loader,
 * so catalog classes resolve base-library classes through it; getParentLoader returns that Java
 * parent cast to IOFMLClassLoader.
 */
package egr.eai.impl.jrt;

import egr.eai.jrt.IOFMLClassLoader;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public class CatalogClassLoader extends OFMLClassLoader {

	//====================================================================================================================
	//	constructor
	//====================================================================================================================

	CatalogClassLoader(List<Path> depJarUrls, IOFMLClassLoader baseLibLoader, UUID id) {
		super(depJarUrls, baseLibLoader.getJavaClassLoader(), id);
	}
	
	public IOFMLClassLoader getParentLoader() {
		return (IOFMLClassLoader)this.getParent();
	}
}
