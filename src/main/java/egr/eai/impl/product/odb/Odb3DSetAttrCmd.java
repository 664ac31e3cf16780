package egr.eai.impl.product.odb;

import egr.eai.gf.sg.IPrimitive;
import egr.eai.gf.sg.ITop;
import egr.eai.gf.sg.Odb3DCommand;
import egr.eai.gf.sg.SelectionMode;
import egr.eai.impl.product.odb.Odb3DEntry.EntryType;
import egr.eai.product.odb.ODBException;
import egr.eai.types.Axis;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.rpn.RpnValue;

/**
 * Command to set ODB attributes
 */
class Odb3DSetAttrCmd extends Odb3DCmd
{
  /**
   * Source of the attribute values and their "set" flags; its entry type decides which attributes
   * are permitted.
   */
  private final Odb3DEntry m_odbEntry;


  /**
   * Constructs command
   * @param objectName Object name.
   * @param entry Database entry.
   */
  Odb3DSetAttrCmd(String objectName,  Odb3DEntry entry)
  {
    super(objectName);
    assert(entry != null);
    m_odbEntry = entry;
  }// Odb3DSetAttrCmd



  /**
   * Returns the command code.
   * @return The command code.
   */
  @Override
  Odb3DCommand getCommand()
  {
    return Odb3DCommand.SetAttributes;
  }// getCommand


  /**
   * Executes the command.
   * @param processor Database processor.
   * @throws ODBException Inconsistency was detected in the ODB file.
   */
  @Override
  void execute(Odb3DProcessor processor) throws ODBException
  {
    IPrimitive primitive = getPrimitive(processor);

    // A missing primitive turns the whole command into a no-op, so none of the flagged attributes
    // is applied.
    if(primitive == null)
    {
      // NOTE: No error is reported if the primitive does not exist.
      return;
    }

    // Attributes are applied one after another in this order. An exception from a later step
    // leaves the earlier ones already set on the primitive.
    if(m_odbEntry.isSelectableSet())
    {
      setSelectable(processor, primitive, m_odbEntry.getSelectable());
    }

    if(m_odbEntry.isEnableCDSet())
    {
      setEnableCD(processor, primitive, m_odbEntry.getEnableCD());
    }

    if(m_odbEntry.isCutableSet())
    {
      setCutable(processor, primitive, m_odbEntry.getCutable());
    }

    if(m_odbEntry.isTrAxisSet())
    {
      setTrAxis(processor, primitive, m_odbEntry.getTrAxis());
    }

    if(m_odbEntry.isRtAxisSet())
    {
      setRtAxis(processor, primitive, m_odbEntry.getRtAxis());
    }

    // Properties are handled last, one call per pair, so the first rejected property aborts the
    // rest of the list.
    for(Pair<String, RpnValue> prop : m_odbEntry.getProperties())
    {
      addProperty(processor, primitive, prop.getFirst(), prop.getSecond());
    }
  }// execute



  ///////////////////////////////////////////////////////////////////////////////////////////////////////
  //

  private void setSelectable(Odb3DProcessor processor, IPrimitive primitive, boolean selectable)
  {
    // Only builtin entries change the selection mode. A builtin that is not selectable passes
    // selection to its father.
    EntryType entryType = m_odbEntry.getEntryType();

    if((entryType == EntryType.Class) || (entryType == EntryType.Odb))
    {
      // NOTE: "selectable" is ignored for class and ODB entries.
      return;
    }

    assert(entryType == EntryType.Builtin);

    SelectionMode mode = selectable?(SelectionMode.Selectable):(SelectionMode.SelectFather);
    primitive.setSelectionMode(mode);
  }// setSelectable


  /**
   * For builtin entries, only tops accept collision changes; any other builtin primitive fails the
   * command with an ODB error.
   */
  private void setEnableCD(Odb3DProcessor processor, IPrimitive primitive, boolean enableCD)
    throws ODBException
  {
    EntryType entryType = m_odbEntry.getEntryType();

    if((entryType == EntryType.Class) || (entryType == EntryType.Odb))
    {
      // NOTE: "EnableCD" is ignored for class and ODB entries.
      return;
    }

    assert(entryType == EntryType.Builtin);

    if(primitive instanceof ITop)
    {
      ITop top = (ITop)primitive;

      if(enableCD) top.enableCD();
      else         top.disableCD();
    }
    else
    {// ERROR: attribute is only valid for tops
      throw new ODBException(
        "ODB block %s: collision can be enabled/disabled only for tops, " +
        "ODB references and class references",
        processor.getOdbBlockORI()
      );
    }
  }// setEnableCD


  /**
   * Only class entries pass this check. Builtin and ODB entries always raise an ODB error.
   */
  private void setCutable(Odb3DProcessor processor, IPrimitive primitive, int cutable)
    throws ODBException
  {
    EntryType entryType = m_odbEntry.getEntryType();

    if(entryType == EntryType.Class)
    {
      return;
    }

    assert(entryType == EntryType.Builtin || entryType == EntryType.Odb);

    // ERROR: attribute is only valid for classes
    throw new ODBException(
      "ODB block %s: the attribute 'cutable' can be set for class references only",
      processor.getOdbBlockORI()
    );
  }// setCutable


  @SuppressWarnings("unused")
  private void callMethod(
    Odb3DProcessor processor, IPrimitive primitive, String name, int arity, Object[] argVec)
  {
  }// callMethod


  private void setTrAxis(Odb3DProcessor processor, IPrimitive primitive, Flags<Axis> axis)
  {
    primitive.setTrAxis(axis);
  }// setTrAxis


  private void setRtAxis(Odb3DProcessor processor, IPrimitive primitive, Flags<Axis> axis)
  {
    primitive.setRtAxis(axis);
  }// setRtAxis


  /**
   * Same entry-type rule as for cutable: a property on a builtin or ODB entry raises an error.
   */
  private void addProperty(
    Odb3DProcessor processor, IPrimitive primitive, String name, RpnValue value)
    throws ODBException
  {
    EntryType entryType = m_odbEntry.getEntryType();

    if(entryType == EntryType.Class)
    {
      return;
    }

    assert(entryType == EntryType.Builtin || entryType == EntryType.Odb);

    // ERROR: attribute is only valid for classes
    throw new ODBException(
      "ODB block %s: the attribute 'prop' can be set for class references only",
      processor.getOdbBlockORI()
    );
  }// addProperty

}// class Odb3DSetAttrCmd
