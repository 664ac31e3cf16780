/*
 * Flags for opening a database, turned into a DatabaseConfig by getConfig.
 */
package egr.eai.impl.fw.datastore.bdb;

import com.sleepycat.je.DatabaseConfig;

enum DBOption {
	AllowCreate,
	ExclusiveCreate,
	ReadOnly,
	DeferredWrite,
	Transactional,
	Temporary,
	KeyPrefixing,
	;
	
	static DatabaseConfig getConfig(DBOption[] options) {
		// With no options the shared DatabaseConfig.DEFAULT is returned rather than a new object,
		// so callers must not modify the result.
		if ( (options == null) || (options.length == 0) )
			return DatabaseConfig.DEFAULT;
		
		DatabaseConfig config = new DatabaseConfig();
		// Each option only sets its flag to true, so repeated options change nothing and flags not
		// listed keep DatabaseConfig's defaults.
		for ( DBOption opt: options ) {
			switch ( opt ) {
				case AllowCreate:
					config.setAllowCreate(true);
					break;
				case ExclusiveCreate:
					config.setExclusiveCreate(true);
					break;
				case ReadOnly:
					config.setReadOnly(true);
					break;
				case DeferredWrite:
					config.setDeferredWrite(true);
					break;
				case Transactional:
					config.setTransactional(true);
					break;
				case Temporary:
					config.setTemporary(true);
					break;
				case KeyPrefixing:
					config.setKeyPrefixing(true);
					break;
			}
		}
		
		return config;
	}
}
