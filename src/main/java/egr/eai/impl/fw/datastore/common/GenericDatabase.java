/*
 * Writable database created without stored metadata, whose map name prefix is just its name.
 */
package egr.eai.impl.fw.datastore.common;

final class GenericDatabase extends Database
{
    GenericDatabase(DataStore dataStore, String name, SchemaData schemaData)
    {
        super(dataStore, name, schemaData, State.Writable);
    }

    @Override
    public String getMapNamePrefix()
    {
        return getName();
    }
}
