package egr.eai.basket;

import egr.generic.Flags;
import egr.generic.NullArgumentException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the IDs of added, removed, moved and updated basket items.
 *
 * <p>Changes are relative to the state after the last {@link #clear() clear operation}: an item that was
 * newly added since then is only listed as added, even if it was moved or updated afterwards.</p>
 *
 * @see     IBasketChangeListener
 * @see     IBasket#addChangeListener(IBasketChangeListener)
 * @see     IBasket#removeChangeListener(IBasketChangeListener)
 */
public class DefaultBasketChangeListener implements AutoCloseable, IBasketChangeListener
{
    /** Associated basket. */
    private final IBasket           m_basket;
    /** Set of added items. */
    private final HashSet<BItemId>  m_added;
    /** Set of removed items. */
    private final HashSet<BItemId>  m_removed;
    /** Set of moved items. */
    private final HashSet<BItemId>  m_moved;
    /** Set of updated items. */
    private final HashSet<BItemId>  m_updated;
    /** If {@code true}, then {@link #close() close} will remove this instance as a basket listener. */
    private boolean                 m_registered;



    /**
     * Instantiates a new {@link DefaultBasketChangeListener} for the specified {@link IBasket basket}.
     *
     * @param   basket
     *          The associated basket.
     */
    protected DefaultBasketChangeListener(final IBasket basket)
    {
        m_basket  = basket;
        m_added   = new HashSet<>();
        m_removed = new HashSet<>();
        m_moved   = new HashSet<>();
        m_updated = new HashSet<>();
    }

    /**
     * Returns a new, registered instance of the {@link DefaultBasketChangeListener} class for the specified basket.
     *
     * @param   basket
     *          The basket for which to create and return a new listener.
     *
     * @return  A new instance of the {@link DefaultBasketChangeListener} class, never {@code null}.
     */
    public static DefaultBasketChangeListener newInstance(final IBasket basket)
    {
        final DefaultBasketChangeListener listener = new DefaultBasketChangeListener(basket);

        // Registered before it is returned, so no event after creation is missed. close() undoes
        // this.
        listener.register();

        return listener;
    }

    @Override
    public void close()
    {
        // An instance that was never registered, for example one built by a subclass, closes
        // without touching the basket.
        if (m_registered)
        {
            m_basket.removeChangeListener(this);
        }
    }

    @Override
    public void addItem(final BItemId itemId)
    {
        if (itemId == null)
        {
            throw new NullArgumentException("itemId");
        }
        if (itemId.isNull())
        {
            throw new IllegalArgumentException("itemId: is NULL");
        }

        // Removed and then added again since the last clear: recorded as updated, not as added.
        if (m_removed.remove(itemId))
        {
            // Remove from the removed item list, i.e. the item is both 'removed' and (newly) 'added' //

            m_updated.add(itemId);
        }
        else
        {
            // itemId must not be added to one of the lists yet - otherwise something went wrong //

            if (m_added.contains(itemId))
            {
                throw new IllegalStateException("added item already added: " + itemId);
            }
            if (m_moved.contains(itemId))
            {
                throw new IllegalStateException("added item already moved: " + itemId);
            }
            if (m_updated.contains(itemId))
            {
                throw new IllegalStateException("added item already updated: " + itemId);
            }

            m_added.add(itemId);
        }
    }

    @Override
    public void removeItem(final BItemId itemId)
    {
        if (itemId == null)
        {
            throw new NullArgumentException("itemId");
        }
        if (itemId.isNull())
        {
            throw new IllegalArgumentException("itemId: is NULL");
        }

        // An item added and removed since the last clear cancels out and ends up in no set.
        // Otherwise earlier moves or updates are dropped in favour of removed.
        if (!m_added.remove(itemId)) // remove if 'added'
        {
            m_moved.remove(itemId);  // remove if 'moved'
            m_updated.remove(itemId);// remove if 'updated'

            m_removed.add(itemId);
        }
    }

    @Override
    public void moveItem(final BItemId itemId)
    {
        if (itemId == null)
        {
            throw new NullArgumentException("itemId");
        }
        if (itemId.isNull())
        {
            throw new IllegalArgumentException("itemId: is NULL");
        }

        // Moves of items added since the last clear are absorbed by added.
        if (!m_added.contains(itemId))
        {
            // itemId must not be added to 'removed' yet - otherwise something went wrong //

            if (m_removed.contains(itemId))
            {
                throw new IllegalStateException("moved item already removed: " + itemId);
            }

            m_moved.add(itemId);
        }
    }

    @Override
    public void updateItem(final BItemId itemId, final Flags<UpdateFlag> flags)
    {
        if (itemId == null)
        {
            throw new NullArgumentException("itemId");
        }
        if (itemId.isNull())
        {
            throw new IllegalArgumentException("itemId: is NULL");
        }

        // Updates of items added since the last clear are absorbed by added.
        if (!m_added.contains(itemId))
        {
            // itemId must not be added to 'removed' yet - otherwise something went wrong //

            if (m_removed.contains(itemId))
            {
                throw new IllegalStateException("updated item already removed: " + itemId);
            }

            m_updated.add(itemId);
        }
    }

    /**
     * Conversions are not tracked; the sets keep holding the old ID.
     */
    @Override
    public void convertItem(final BItemId oldId, final BItemId newId)
    {
        // NOP //
    }

    /**
     * Clears the added/removed/moved/updated BItemId sets.
     */
    public final void clear()
    {
        // Afterwards every change is counted relative to the basket state at this call.
        m_added.clear();
        m_removed.clear();
        m_moved.clear();
        m_updated.clear();
    }



    public final Set<BItemId> getAddedItems()
    {
        // Live read-only view. It reflects later events and empties on clear(); copy it to keep a
        // snapshot.
        return Collections.unmodifiableSet(m_added);
    }



    public final Set<BItemId> getRemovedItems()
    {
        return Collections.unmodifiableSet(m_removed);
    }



    public final Set<BItemId> getMovedItems()
    {
        return Collections.unmodifiableSet(m_moved);
    }



    public final Set<BItemId> getUpdatedItems()
    {
        return Collections.unmodifiableSet(m_updated);
    }



    /**
     * Registers this instance as a basket change listener at the associated basket.
     *
     * @see     #close()
     */
    protected final void register()
    {
        m_basket.addChangeListener(this);

        m_registered = true;
    }
}
