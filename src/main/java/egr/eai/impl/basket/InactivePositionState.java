package egr.eai.impl.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.generic.Immutable;
import egr.generic.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 
 * Mutable variant of {@link BasicInactivePositionState} that
 * can be updated, cleaned up, saved and read from XML.
 *
 */
final class InactivePositionState extends BasicInactivePositionState
{
  // Construction, initialisation

  InactivePositionState ( Basket basket )
  {
    super ( basket );
  }


  /**
   * <p>Clears this object, removing all knowledge
   * of excluded or inactive calculations.
   */
  void  clear ()
  {
    m_universal = false;
    m_uvOptional = false;
    m_entries = null;
  }


  /**
   * <p>
   * Adds, removes, or replaces an entry and lets an interactive
   * caller cancel the change, in which case the previous state is restored.
   * 
   * @return  <code>false</code> if the state did not change.
   * @see  #update(String,boolean,Optional)
   */
  boolean update (
    final String ppName,
    final boolean inactive,
    final Optional<Boolean> optional,
    final boolean interactive ) throws ArgumentException
  {
    // Snapshot taken before the change so it can be compared afterwards and restored if the
    // interactive caller cancels.
    final BasicInactivePositionState oldState =
      new BasicInactivePositionState ( this );

    update ( ppName, inactive, optional );

    // A request that leaves the state as it was is reported as no change and never reaches the
    // interactive caller.
    if ( isSameState ( oldState ) )
      return false;

    if ( interactive )
    {
      if ( Funcs.eActionCanceled ( m_basket.getSession (), this,
        "basket::BasketArticleItem::SetAlternativePosition",
        ppName, oldState, this ) )
      {
        // Cancelling restores the snapshot, so the object ends up exactly as before the call.
        copyFrom ( oldState );
        return false;
      }
    }

    return true;
  }


  /**
   * <p>
   * Adds, removes, or replaces an entry.
   * 
   * @throws  ArgumentException
   *            <p><code>ppName</code> is not empty and not
   *            the name of one of the document's pricing procedures.
   *          <li>An <code>optional</code> value is specified
   *            and <code>inactive</code> is <code>false</code>.
   */
  void  update (
    String ppName,
    final boolean inactive,
    final Optional<Boolean> optional ) throws ArgumentException
  {
    // Validate 'ppName'.

    final Map<String,?> calcMap;
    // An empty name stands for all pricing procedures. The map stays empty then, because no name
    // has to be looked up.
    if ( ppName.isEmpty () )
      calcMap = Immutable.emptyMap ();
    else
    {
      calcMap = m_basket.getDocumentCalculationMap ();
      // The validated result replaces 'ppName', so the lookup and every later step use that value.
      ppName = IDCheck.validateUnicodeIdentifier ( "ppName", ppName );

      if ( !calcMap.containsKey ( ppName ) )
        throw new ArgumentException ( "ppName",
          "no pricing procedure with this name" );
    }

    // All checks run before any field is touched, so an exception leaves the state unchanged.
    if ( !inactive && optional.isPresent () )
      throw new ArgumentException ( "optional",
        "must not be specified if 'inactive' is false" );

    if ( inactive )
      augment ( ppName, optional, calcMap );
    else if ( ppName.isEmpty () )
      clear ();
    else if ( m_universal )
      replaceUniversal ( calcMap, ppName, null );
    else
      remove ( ppName );
  }


  /* Removes entries for pricing procedures that no longer
   * exist in the document.
   */
  void  cleanup ()
  {
    // 'm_entries' is null when there are no entries. Otherwise it holds at least one entry and
    // ends with at least one null slot, which stops this loop.
    if ( m_entries == null )
      return;

    final Map<String,?> calcMap = m_basket.getDocumentCalculationMap ();
    int i = 0;
    while ( true )
    {
      final Entry entry = m_entries [ i ];
      if ( entry == null )
        return;

      if ( calcMap.containsKey ( entry.ppName () ) )
      {
        ++ i;
        continue;
      }

      // After removal the next entry has moved to position 'i'.
      if ( removeAt ( i ) )
        return;
    }
  }


  void  removePricingProcedure (
    final String ppName )
  {
    remove ( ppName );
  }


  // Copying

  void  copyFrom ( final BasicInactivePositionState other )
  {
    m_universal = other.m_universal;
    m_uvOptional = other.m_uvOptional;
    // add and removeAt change 'm_entries' in place, so this object must not end up sharing the
    // array with 'other'.
    m_entries = other.cloneEntries ();
  }


  // Persistence

  void  save ( final BasketSaveContext ctx ) throws IOException
  {
    if ( m_universal || m_entries != null )
    {
      // The <exclOffers> element is only written when
      // the position is always inactive.

      if ( isAlwaysInactive () )
      {
        ctx.startElement ( "exclOffers", ElementFormat.MultiLine );
        ctx.startElement ( "exclOffer", ElementFormat.SingleLine );
        // readExclOffer reads the nil UUID back as "all".
        ctx.attribute ( "id", Util.NIL_UUID.toString () );
        ctx.endElement ();
        ctx.endElement ();
      }

      ctx.startElement ( "exclCalculations", ElementFormat.MultiLine );
      
      if ( m_universal )
      {
        ctx.attribute ( "all", true );

        if ( m_uvOptional )
          ctx.attribute ( "optional", true );
      }
      else for ( int pos = 0; ; ++ pos )
      {
        final Entry entry = m_entries [ pos ];
        if ( entry == null )
          break;

        ctx.startElement ( "exclCalculation", ElementFormat.SingleLine );
        ctx.attribute ( "ppName", entry.ppName () );
        // "optional" is written only when true. The readers default it to false.
        if ( entry.optional () )
          ctx.attribute ( "optional", true );
        ctx.endElement ();
      }
      
      ctx.endElement ();
    }
  }


  // XML import

  void  readExclOffers (
    final BasketXMLReader reader )
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader rdr = reader.getStreamReader ();
    for ( String name; ( name = XML.readNextStartElementTag ( rdr ) ) != null; )
      switch ( name )
      {
      default:
        XML.skipElement ( rdr );
        break;

      case "exclOffer":
        readExclOffer ( reader );
        break;
      }
  }


  void  readExclCalculations (
    final BasketXMLReader reader )
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader rdr = reader.getStreamReader ();
    // "all" is read before the child elements. Any "exclCalculation" read after it switches back
    // to per-procedure entries, so the element read last decides.
    if ( XML.getBooleanAttribute ( rdr, "all", false ) )
    {
      boolean optional = XML.getBooleanAttribute ( rdr, "optional", false );
      addExcludedCalculation ( reader, "", optional );
    }

    for ( String name; ( name = XML.readNextStartElementTag ( rdr ) ) != null; )
      switch ( name )
      {
      default:
        XML.skipElement ( rdr );
        break;

      case "exclCalculation":
        readExclCalculation ( reader );
        break;
      }
  }


  // An "exclOffer" element with the nil UUID is equivalent to "all".

  private void  readExclOffer (
    final BasketXMLReader reader )
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader rdr = reader.getStreamReader ();
    final UUID articleVItemId = XML.getAttribute ( rdr, "id", XML.uuidParser () );

    if ( articleVItemId.equals ( Util.NIL_UUID ) )
      addExcludedCalculation ( reader, "", false );

    XML.skipElement ( rdr );
  }


  private void  readExclCalculation (
    final BasketXMLReader reader )
    throws XMLStreamException, XMLSchemaException
  {
    final XMLStreamReader rdr = reader.getStreamReader ();
    final String ppName =
      XML.getAttribute ( rdr, "ppName", XML.unicodeIdentifierParser () );

    boolean optional = XML.getBooleanAttribute ( rdr, "optional", false );

    // The OBX reader ignores calculations unknown to the document.

    if ( !reader.isOBXReader () || reader.getBasket ()
      . getDocumentCalculationMap ().containsKey ( ppName ) )
      addExcludedCalculation ( reader, ppName, optional );

    XML.skipElement ( rdr );
  }


  private void  addExcludedCalculation (
    final BasketXMLReader reader,
    final String ppName,
    final boolean optional )
  {
    // An empty name sets the universal entry and drops all per-procedure entries. A non-empty name
    // ends universal mode.
    if ( ppName.isEmpty () )
    {
      m_universal = true;
      m_uvOptional = optional;
      m_entries = null;
    }
    else
    {
      m_universal = false;
      m_uvOptional = false;
      add ( ppName, optional );
    }
  }


  // Helpers

  private void  augment (
    final String ppName,
    final Optional<Boolean> optional,
    final Map<String,?> calcMap )
  {
    if ( ppName.isEmpty () )
    {
      if ( m_universal )
      {
        // The universal entry keeps its flag unless a new one is given.
        if ( optional.isPresent () )
          m_uvOptional = optional.get ();
      }
      else
      {
        // Without an explicit flag, the result of getUnanimousOptional is used if present, else
        // false.
        final Optional<Boolean> unanimous = optional.isPresent () ? optional
          : getUnanimousOptional ();

        m_universal = true;
        m_uvOptional = unanimous.orElse ( false );
        m_entries = null;
      }
    }
    else if ( m_universal )
    {
      // If the requested flag differs from the universal one, the universal entry must be split.
      // With a single procedure in the document, changing the universal flag gives the same
      // result.
      final boolean unanimous = optional.orElse ( m_uvOptional );
      if ( unanimous != m_uvOptional )
      {
        if ( calcMap.size () == 1 )
          m_uvOptional = unanimous;
        else
          replaceUniversal ( calcMap, ppName, unanimous );
      }
    }
    else
    {
      final int pos = find ( ppName );
      if ( pos < 0 )
        add ( ppName, optional.orElse ( false ) );
      else if ( optional.isPresent () )
        m_entries [ pos ] = new Entry ( ppName, optional.get () );
    }
  }


  // Assumes that 'm_universal' is 'true'.
  // Replaces the universal entry by one entry per pricing procedure,
  // giving 'ppName' the value 'optional' or dropping it if that is null.
  private void  replaceUniversal (
    final Map<String,?> calcMap,
    final String ppName,
    final Boolean optional )
  {
    // Copied first because the fields are reset before the entries are built.
    final boolean uvOptional = m_uvOptional;
    m_universal = false;
    m_uvOptional = false;

    for ( final String currPpName : calcMap.keySet () )
      if ( !currPpName.equals ( ppName ) )
        add ( currPpName, uvOptional );
      else if ( optional != null )
        add ( currPpName, optional );
  }


  // Keeps at least one free (null) slot at the end of 'm_entries'.
  private void  add (
    final String ppName,
    final boolean optional )
  {
    // The name must not be present yet. Otherwise binarySearch finds it and '~' yields a negative
    // position.
    assert find ( ppName ) < 0;
    final Entry entry = new Entry ( ppName, optional );

    Entry []  entries = m_entries;
    if ( entries == null )
    {
      // A new array has room for two more entries before it grows.
      m_entries = new Entry [] { entry, null, null };
      return;
    }

    // Counting starts at 1 because a non-null array always holds an entry at index 0.
    int n = 1;
    while ( entries [ n ] != null )
      ++ n;

    // Insert 'entry' into 'entries' [ 0 .. n ) in sorted order.
    {
      // binarySearch returns -(insertion point) - 1 for a missing key, so '~' gives the insertion
      // point.
      final int pos = ~ Arrays.binarySearch ( entries, 0, n, entry );
      // Moves [pos .. n) up by one into the free slot at n.
      System.arraycopy ( entries, pos, entries, pos + 1, n - pos );
      entries [ pos ] = entry;
    }

    ++ n;
    // When the last free slot is used, the array grows to 2n+1. Example: length 3 holding {a, b}
    // plus c gives n = 3, so the new length is 7.
    if ( n == entries.length )
      m_entries = Arrays.copyOf ( entries, n << 1 | 1 );
  }


  // POST: Call has no effect if 'm_entries' does not
  // contain an entry for the specified pricing procedure.
  private void  remove (
    final String ppName )
  {
    final int pos = find ( ppName );
    if ( pos >= 0 )
      removeAt ( pos );
  }


  // POST: Returns true if all entries are now removed.
  private boolean  removeAt ( final int pos )
  {
    final Entry [] entries = m_entries;

    // Removing the only entry sets the array to null, so a non-null array never holds zero
    // entries.
    if ( pos == 0 && entries [ 1 ] == null )
    {
      m_entries = null;
      return true;
    }

    // Shift the following entries, including the terminating null, down by one.
    int i = pos;
    Entry entry;
    do
    {
      ++ i;
      entry = entries [ i ];
      entries [ i - 1 ] = entry;
    }
    while ( entry != null );

    return false;
  }

}
