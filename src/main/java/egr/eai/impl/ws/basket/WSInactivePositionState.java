/*
 * Turns an IInactivePositionState into XML-bound entries, one per pricing procedure name in which
 * a position is inactive, each flagged when the position is optional there. A universal state
 * becomes an entry with an empty name that is placed first. An always-active state yields an empty
 * list from both static methods.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.IInactivePositionState;
import egr.generic.Immutable;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InactivePositionState")
public final class WSInactivePositionState
{
    public WSInactivePositionState()
    {
        ppName = "";
    }

    WSInactivePositionState(String ppName, boolean optional)
    {
        this.ppName = ppName;
        // Stores null instead of false, so the optional attribute appears in the XML only when it
        // is true.
        this.optional = optional ? true : null;
    }

    @XmlAttribute(required = true) public String ppName;
    @XmlAttribute public Boolean optional;

    static List<WSInactivePositionState> convert(IInactivePositionState ips)
    {
        if (ips.isAlwaysActive())
            return Immutable.emptyList();

        boolean universal = ips.isUniversal();
        Set<String> ppNames = ips.getPricingProcedureNames();
        // The array is sized exactly: for example, a universal state with two names gives 3 slots,
        // and slot 0 holds the empty name.
        WSInactivePositionState[] result = new WSInactivePositionState[(universal ? 1 : 0) + ppNames.size()];
        int index = 0;

        if (universal)
        {
            boolean isOptional = ips.isOptionalPosition("");
            result[index++] = new WSInactivePositionState("", isOptional);
        }

        for (String ppName : ppNames)
        {
            boolean isOptional = ips.isOptionalPosition(ppName);
            result[index++] = new WSInactivePositionState(ppName, isOptional);
        }

        return Immutable.wrap(result);
    }

    static List<String> getExcludedCalculations(IInactivePositionState ips)
    {
        if (ips.isAlwaysActive())
            return Immutable.emptyList();

        // A universal state is reported only as the single empty name, without the named
        // procedures; otherwise the result is a copy of the name set.
        return ips.isUniversal() ? Immutable.singletonList("") : Immutable.copy(ips.getPricingProcedureNames());
    }
}
