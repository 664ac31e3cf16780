/*
 * Registered in GDbDatabase's static initializer under type id "ebase", it hands every matching
 * URI to EBaseDatabase.
 */
package egr.generic.db;

import java.net.URI;

final class EBaseFactory extends DbFactory
{
    EBaseFactory()
    {
        super("ebase");
    } // EBaseFactory
    
    
    @Override
    GDbDatabase openDatabase(URI uri) throws GDbException
    {
    	return EBaseDatabase.openEBaseDatabase(uri);
    } // openDatabase
    
} // EBaseFactory
