/*
 * Immutable price entry that holds a sales price, a purchase price and a list of descriptions
 * keyed by language tag. The constructor rejects null arguments and passes every description entry
 * through checkDescrEntry while building the immutable list. getDescription then picks a single
 * text from that list.
 */
package egr.eai.ofml.oi;

import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.util.List;

public final class PriceComponent
{
   private final ImmutableList<Pair<LanguageTag, String>> m_descrList;
   private final Decimal64 m_salesPrice;
   private final Decimal64 m_purchasePrice;

   public PriceComponent(List<Pair<LanguageTag, String>> descr,
                         Decimal64 salesPrice, Decimal64 purchasePrice)
   {
      if (descr == null)
         throw new NullArgumentException("descr");

      if (salesPrice == null)
         throw new NullArgumentException("salesPrice");

      if (purchasePrice == null)
         throw new NullArgumentException("purchasePrice");

      // checkDescrEntry is applied to every element of descr. A single bad entry stops
      // construction with IllegalArgumentException.
      m_descrList = Immutable.map(descr, PriceComponent::checkDescrEntry);
      m_salesPrice = salesPrice;
      m_purchasePrice = purchasePrice;
   }

   public String getDescription()
   {
      final List<Pair<LanguageTag, String>> descrList = m_descrList;
      // An empty list gives "", and a single entry is returned as it is. With several entries, the
      // first one whose tag is undetermined wins, otherwise the first entry is used. For example,
      // [(de,"Tisch"),(en,"Table")] has no undetermined tag and returns "Tisch".
      switch (descrList.size())
      {
         case 0:
            return "";

         case 1:
            break;

         default:
            for (Pair<LanguageTag, String> pair : descrList)
            {
               if (pair.getFirst().isUndetermined())
                  return pair.getSecond();
            }
      }

      return descrList.get(0).getSecond();
   }

   public List<Pair<LanguageTag, String>> getDescriptionList()
   {
      return m_descrList;
   }

   public Decimal64 getSalesPrice()
   {
      return m_salesPrice;
   }

   public Decimal64 getPurchasePrice()
   {
      return m_purchasePrice;
   }

   private static Pair<LanguageTag, String> checkDescrEntry(
      Pair<LanguageTag, String> d)
   {
      if (d == null)
         throw new IllegalArgumentException("descr: contains null element");

      final LanguageTag first = d.getFirst();
      if (first == null)
         throw new IllegalArgumentException("descr: language code is null");

      if (!first.isISO639Alpha2Compatible())
         throw new IllegalArgumentException(
            "descr: not an ISO 639-1 (Alpha 2) code");

      final String second = d.getSecond();
      if (second == null)
         throw new IllegalArgumentException("descr: text is null");

      // Returns a new Pair built from the checked parts instead of the caller's instance.
      return new Pair<>(first, second);
   }
}
