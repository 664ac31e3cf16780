/*
 * Reads the operation-mode flags of an incoming request and turns them into the domain's Flags
 * set. It works in the opposite direction to most converters here, going from the web-service type
 * to the domain type. Each Boolean attribute that is null or false adds nothing.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.OperationMode;
import egr.generic.Flags;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OperationMode")
public final class WSOperationMode
{
	// Methods
	static Flags<OperationMode> convert(WSOperationMode mode) {
		// Starting from empty means a null mode yields no flags at all.
		Flags<OperationMode> result = Flags.empty();
		if (mode != null) {
			// Each set result is assigned back, so the flags accumulate; for example, subPositions
			// TRUE and migrate FALSE give only SubPositions.
			if (Boolean.TRUE.equals(mode.subPositions)) result = result.set(OperationMode.SubPositions);
			if (Boolean.TRUE.equals(mode.mainArticles)) result = result.set(OperationMode.MainArticles);
			if (Boolean.TRUE.equals(mode.breakUpSetArticles)) result = result.set(OperationMode.BreakUpSetArticles);
			if (Boolean.TRUE.equals(mode.migrate)) result = result.set(OperationMode.Migrate);
		}

		return result;
	}

	// Fields
	@XmlAttribute
	public Boolean subPositions;
	
	@XmlAttribute
	public Boolean mainArticles;
	
	@XmlAttribute
	public Boolean breakUpSetArticles;
	
	@XmlAttribute
	public Boolean migrate;
}
