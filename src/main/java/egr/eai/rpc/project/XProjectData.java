/*
 * Carries the common project fields between server and client as nullable public fields keyed by
 * element ids, and is itself an IProjectData. The copy constructor flattens an IProjectData and
 * its settings into these fields, storing an empty group or price list and a zero version as null.
 * The getters run string fields through Strings.gEnsureNonNull and map a null version back to 0.
 * Settings are not kept as an object: getProjectSettings builds a fresh view over the fields on
 * each call.
 */
package egr.eai.rpc.project;

import egr.eai.project.AbstractProjectSettings;
import egr.eai.project.IProjectData;
import egr.eai.project.IProjectSettings;
import egr.eai.project.ProjectState;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.eai.rpc.project.addr.XAddress;
import egr.eai.rpc.project.store.XStoredProjectData;
import egr.generic.Immutable;
import egr.generic.SortedArrayMap;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCSeeAlso;
import egr.generic.gdr.convert.annotation.GDCType;

import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The contract is extensible, and its subclasses XActiveProjectData and XStoredProjectData are
 * named in GDCSeeAlso.
 */
@GDCType(extensible = true, uuid = "2df52414-5f89-4a79-9828-f59df4ba656a", name = "ProjectData")
@GDCSeeAlso({ XActiveProjectData.class, XStoredProjectData.class })
public class XProjectData implements IProjectData
{
  @GDCElement(id = 1)
  public @GDCNullable String       projectGroup;

  @GDCElement(id = 2)
  public @GDCNullable UUID         projectId;

  @GDCElement(id = 3)
  public @GDCNullable Integer      projectVersion;

  @GDCElement(id = 4)
  public @GDCNullable String       priceList;

  @GDCElement(id = 5)
  public @GDCNullable ProjectState projectState;

  @GDCElement(id = 6)
  public @GDCNullable Instant      created;

  @GDCElement(id = 7)
  public @GDCNullable Instant      lastModified;

  @GDCElement(id = 8)
  public @GDCNullable LocalDate    projectDate;

  @GDCElement(id = 9)
  public @GDCNullable LocalDate    validToDate;

  // Neither lockHolder nor lockTime is set by this class's constructor; they stay null unless a
  // subclass fills them.
  @GDCElement(id = 10)
  public @GDCNullable String       lockHolder;

  @GDCElement(id = 11)
  public @GDCNullable Instant      lockTime;

  @GDCElement(id = 12)
  public @GDCNullable Boolean      projectNumberEditable;

  @GDCElement(id = 13)
  public @GDCNullable URI          uri;

  @GDCElement(id = 14)
  public @GDCNullable String       projectName;

  @GDCElement(id = 15)
  public @GDCNullable String       projectNumber;

  @GDCElement(id = 16)
  public @GDCNullable String       description;

  @GDCElement(id = 17)
  public @GDCNullable String       externalReferenceNumber;

  @GDCElement(id = 18)
  public @GDCNullable String       externalReferenceText;

  @GDCElement(id = 19)
  public @GDCNullable String       customerNumber;

  @GDCElement(id = 20)
  public @GDCNullable String       externalCustomerId;

  @GDCElement(id = 21)
  public @GDCNullable String       customerRelatedRemarks;

  @GDCElement(id = 22)
  public @GDCNullable String       company;

  @GDCElement(id = 23)
  public @GDCNullable String       generalAgreementNumber;

  @GDCElement(id = 24)
  public @GDCNullable List<String> keywords;

  // Holds the converted addresses; getAddress in the settings view matches against each entry's
  // addressType field.
  @GDCElement(id = 25)
  public @GDCNullable List<XAddress> addresses;

  /**
   * Constructor expected by the data contract framework when converting an
   * instance back.
   */
  public XProjectData()
  {
  }

  /**
   * Constructs a new project data object from the passed data.
   */
  public XProjectData( IProjectData projData )
  {
    // Settings are fetched once and supply most of the fields below.
    IProjectSettings settings = projData.getProjectSettings();
    // ensureNonEmpty calls isEmpty, so projData must return a non-null group and price list here.
    projectGroup = ensureNonEmpty( projData.getProjectGroup() );
    projectId = projData.getProjectId();
    // A version of 0 is stored as null, and getProjectVersion turns null back into 0. Version 0
    // therefore reads back as 0, and version 5 is stored and returned as 5.
    projectVersion = ensureNonZero( projData.getProjectVersion() );
    priceList = ensureNonEmpty( projData.getPriceList() );
    projectState = projData.getProjectState();
    created = projData.getCreateDate();
    lastModified = projData.getLastModifiedDate();
    projectNumberEditable = settings.isProjectNumberEditable();
    uri = projData.getURI();
    projectName = settings.getProjectName();
    projectNumber = settings.getProjectNumber();
    description = settings.getDescription();
    externalReferenceNumber = settings.getExternalReferenceNumber();
    externalReferenceText = settings.getExternalReferenceText();
    customerNumber = settings.getCustomerNumber();
    externalCustomerId = settings.getExternalCustomerId();
    customerRelatedRemarks = settings.getCustomerRelatedRemarks();
    company = settings.getCompany();
    generalAgreementNumber = settings.getGeneralAgreementNumber();
    keywords = settings.getKeywords();
    projectDate = settings.getProjectDate();
    validToDate = settings.getValidToDate();
    // Each address from the settings is converted through XAddress.convert into an immutable list.
    addresses = Immutable.map( settings.getAddresses(),
      (x) -> XAddress.convert( x ) );
  }

  @Override
  public String getProjectGroup()
  {
    return Strings.gEnsureNonNull( projectGroup );
  }

  @Override
  public UUID getProjectId()
  {
    return projectId;
  }

  @Override
  public int getProjectVersion()
  {
    // An object built by the no-argument constructor, or from a version-0 project, reports version
    // 0.
    return projectVersion != null ? projectVersion.intValue() : 0;
  }

  @Override
  public URI getURI()
  {
    return uri;
  }

  @Override
  public Instant getCreateDate()
  {
    return created;
  }

  @Override
  public Instant getLastModifiedDate()
  {
    return lastModified;
  }

  @Override
  public String getPriceList()
  {
    return Strings.gEnsureNonNull( priceList );
  }

  @Override
  public ProjectState getProjectState()
  {
    return projectState;
  }

  @Override
  public IProjectSettings getProjectSettings()
  {
    // Each call returns a new anonymous view that reads the current fields, so later changes to
    // the fields show through it. Nothing is cached between calls.
    return new AbstractProjectSettings()
    {
      @Override
      public String getProjectName()
      {
        return Strings.gEnsureNonNull( projectName );
      }

      @Override
      public String getProjectNumber()
      {
        return Strings.gEnsureNonNull( projectNumber );
      }

      @Override
      public String getDescription()
      {
        return Strings.gEnsureNonNull( description );
      }

      @Override
      public String getPersonInCharge()
      {
        // There is no field for the person in charge, so this view returns a fixed empty string.
        return "";
      }

      @Override
      public String getExternalReferenceNumber()
      {
        return Strings.gEnsureNonNull( externalReferenceNumber );
      }

      @Override
      public String getExternalReferenceText()
      {
        return Strings.gEnsureNonNull( externalReferenceText );
      }

      @Override
      public String getCustomerNumber()
      {
        return Strings.gEnsureNonNull( customerNumber );
      }

      @Override
      public String getExternalCustomerId()
      {
        return Strings.gEnsureNonNull( externalCustomerId );
      }

      @Override
      public String getCustomerRelatedRemarks()
      {
        return Strings.gEnsureNonNull( customerRelatedRemarks );
      }

      @Override
      public String getCompany()
      {
        return Strings.gEnsureNonNull( company );
      }

      @Override
      public String getGeneralAgreementNumber()
      {
        return Strings.gEnsureNonNull( generalAgreementNumber );
      }

      @Override
      public List<String> getKeywords()
      {
        // Util.gEnsureNonNull guards against a null keywords field before Immutable.copy, so
        // callers get their own immutable list rather than the field itself.
        return Immutable.copy( Util.gEnsureNonNull( keywords ) );
      }

      @Override
      public LocalDate getProjectDate()
      {
        return projectDate;
      }

      @Override
      public LocalDate getValidToDate()
      {
        return validToDate;
      }

      @Override
      public IAddress getAddress( AddressType addressType )
      {
        // A null address list yields null. Otherwise the first address whose type is identical to
        // the requested one wins.
        if ( addresses != null )
        {
          for ( XAddress addr : addresses )
          {
            if ( addr.addressType == addressType )
              return addr;
          }
        }
        return null;
      }

      @Override
      public Collection<IAddress> getAddresses()
      {
        return Immutable.copy( Util.gEnsureNonNull( addresses ) );
      }

      @Override
      public Collection<IContact> getContacts()
      {
        // contacts of all addresses, the first one per id wins
        SortedArrayMap<Integer,IContact> m = new SortedArrayMap<>();
        // The loop goes over the copy from getAddresses in list order. If two addresses both list
        // contact id 7, the map keeps the contact from the earlier address.
        for ( IAddress addr : getAddresses() )
        {
          for ( IContact cont : addr.getContacts() )
          {
            m.putIfAbsent( cont.getId(), cont );
          }
        }
        return m.values();
      }

      @Override
      public IContact getContact( int id )
      {
        // The search order matches getContacts, so for a given id this returns the same contact
        // that getContacts keeps, or null when no address lists that id.
        for ( IAddress addr : getAddresses() )
        {
          for ( IContact cont : addr.getContacts() )
          {
            if ( cont.getId() == id )
              return cont;
          }
        }
        return null;
      }
    };
  }

  // The argument must be non-null. An empty string becomes null and any other string is returned
  // unchanged.
  private static String ensureNonEmpty( String s )
  {
    return s.isEmpty() ? null : s;
  }

  // A nonzero value is boxed, so 3 becomes Integer 3, while 0 becomes null.
  private static Integer ensureNonZero( int i )
  {
    return i == 0 ? null : i;
  }
}
