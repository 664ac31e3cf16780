/*
 * Web-service fault for basket operations that can also carry a list of part composition failures,
 * put after the message in the XML. Only the constructor taking a PartCompositionException fills
 * that list; the others leave it empty, so the getter never returns null.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.PartCompositionException;
import egr.eai.ws.WebServiceFault;
import egr.generic.Immutable;
import egr.generic.ImmutableList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "BasketServiceFault", propOrder = { "message", "partCompositionFailures" } )
public class BasketServiceFault extends WebServiceFault
{
  private static final long serialVersionUID = 9221287180814380359L;

  public BasketServiceFault( String message, Object... args )
  {
    super( message, args );

    this.m_partCompositionFailures = Immutable.emptyList();
  }

  public BasketServiceFault( Throwable cause, String message, Object... args )
  {
    super( cause, message, args );

    this.m_partCompositionFailures = Immutable.emptyList();
  }

  // Keeps only the exception's message, not the exception as a cause, and turns each entry of its
  // part-failure map into a PartCompositionFailure.
  public BasketServiceFault( PartCompositionException excpt )
  {
    super( excpt.getMessage() );

    this.m_partCompositionFailures = Immutable.map( excpt.getPartFailures().entrySet(), e -> new PartCompositionFailure( e ) );
  }

  @XmlElement
  public List<PartCompositionFailure> getPartCompositionFailures()
  {
    return m_partCompositionFailures;
  }

  private final ImmutableList<PartCompositionFailure> m_partCompositionFailures;
}
