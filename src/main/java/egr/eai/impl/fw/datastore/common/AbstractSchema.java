/*
 * Declares the schema contract for this package: subclasses supply the full table list and a
 * by-name lookup that returns an AbstractTable or throws UnknownTableException.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.Schema;
import egr.eai.fw.datastore.UnknownTableException;

import java.util.List;

/**
 * _An abstract <i>schema</i> in the {@code eai-fw} relational database.
 */
abstract class AbstractSchema
    extends Schema
{
    protected AbstractSchema(String name)
    {
        super(name);
    }

    public abstract List<? extends AbstractTable<?>> getTables();

    @Override
    public abstract AbstractTable<?> getTable(String name) throws UnknownTableException;
}
