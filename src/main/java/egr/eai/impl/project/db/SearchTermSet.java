package egr.eai.impl.project.db;

import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.CommAddress;
import egr.epr.unicode.UCD;
import egr.generic.CodePointIterator;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * SearchTermSet is a collection of search terms.
 */
public final class SearchTermSet implements Iterable<SearchTerm>
{
    /**
     * Terms equal by index value and address type are stored once. The first one added is kept.
     */
    private final HashSet<SearchTerm> m_terms;

    public SearchTermSet()
    {
        m_terms = new HashSet<>();
    }

    public boolean isEmpty()
    {
        return m_terms.isEmpty();
    }

    public int size()
    {
        return m_terms.size();
    }

    @Override
    public Iterator<SearchTerm> iterator()
    {
        // Read-only view, so remove() on the iterator throws.
        return Collections.unmodifiableSet(m_terms).iterator();
    }

    /**
     * Adds the code points in the given text that are allowed in a search term.
     * @param text A text.
     */
    public void addText(String text)
    {
        addText(text, null);
    }

    public void addText(String text, AddressType addrType)
    {
        // text must not be null.
        if (text.isEmpty())
            return;

        // Extract only good characters: letters, numbers, underlines, single quotes,
        // single spaces and hyphens, ...

        final var ci = new CodePointIterator(new StringCharacterIterator(text));
        int codePoint = ci.current();
        final var term = new SearchTerm.Builder();

        while (codePoint != CharacterIterator.DONE)
        {
            // A code point outside the classes in appendToTerm ends the current term, so text
            // splits into several terms.
            if (!appendToTerm(term, codePoint))
                addTerm(term, addrType);

            codePoint = ci.next();
        }

        // Flushes the term still pending at the end of the text.
        addTerm(term, addrType);
    }

    public void addId(final String id)
    {
        addId(id, null);
    }

    public void addId(final String id, AddressType addrType)
    {
        // id must not be null.
        if (id.isEmpty())
            return;

        // Remove all white space from numbers.
        // Copy all valid characters into a new string.

        final var ci = new CodePointIterator(new StringCharacterIterator(id));
        int codePoint = ci.current();

        // Skip white space in the beginning
        while (UCD.isWhiteSpace(codePoint))
            codePoint = ci.next();

        if (codePoint == CharacterIterator.DONE)
            return;

        final var term = new SearchTerm.Builder();

        // Unlike addText, classes not listed in the switch are dropped without ending the term, so
        // the whole id builds a single term before punctuation splitting.
        do
        {
            final int cls = UCD.getCharClass(codePoint);

            // 0x38 masks the character class
            switch (cls & 0x38)
            {
            case 32:
                term.appendPunctuation(codePoint, cls);
                break;

            case 8:
            case 16:
            case 24:
            case 40:
                term.appendNonPunct(codePoint);
                break;
            }

            codePoint = ci.next();
        }
        while (codePoint != CharacterIterator.DONE);

        m_terms.addAll(term.get(addrType));
    }

    public void addPhoneNumber(String phone, AddressType addrType)
    {
        if (phone.isEmpty())
            return;

        // Keep a leading '+' and the digits only.

        final var ci = new CodePointIterator(new StringCharacterIterator(phone));
        int codePoint = ci.current();

        // Skip white space in the beginning
        while (UCD.isWhiteSpace(codePoint))
            codePoint = ci.next();

        if (codePoint == CharacterIterator.DONE)
            return;

        final var term = new SearchTerm.Builder();

        // '+' is kept only as the first non-white-space code point.
        if (codePoint == '+') //TODO: handle other (exotic) representations of a '+' prefix.
        {
            term.appendNonPunct(codePoint);
            codePoint = ci.next();
        }

        while (codePoint != CharacterIterator.DONE)
        {
            // Convert any decimal digit to '0'-'9'. Drop all other characters.
            if (Character.isDigit(codePoint))
                term.appendNonPunct('0' + Character.digit(codePoint, 10));

            codePoint = ci.next();
        }

        m_terms.addAll(term.get(addrType));
    }

    /**
     * Adds the ISO string of the date to this set of search terms.
     * @param date A <code>LocalDate</code> value, may be null.
     */
    public void add(LocalDate date)
    {
        if (date != null)
            m_terms.add(new SearchTerm(date.toString(), null));
    }

    /**
     * Adds the address number of the given address ID to this set of search terms.
     * @param addrId An address ID.
     * @param addrType A type of address.
     */
    public void add(final AddressId addrId, AddressType addrType)
    {
        if (addrId != null)
            addId(addrId.getValue(), addrType);
    }

    public void add(SettingsData settingsData)
    {
        // Every String field and keywords must be non-null. The dates may be null.
        addText(settingsData.proj_name);
        addId(settingsData.proj_number);
        addText(settingsData.description);
        addId(settingsData.ext_ref_number);
        addText(settingsData.ext_ref_text);
        addId(settingsData.cust_number);
        addId(settingsData.ext_cust_id);
        addText(settingsData.cust_remarks);
        addText(settingsData.company);
        addId(settingsData.gen_agrmt_no);
        add(settingsData.proj_date);
        add(settingsData.valid_to);
        
        for (final var kw : settingsData.keywords)
            addText(kw);
    }

    public void add(AddressData addrData)
    {
        final var addrType = addrData.addr_type;

        // All address fields get the address type. comm_addrs must be non-null.
        addId(addrData.addr_number, addrType);
        add(addrData.addr_id, addrType);
        addText(addrData.title, addrType);
        addText(addrData.name1, addrType);
        addText(addrData.name2, addrType);
        addText(addrData.name3, addrType);
        addText(addrData.name4, addrType);
        addText(addrData.street, addrType);
        addText(addrData.street2, addrType);
        addId(addrData.country_code, addrType);
        addId(addrData.postal_code, addrType);
        addText(addrData.location, addrType);
        addText(addrData.district, addrType);
        addId(addrData.region_code, addrType);
        addText(addrData.po_box, addrType);
        addId(addrData.tax_code, addrType);
        addId(addrData.tax_code_eu, addrType);
        addId(addrData.tax_code_usa, addrType);
        addCommAddresses(addrData.comm_addrs, addrType);
    }

    public void add(ContactData contactData, AddressType addrType)
    {
        addId(contactData.contact_number, addrType);
        addText(contactData.title, addrType);
        addText(contactData.first_name, addrType);
        addText(contactData.last_name, addrType);
        addCommAddresses(contactData.comm_addrs, addrType);
    }

    //==================================================================

    /**
     * Returns the generated set of search terms.
     * @return An unmodifiable set of search terms.
     */
    public Set<SearchTerm> get()
    {
        return Collections.unmodifiableSet(m_terms);
    }

    //==================================================================

    private void addCommAddresses(List<CommAddress> addrs, AddressType addrType)
    {
        for (final var it : addrs)
        {
            // Phone, fax and mobile values keep only digits and a leading '+'. Every other type is
            // indexed as an id.
            switch (it.getType())
            {
            case Phone:
            case Fax:
            case Mobile:
                addPhoneNumber(it.getValue(), addrType);
                break;
                
            default:
                addId(it.getValue(), addrType);
            }
        }
    }

    //==================================================================

    private boolean appendToTerm(SearchTerm.Builder term, int codePoint)
    {
        final int cls = UCD.getCharClass(codePoint);
                
        // 0x38 masks the character class
        switch (cls & 0x38)
        {
        // Append
        case 8:
        case 16:
        case 24:
        case 40:
            term.appendNonPunct(codePoint);
            return true;

        // Append punctuation
        case 32:
            term.appendPunctuation(codePoint, cls);
            return true;

        // Terminate term
        default:
            return false;
        }
    }

    private void addTerm(SearchTerm.Builder termBuilder, AddressType addrType)
    {
        if (!termBuilder.isEmpty())
            m_terms.addAll(termBuilder.get(addrType));

        // Cleared even when empty, so the punctuation count starts at zero for the next term.
        termBuilder.clear();
    }
}
