/*
 * Builds the JAXB "TMTable" view of a text manager's table by asking the ITextManager for its
 * column definitions and for the rows beneath a given root node, converting each list against the
 * user's languages; an InconsistentStateException from these calls goes to the caller.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.ITextManager;
import egr.eai.basket.InconsistentStateException;
import egr.generic.LanguageList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TMTable", propOrder = { "columns", "rows" })
public final class WSTxtMngTable {

    @XmlElement
    public final List<WSTxtMngColumnDef> columns;

    @XmlElement
    public final List<WSTxtMngRowDef> rows;

    WSTxtMngTable(ITextManager textManager, Object rootNode, LanguageList userLanguages) throws InconsistentStateException {
        this.columns = WSTxtMngColumnDef.convert(textManager.getTableColumns(), userLanguages);
        this.rows = WSTxtMngRowDef.convert(textManager.getTableRows(rootNode), userLanguages);
    }
}
