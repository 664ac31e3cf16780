/*
 * Exposes an OAP interactor as a JAXB-mapped web-service type: id, symbol type and size, symbol
 * displays, action ids and converted direct actions. The static converters build instances from
 * domain Interactor objects, turning a null interactor into null. The list converter points the
 * shared ConversionContext at each interactor's id while that element is converted. It then puts
 * back whatever id the context held before, so callers see the context unchanged afterwards.
 */
package egr.eai.impl.ws.basket;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oap.Interactor;
import egr.eai.ofml.oap.SymbolSize;
import egr.eai.ofml.oap.SymbolType;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPInteractor", propOrder =
{
	"symbolOffset",
	"actionIds",
	"symbols",
	"directActionIds",
	"directActions"
})
public final class WSOapInteractor
{
	// Ctor
	public WSOapInteractor() {
		// The no-arg constructor fills defaults so a freshly created bean has non-null required
		// attributes and empty lists; symbols stays null.
		this.id = "";
		this.symbolType = SymbolType.Other;
		this.symbolSize = SymbolSize.Small;
		this.directActionIds = new ArrayList<String>();
		this.actionIds = new ArrayList<String>();
		this.directActions = new ArrayList<WSOapActionResult>();
	}

	private WSOapInteractor(ConversionContext c, Interactor i) throws DataRegistrationException, OFMLException {
		this.id = i.getId();
		this.symbolType = i.getSymbolType();
		this.symbolSize = i.getSymbolSize();
		// Each domain SymbolDisplay is wrapped in a WSOapSymbolDisplay through its constructor.
		this.symbols = Immutable.map(i.getSymbols(), WSOapSymbolDisplay::new);
		this.directActionIds = i.getDirectActionIds();
		this.actionIds = i.getActionIds();
		this.directActions = WSOapActionResult.convert(c, i.getDirectActions());

		// The top-level symbolOffset mirrors the first symbol display's offset; with no symbols it
		// stays null and the element is left out.
		if (!this.symbols.isEmpty())
			this.symbolOffset = this.symbols.get(0).symbolOffset;
	}

	// Fields
	@XmlAttribute(required = true)
	public String id;

	@XmlAttribute(required = true)
	public SymbolType symbolType;

	@XmlAttribute(required = true)
	public SymbolSize symbolSize;

	@XmlElement
	public WSVector3 symbolOffset;

	@XmlElement 
	public List<WSOapSymbolDisplay> symbols;

	@XmlElement
	public List<String> directActionIds;

	@XmlElement
	public List<String> actionIds;

	@XmlElement
	public List<WSOapActionResult> directActions;

	// Methods
	static WSOapInteractor convert(ConversionContext c, Interactor i) throws DataRegistrationException, OFMLException {
		return (i != null) ? new WSOapInteractor(c, i) : null;
	}

	static List<WSOapInteractor> convert(ConversionContext c, List<Interactor> interactors) throws DataRegistrationException, OFMLException {
		// The context's current interactor id is saved here and restored in the finally block,
		// even when a conversion throws.
		String interactorId = c.getInteractorId();
		try {
			WSOapInteractor[] result = new WSOapInteractor[interactors.size()];
			int i = 0;
			for (Interactor interactor : interactors) {
				// The id is set before converting, so the context names this interactor while its
				// direct actions are converted with it.
				c.setInteractorId(interactor.getId());
				result[i++] = convert(c, interactor);
			}

			// After the loop i equals the list size, so all slots are wrapped; for three
			// interactors the array has length 3 and i is 3.
			return Immutable.wrap(result, i);
		}
		finally {
			c.setInteractorId(interactorId);
		}
	}
}
