package egr.eai.impl.ws.basket;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketException;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.OperationMode;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.ICondition;
import egr.eai.basket.pricing.ISubtotal;
import egr.eai.basket.tax.IBasketTaxCategory;
import egr.eai.basket.tax.IBasketTaxConfiguration;
import egr.eai.basket.tax.ITaxConfiguration;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.NoValidTaxInformationException;
import egr.eai.basket.tax.TaxInfo;
import egr.eai.basket.tax.TaxInfoKey;
import egr.eai.basket.tax.UnknownTaxCategoryException;
import egr.eai.basket.tax.UnknownTaxSchemeException;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.project.IProject;
import egr.eai.ws.BasicWebService;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;

/**
 * SOAP endpoint for basket calculation lines, tax configuration, tax information and set articles.
 * Each operation acquires a call context for the session and closes it when the operation ends. It
 * translates the basket's checked exceptions into BasketServiceFault.
 */
@WebService( targetNamespace = "http://basket.ws.eai.egr/",
    serviceName = "BasketService",
    name = "Basket" )
public class BasketWebService extends BasicWebService<BasketServiceFault> {

  /**
   * Adjusts the amount of one calculation line addressed by level and counter. A condition line
   * gets its amount set, and a subtotal line gets its amount adjusted.
   */
  @WebMethod( operationName = "adjustCalculationLineAmount" )
  public void adjustCalculationLineAmount(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemIds" )
      List<String> itemIds,
      @WebParam( name = "ppName" )
      @XmlElement( required = true )
      String ppName,
      @WebParam( name = "level" ) int level,
      @WebParam( name = "counter" ) int counter,
      @WebParam( name = "amount" )
      @XmlElement( required = true )
      BigDecimal amount,
      @WebParam( name = "currency" )
      @XmlElement( required = true )
      String currency,
      @WebParam( name = "options" ) CondGroupSelectionOptions options )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      try {

        // Options are validated before use, and the calculation is looked up with the flags of the
        // validated options.
        CondGroupSelectionOptions validatedOpts = CondGroupSelectionOptions.validate( options );
        DispRef<ICalculation> calculationRef =
            getCalculation( context, itemIds, ppName, validatedOpts, validatedOpts.getFlags() );

        // The reference exists only after getCalculation has succeeded, so the inner try starts
        // here and nothing is left to dispose if the lookup fails.
        try {
          switch( getCalculationLine( context, calculationRef.get(), level, counter ) ) {
          case ICondition condition -> setConditionAmount( condition, amount, currency );
          case ISubtotal subtotal -> adjustSubtotalAmount( subtotal, amount, currency );
          // Without case null, a null line would make the switch throw NullPointerException
          // instead of a fault.
          case null, default -> throw new BasketServiceFault( "line is neither a condition nor a subtotal" );
          }

        } finally {
          // Released on every exit, including the fault thrown for an unsupported line type.
          calculationRef.dispose();
        }

      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      }
    }
  }

  /**
   * Same flow as adjustCalculationLineAmount, but adjusts the line's value instead of its amount.
   */
  @WebMethod( operationName = "adjustCalculationLineValue" )
  public void adjustCalculationLineValue(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemIds" )
      List<String> itemIds,
      @WebParam( name = "ppName" )
      @XmlElement( required = true )
      String ppName,
      @WebParam( name = "level" ) int level,
      @WebParam( name = "counter" ) int counter,
      @WebParam( name = "value" )
      @XmlElement( required = true )
      BigDecimal value,
      @WebParam( name = "currency" )
      @XmlElement( required = true )
      String currency,
      @WebParam( name = "options" ) CondGroupSelectionOptions options )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      try {

        CondGroupSelectionOptions validatedOpts = CondGroupSelectionOptions.validate( options );
        DispRef<ICalculation> calculationRef =
            getCalculation( context, itemIds, ppName, validatedOpts, validatedOpts.getFlags() );

        try {
          // Any line that is neither a condition nor a subtotal, including null, is rejected by
          // the default branch.
          switch( getCalculationLine( context, calculationRef.get(), level, counter ) ) {
          case ICondition condition -> adjustConditionValue( condition, value, currency );
          case ISubtotal subtotal -> adjustSubtotalValue( subtotal, value, currency );
          case null, default -> throw new BasketServiceFault( "line is neither a condition nor a subtotal" );
          }

        } finally {
          calculationRef.dispose();
        }

      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      }
    }
  }

  @WebMethod( operationName = "listTaxSchemes" )
  public List<WSTaxSchemeDescription> listTaxSchemes(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "active" ) boolean active,
      @WebParam( name = "country" )
      @XmlElement( required = true )
      String country )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IProject project = context.getProject();
      // When active is false, the session's basket configuration supplies the tax configuration
      // instead of the active basket.
      IBasket basket = active ? context.getBasket() : null;
      // Declared outside the try so the catch can read the state it had when the exception was
      // thrown.
      boolean specificCountry = false;

      try {
        ITaxConfiguration taxConfig =
            basket == null
                ? context.session.getBasketConfiguration().getTaxConfiguration()
                : ((IBasketConfig) basket).getTaxConfiguration();

        // An empty country lists the schemes of every known country and region, not of none.
        Set<String> countries = country.isEmpty() ? taxConfig.getKnownCountries() : Collections.singleton( country );
        LanguageList pricingLangs = getPricingProcedureLanguages( project );
        List<WSTaxSchemeDescription> schemeDescriptions = new ArrayList<>();

        for( String countryCode : countries ) {
          // only a failing region lookup of the requested country counts as an invalid argument
          specificCountry = countryCode.equals( country );
          Set<String> regions = taxConfig.getKnownRegions( countryCode );
          // Once the regions are known, any later failure, such as an unknown scheme code, is
          // reported as an unexpected error rather than an invalid argument.
          specificCountry = false;

          for( String regionCode : regions ) {
            for( String schemeCode : taxConfig.getKnownTaxSchemes( countryCode, regionCode ) ) {
              ITaxScheme taxScheme = taxConfig.getTaxScheme( schemeCode );
              schemeDescriptions.add( new WSTaxSchemeDescription( taxScheme, pricingLangs ) );
            }
          }
        }

        return schemeDescriptions;

      } catch( ArgumentException | UnknownTaxSchemeException e ) {
        // The message depends on where the failure happened. Only a region lookup for the
        // explicitly requested country yields "invalid argument".
        throw new BasketServiceFault( e, specificCountry ? "invalid argument" : "unexpected error" );
      }

    }
  }

  /**
   * Describes one scheme in the pricing procedure languages of the project, taken from the basket
   * or the session configuration according to active.
   */
  @WebMethod( operationName = "getTaxScheme" )
  @XmlElement( required = true )
  public WSTaxScheme getTaxScheme(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "active" ) boolean active,
      @WebParam( name = "schemeId" )
      @XmlElement( required = true )
      String schemeId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IProject project = context.getProject();
      IBasket basket = active ? context.getBasket() : null;

      try {
        ITaxConfiguration taxConfig =
            basket == null
                ? context.session.getBasketConfiguration().getTaxConfiguration()
                : ((IBasketConfig) basket).getTaxConfiguration();

        ITaxScheme taxScheme = taxConfig.getTaxScheme( schemeId );
        LanguageList pricingLangs = getPricingProcedureLanguages( project );
        WSTaxScheme wsTaxScheme = new WSTaxScheme( taxScheme, pricingLangs );

        return wsTaxScheme;

      } catch( ArgumentException | UnknownTaxSchemeException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      }

    }
  }

  /**
   * Reads the current scheme from the active basket's tax configuration; there is no session-wide
   * variant.
   */
  @WebMethod( operationName = "getCurrentTaxScheme" )
  @XmlElement( required = true )
  public String getCurrentTaxScheme(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      // The basket must also implement IBasketConfig; otherwise the cast throws
      // ClassCastException.
      ITaxConfiguration taxConfig = ((IBasketConfig) basket).getTaxConfiguration();
      // Returns only the scheme id, not its description.
      return taxConfig.getCurrentTaxScheme().getId();

    }
  }

  /**
   * Makes schemeId the current scheme of the active basket and updates article tax information if
   * the scheme change requires it.
   */
  @WebMethod( operationName = "selectCurrentTaxScheme" )
  public void selectCurrentTaxScheme(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "schemeId" )
      @XmlElement( required = true )
      String schemeId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        ITaxConfiguration taxConfig = ((IBasketConfig) basket).getTaxConfiguration();
        // Only a basket tax configuration can be modified. This fault is not caught by the catch
        // below, so it reaches the caller unchanged.
        if( !(taxConfig instanceof IBasketTaxConfiguration) ) {
          throw new BasketServiceFault( "the current tax scheme cannot be changed" );
        }

        IBasketTaxConfiguration basketTaxConfiguration = (IBasketTaxConfiguration) taxConfig;

        // The key of the current scheme must be read before the change.
        // condUpdateOFMLArticleTaxInfo compares it against the new state, and reading it
        // afterwards would lose the old value.
        TaxInfoKey oldTaxInfoKey = basketTaxConfiguration.getCurrentTaxScheme().getTaxInfoKey();
        basketTaxConfiguration.selectCurrentTaxScheme( schemeId );
        condUpdateOFMLArticleTaxInfo( basket, basketTaxConfiguration, oldTaxInfoKey );

      } catch( ArgumentException | UnknownTaxSchemeException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      }

    }
  }

  /**
   * Resets the whole basket tax configuration. Article tax information is then updated against the
   * key that was current before the reset.
   */
  @WebMethod( operationName = "resetTaxConfiguration" )
  public void resetTaxConfiguration(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      ITaxConfiguration taxConfig = ((IBasketConfig) basket).getTaxConfiguration();
      if( !(taxConfig instanceof IBasketTaxConfiguration) ) {
        throw new BasketServiceFault( "the tax configuration cannot be changed" );
      }

      IBasketTaxConfiguration basketTaxConfiguration = (IBasketTaxConfiguration) taxConfig;

      // Captured before reset() for the same comparison in condUpdateOFMLArticleTaxInfo.
      TaxInfoKey oldTaxInfoKey = basketTaxConfiguration.getCurrentTaxScheme().getTaxInfoKey();
      basketTaxConfiguration.reset();
      condUpdateOFMLArticleTaxInfo( basket, basketTaxConfiguration, oldTaxInfoKey );

    }
  }

  @WebMethod( operationName = "resetTaxScheme" )
  public void resetTaxScheme(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "schemeId" )
      @XmlElement( required = true )
      String schemeId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        ITaxConfiguration taxConfig = ((IBasketConfig) basket).getTaxConfiguration();
        if( !(taxConfig instanceof IBasketTaxConfiguration) ) {
          throw new BasketServiceFault( "the current tax scheme cannot be changed" );
        }

        IBasketTaxConfiguration basketTaxConfiguration = (IBasketTaxConfiguration) taxConfig;

        // Captured before resetTaxScheme, which may change the current scheme's key.
        TaxInfoKey oldTaxInfoKey = basketTaxConfiguration.getCurrentTaxScheme().getTaxInfoKey();
        basketTaxConfiguration.resetTaxScheme( schemeId );
        condUpdateOFMLArticleTaxInfo( basket, basketTaxConfiguration, oldTaxInfoKey );

      } catch( ArgumentException | UnknownTaxSchemeException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      }

    }
  }

  @WebMethod( operationName = "setTaxRate" )
  public void setTaxRate(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "schemeId" )
      @XmlElement( required = true )
      String schemeId,
      @WebParam( name = "typeId" )
      @XmlElement( required = true )
      String typeId,
      @WebParam( name = "categoryId" )
      @XmlElement( required = true )
      String categoryId,
      @WebParam( name = "rate" )
      @XmlElement( required = true )
      BigDecimal rate )
      throws BasketServiceFault {

    setOrResetTaxRate( sessionId, schemeId, typeId, categoryId, rate, false );
  }

  @WebMethod( operationName = "resetTaxRate" )
  public void resetTaxRate(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "schemeId" )
      @XmlElement( required = true )
      String schemeId,
      @WebParam( name = "typeId" )
      @XmlElement( required = true )
      String typeId,
      @WebParam( name = "categoryId" )
      @XmlElement( required = true )
      String categoryId )
      throws BasketServiceFault {

    setOrResetTaxRate( sessionId, schemeId, typeId, categoryId, null, true );
  }

  /**
   * Shared by setTaxRate and resetTaxRate. rate is only read when reset is false, so resetTaxRate
   * passes null.
   */
  private void setOrResetTaxRate(
      String sessionId,
      String schemeId,
      String typeId,
      String categoryId,
      BigDecimal rate,
      boolean reset ) throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        ITaxConfiguration taxConfig = ((IBasketConfig) basket).getTaxConfiguration();
        if( !(taxConfig instanceof IBasketTaxConfiguration) ) {
          throw new BasketServiceFault( "tax configuration cannot be modified" );
        }

        IBasketTaxConfiguration basketTaxConfiguration = (IBasketTaxConfiguration) taxConfig;
        // Each step of the chain throws the matching Unknown...Exception when its id is not found.
        IBasketTaxCategory taxCategory =
            basketTaxConfiguration
                .getTaxScheme( schemeId )
                .getTaxType( typeId )
                .getTaxCategory( categoryId );

        // Checked before any change. A ReadOnlyException raised later by setRate or resetRate
        // yields the same message.
        if( taxCategory.isRateReadOnly() ) {
          throw new BasketServiceFault( "tax category cannot be modified" );
        }

        if( reset ) {
          taxCategory.resetRate();
        } else {
          taxCategory.setRate( Decimal64.valueOf( rate ) );
        }

      } catch( ArgumentException | IllegalArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      } catch( UnknownTaxSchemeException | UnknownTaxTypeException | UnknownTaxCategoryException e ) {
        // All three exceptions are cast to BasketException for their message. The fault carries
        // only that text, without the cause.
        throw new BasketServiceFault( ((BasketException) e).getMessage() );
      } catch( ReadOnlyException e ) {
        throw new BasketServiceFault( e, "tax category cannot be modified" );
      }

    }
  }

  @WebMethod( operationName = "getTaxInformation" )
  public List<TaxInfo> getTaxInformation(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemId" )
      @XmlElement( required = true )
      String itemId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        // The parameter name is passed so a parse failure can name the offending argument.
        IBasketItem item = basket.getItem( parseId( itemId, BItemId::fromString, "itemId" ) );
        // Only article items carry tax information. Other item types are rejected before the call.
        if( !(item instanceof IArticleItem) ) {
          throw new BasketServiceFault( "not an article item" );
        }

        return ((IArticleItem) item).getArticleTaxInfo();

      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      } catch( NoValidTaxInformationException e ) {
        throw new BasketServiceFault( e, "failed to fetch OFML tax information" );
      } catch( OperationNotSupportedException e ) {
        // This message reports OperationNotSupportedException as raised for set articles.
        throw new BasketServiceFault( e, "a set article does not have tax information" );
      }

    }
  }

  @WebMethod( operationName = "setTaxInformation" )
  public void setTaxInformation(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemId" )
      @XmlElement( required = true )
      String itemId,
      @WebParam( name = "taxType" )
      @XmlElement( required = true )
      String taxType,
      @WebParam( name = "taxCategory" )
      @XmlElement( required = true )
      String taxCategory )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        IBasketItem item = basket.getItem( parseId( itemId, BItemId::fromString, "itemId" ) );
        if( !(item instanceof IArticleItem) ) {
          throw new BasketServiceFault( "not an article item" );
        }

        // an empty category string is passed on as no category
        ((IArticleItem) item).setTaxCategory( taxType, taxCategory.isEmpty() ? Optional.empty() : Optional.of( taxCategory ) );

      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      } catch( UnknownTaxTypeException e ) {
        throw new BasketServiceFault( e, "unknown tax type" );
      } catch( UnknownTaxCategoryException e ) {
        throw new BasketServiceFault( e, "unknown tax category" );
      } catch( NoValidTaxInformationException e ) {
        throw new BasketServiceFault( e, "no valid tax information" );
      } catch( OperationNotSupportedException e ) {
        throw new BasketServiceFault( e, "unable to set tax information" );
      }

    }
  }

  /**
   * Changes the alternative or optional position state of the selected items, including sub
   * articles, for the given pricing procedure.
   */
  @WebMethod( operationName = "changeAlternativePositionState" )
  public boolean changeAlternativePositionState(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemIds" ) List<String> itemIds,
      @WebParam( name = "options" ) ItemSelectionOptions options,
      @WebParam( name = "ppName" )
      @XmlElement( required = true )
      String ppName,
      @WebParam( name = "altPos" ) boolean altPos,
      @WebParam( name = "optional" ) Boolean optional )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        // The selected items are reduced to their ids before the basket call.
        return basket.changeInactivePositionState(
            Immutable.map(
                selectItems( basket, parseIdList( itemIds, BItemId::fromString, "itemIds" ), options ),
                IBasketItem::getItemId ),
            OperationMode.SubArticles.flags(),
            ppName,
            altPos,
            Optional.ofNullable( optional ) );

      } catch( FeatureNotEnabledException e ) {
        // Only the message is forwarded; the fault carries no cause.
        throw new BasketServiceFault( e.getMessage() );
      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      } catch( InconsistentStateException e ) {
        // Logged at debug level before it is turned into a fault, so the details stay available on
        // the server.
        log( context ).debug( e );
        throw new BasketServiceFault( e, "inconsistent basket state" );
      }

    }
  }

  /**
   * Turns the content of a folder into a set article and returns the new item's id.
   */
  @WebMethod( operationName = "convertToSetArticle" )
  @XmlElement( required = true )
  public String convertToSetArticle(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "folderId" )
      @XmlElement( required = true )
      String folderId,
      @WebParam( name = "opMode" ) WSOperationMode opMode )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        BItemId itemId = basket.convertToSetArticle(
            parseId( folderId, BItemId::fromString, "folderId" ),
            WSOperationMode.convert( opMode ) );

        // A null id means the operation was canceled. This call is non-interactive and cannot be
        // canceled, so this is treated as an internal error rather than a fault.
        if( itemId.isNull() ) {
          throw new AssertionError( "unexpected cancelation of non-interactive operation" );
        }

        return itemId.toString();

      } catch( FeatureNotEnabledException e ) {
        throw new BasketServiceFault( e.getMessage() );
      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      } catch( InconsistentStateException e ) {
        log( context ).debug( e );
        throw new BasketServiceFault( e, "inconsistent basket state" );
      }

    }
  }

  /**
   * Returns the id as reported by breakUpSetArticle.
   */
  @WebMethod( operationName = "breakUpSetArticle" )
  @XmlElement( required = true )
  public String breakUpSetArticle(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "setArtId" )
      @XmlElement( required = true )
      String setArtId )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        BItemId itemId =
            basket.breakUpSetArticle(
                parseId( setArtId, BItemId::fromString, "setArtId" ),
                Flags.empty() );

        return itemId.toString();

      } catch( FeatureNotEnabledException e ) {
        throw new BasketServiceFault( e.getMessage() );
      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      } catch( ArgumentException e ) {
        throw new BasketServiceFault( e, "invalid argument" );
      } catch( InconsistentStateException e ) {
        log( context ).debug( e );
        throw new BasketServiceFault( e, "inconsistent basket state" );
      }

    }
  }

  /**
   * Ids are parsed as a whole. A malformed id fails before anything is collapsed.
   */
  @WebMethod( operationName = "collapseSetArticles" )
  public void collapseSetArticles(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemIds" ) List<String> itemIds )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        basket.collapseSetArticles( parseIdList( itemIds, BItemId::fromString, "itemIds" ) );

      } catch( FeatureNotEnabledException e ) {
        throw new BasketServiceFault( e.getMessage() );
      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      }

    }
  }

  /**
   * Same handling as collapseSetArticles. Only a disabled feature or an unknown id is translated
   * here.
   */
  @WebMethod( operationName = "expandSetArticles" )
  public void expandSetArticles(
      @WebParam( name = "sessionId" )
      @XmlElement( required = true )
      String sessionId,
      @WebParam( name = "itemIds" ) List<String> itemIds )
      throws BasketServiceFault {

    try( CallContext context = acquireCallContext( sessionId ) ) {
      IBasket basket = context.getBasket();
      try {
        basket.expandSetArticles( parseIdList( itemIds, BItemId::fromString, "itemIds" ) );

      } catch( FeatureNotEnabledException e ) {
        throw new BasketServiceFault( e.getMessage() );
      } catch( UnknownItemIdException e ) {
        throw new BasketServiceFault( e, "unknown item id" );
      }

    }
  }
}
