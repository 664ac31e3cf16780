/*
 * Request options for updating basket articles, which toOperationMode turns into operation-mode
 * flags on top of those derived from the base selection options.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.OperationMode;
import egr.generic.Flags;

import java.time.LocalDate;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "UpdateBasketArticlesOptions")
public final class UpdateBasketArticlesOptions extends ItemSelectionOptions
{
    @XmlAttribute public Boolean update;
    @XmlAttribute public Boolean migrate;
    @XmlAttribute public Boolean recalculate;

    @XmlAttribute @XmlSchemaType(name = "date")
    public LocalDate priceDate;

    /**
     * With null opts only the base flags are returned. Update is on by default, and only an
     * explicit false leaves it out, whereas migrate and recalculate need an explicit true. For
     * example, update null and migrate true add Update and Migrate but not Recalculate.
     */
    static Flags<OperationMode> toOperationMode(UpdateBasketArticlesOptions opts)
    {
        Flags<OperationMode> mode = ItemSelectionOptions.toOperationMode(opts);

        if (opts != null)
        {
            if (!Boolean.FALSE.equals(opts.update))
                mode = mode.set(OperationMode.Update);

            if (Boolean.TRUE.equals(opts.migrate))
                mode = mode.set(OperationMode.Migrate);

            if (Boolean.TRUE.equals(opts.recalculate))
                mode = mode.set(OperationMode.Recalculate);
        }

        return mode;
    }
}
