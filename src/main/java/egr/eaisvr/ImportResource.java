/*
 * Lets try-with-resources run a CacheImporter's cleanup once the import block exits.
 */
package egr.eaisvr;

record ImportResource(CacheImporter importer) implements AutoCloseable
{
	// IMPLEMENTATION: AutoCloseable

	@Override
	public
	void close()
	{
		importer.cleanup();
	}
}
