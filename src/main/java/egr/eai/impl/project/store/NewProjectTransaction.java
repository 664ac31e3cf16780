/*
 * Checks the rules for creating a new project in a given project group, and collects the data the
 * new project needs. Inside a Transaction body it resolves the group, chooses a price list and
 * checks the user's Create permission on the group and then the price list. If the group has a
 * number scheme, it also draws the next project number. The results are stored in fields and read
 * through the getters once `run` returns. Checked exceptions leave the body wrapped in
 * WrappedException and are rethrown unwrapped by `run`.
 */
package egr.eai.impl.project.store;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ISession;
import egr.eai.impl.project.db.NumberSchemeData;
import egr.eai.impl.project.db.PriceListData;
import egr.eai.impl.project.db.ProjectGroupData;
import egr.eai.impl.project.db.ProjectSchema;
import egr.eai.project.store.Permission;
import egr.eai.project.store.PermissionDeniedException;
import egr.eai.project.store.ProjectDatabaseException;
import egr.eai.project.store.UnknownProjectGroupException;

final class NewProjectTransaction extends Transaction
{
    private final String m_pgrpId;
    private final String m_plstId;

    private ProjectGroupData m_projGroup;
    private PriceListData m_priceList;
    /**
     * Stays empty when the group has no number scheme.
     */
    private String m_projectNumber = "";

    private NewProjectTransaction( ISession session, short dataDomainId, String pgrpId,
            String plstId )
    {
        super( session, dataDomainId );
        m_pgrpId = pgrpId;
        m_plstId = plstId;
    }

    static NewProjectTransaction run( ProjectStore store, ISession session, String pgrpId,
            String plstId ) throws ArgumentException, ProjectDatabaseException,
                    UnknownProjectGroupException, PermissionDeniedException
    {
        final var ddomId = store.getDataDomainId( session.getDataDomain(), false );
        try
        {
            return Transaction.run( store,
                    () -> new NewProjectTransaction( session, ddomId, pgrpId, plstId ),
                    NewProjectTransaction::newProject );
        }
        catch( WrappedException ex )
        {
            throw ex.unwrap();
        }
    }

    ProjectGroupData getProjectGroupData()
    {
        return m_projGroup;
    }

    String getPriceListId()
    {
        // Empty when no price list was chosen, which happens only when plstId was empty and the
        // group has no price lists.
        return m_priceList != null ? m_priceList.plst_id : "";
    }

    String getStartup()
    {
        return m_priceList != null ? m_priceList.startup : "";
    }

    String getProjectNumber()
    {
        return m_projectNumber;
    }

    @Override
    protected boolean isReadOnly()
    {
        // Never read-only, unlike the lock transaction's NoLock mode.
        return false;
    }

    private void newProject( ProjectSchema schema )
            throws ProjectDatabaseException, WrappedException
    {
        try
        {
            final var projGroup = schema.lookupProjectGroup( ddomId, m_pgrpId );
            if( projGroup == null )
                throw new UnknownProjectGroupException( m_pgrpId );

            PriceListData priceList;
            // An empty id is allowed only if the choice is not ambiguous. Zero lists give no price
            // list, exactly one list is used, and two or more raise ArgumentException.
            if( m_plstId.isEmpty() )
            {
                switch( projGroup.price_lists.size() )
                {
                case 0:
                    priceList = null;
                    break;
                case 1:
                    priceList = projGroup.price_lists.get( 0 );
                    break;
                default:
                    throw new ArgumentException( "plstId",
                            "must not be empty for project group with multiple price lists" );
                }
            }
            else
            {
                priceList = null;
                // A linear search by id; the first match wins, and no match is an
                // ArgumentException.
                for( var plstData : projGroup.price_lists )
                {
                    if( plstData.plst_id.equals( m_plstId ) )
                    {
                        priceList = plstData;
                        break;
                    }
                }
                if( priceList == null )
                    throw new ArgumentException( "plstId", "unknown price list" );
            }

            final var userPerms = UserPermissions.get( session, schema, ddomId );
            // The group's Create permission is checked before the price list. priceList is null
            // here when the group has none.
            userPerms.check( projGroup, Permission.Create.flags() );
            userPerms.check( priceList );

            final NumberSchemeData pnSubScheme = projGroup.number_scheme;
            // A project number is drawn only for groups that have a number scheme; otherwise it
            // stays empty.
            final var projectNumber = ( pnSubScheme != null )
                    ? schema.getNextProjectNumber( pnSubScheme ) : "";

            // Results are stored only after every lookup and check has passed.
            m_projGroup = projGroup;
            m_priceList = priceList;
            m_projectNumber = projectNumber;
        }
        catch( ArgumentException ex )
        {
            throw WrappedException.get( ex );
        }
        catch( UnknownProjectGroupException ex )
        {
            throw WrappedException.get( ex );
        }
        catch( PermissionDeniedException ex )
        {
            throw WrappedException.get( ex );
        }
    }

    /* Common, abstract base class for the checked exceptions thrown in the transaction body, so
     * that they can be rethrown unwrapped from within the body of 'NewProjectTransaction.run()'.
     */
    private static abstract class WrappedException extends Exception
    {
        /**
         * Always throws the captured exception. The return type lets `run` write `throw
         * ex.unwrap()`.
         */
        abstract RuntimeException unwrap() throws ArgumentException, UnknownProjectGroupException,
                PermissionDeniedException;

        static WrappedException get( ArgumentException ex )
        {
            return new WrappedException()
            {
                RuntimeException unwrap() throws ArgumentException { throw ex; }
            };
        }

        static WrappedException get( UnknownProjectGroupException ex )
        {
            return new WrappedException()
            {
                RuntimeException unwrap() throws UnknownProjectGroupException { throw ex; }
            };
        }

        static WrappedException get( PermissionDeniedException ex )
        {
            return new WrappedException()
            {
                RuntimeException unwrap() throws PermissionDeniedException { throw ex; }
            };
        }
    }
}
