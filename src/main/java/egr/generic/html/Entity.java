/*
 * Holds the named HTML entities, each with its name, the characters it stands for and its position
 * in the JSON source. There are two lookups. getInstance binary-searches a name-sorted list, which
 * is loaded once from the "entities.cbor" resource. getEntityForCharacters finds the longest
 * entity whose characters start at an iterator position. It uses an open-addressing table keyed by
 * first character, which is built lazily from that same list. Building the table writes m_siblings
 * into the shared Entity objects, so the name list must exist before the table. main produces the
 * CBOR resource from "entities.json", sorted by name as the binary search requires.
 */
package egr.generic.html;

import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.GDRDecoder;
import egr.generic.gdr.GDRDecodingException;
import egr.generic.gdr.GDREncodingException;
import egr.generic.gdr.ReaderSource;
import egr.generic.gdr.cbor.CBORDecoder;
import egr.generic.gdr.cbor.CBOREncoder;
import egr.generic.gdr.json.JSONDecoder;
import egr.generic.gdr.json.JSONRecordFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * An entity object corresponds to a named HTML entity and the character(s) it represents.
 */
public class Entity
{
    // --------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------

    /**
     * Gets the name of this entity.
     *
     * @return  the name of this entity
     */
    public CharSequence getName() {
        return Strings.gCharSeq(m_name);
    }

    /**
     * Gets the character(s) that this entity represents when dereferenced.
     *
     * @return  the entity character(s)
     */
    public CharSequence getCharacters() {
        return Strings.gCharSeq(m_characters);
    }

    /**
     * Gets the supported named HTML entities.
     *
     * @return  the supported named HTML entities sorted in ascending order by name
     */
    public static List<Entity> getSupportedEntities() {
        // Double-checked locking: the volatile field is read once into a local, then read again
        // under the class lock, so only one thread loads the list. The list is published only
        // after it is fully built.
        ImmutableList<Entity> entitiesByName = s_entitiesByName;

        if (entitiesByName == null) {
            synchronized (Entity.class) {
                if ((entitiesByName = s_entitiesByName) == null) {
                    entitiesByName = loadEntities();
                    s_entitiesByName = entitiesByName;
                }
            }
        }

        return entitiesByName;
    }

    /**
     * Gets the entity for the given name from the supported named HTML entities.
     *
     * @param   name    the name of a named HTML entity
     * @return          the named HTML entity if supported; <code>null</code> otherwise
     */
    public static Entity getInstance(CharSequence name) {
        List<Entity> entities = getSupportedEntities();
        int left, right, middle;

        left = 0;
        // Searches the half-open range [left, right), so an empty list skips the loop and returns
        // null.
        right = entities.size();

        while (left != right) {
            // The unsigned shift halves the sum correctly even if left + right overflows int.
            middle = (left + right) >>> 1;
            Entity entity = entities.get(middle);
            // A negative result means the entity's name sorts before the wanted name, so the
            // search moves right. This is the same code-unit order main sorts with, for example
            // "gt;" < "lt;" because 'g' < 'l'.
            int n = compareByName(entity, name);

            if (n == 0) return entity;

            if (n < 0) left = middle + 1;
            else right = middle;
        }

        return null;
    }

    /**
     * Gets the longest entity whose characters match a prefix of the character iterator. On a
     * match the iterator is positioned after the matched characters; otherwise its position is
     * left unchanged.
     *
     * @param   ci      the character iterator
     * @return          the entity corresponding to the longest match; <code>null</code> if no
     *                  entity matches
     */
    public static Entity getEntityForCharacters(CharacterIterator ci) {
        char c = ci.current();

        // A letter or digit at the current position never matches any entity, whatever the table
        // holds.
        if (CType.isAsciiAlNum(c)) return null;

        Entity[] entitiesByCharacters = getEntitiesByCharacters();
        // A negative index means no entity starts with this character; the iterator has not moved.
        int e = hashLookup(entitiesByCharacters, c);

        if (e < 0) return null;

        Entity entity = entitiesByCharacters[e];
        char[] characters = entity.m_characters;
        Entity[] siblings = entity.m_siblings;

        // No siblings means this entity is the only one starting with c. So every remaining
        // character must match in order, or the iterator is restored to s.
        if (siblings == null) {
            int length = characters.length;

            if (length > 1) {
                int s = ci.getIndex();

                for (int i = 1;  i < length;  ++i) {
                    if (ci.next() != characters[i]) {
                        ci.setIndex(s);
                        return null;
                    }
                }
            }

            // Moves past the last matched character, so a one-character entity consumes exactly c.
            ci.next();

            return entity;
        }

        // s is the position after the longest full match found so far, or the start if none has
        // been found.
        Entity longestMatch = null;
        int s = ci.getIndex();
        int length = siblings.length;
        int i;
        char[] match;
        int j;

        found: {
            // Entities starting with a high surrogate are searched on their second character. This
            // assumes each of them has at least two chars.
            if (Character.isHighSurrogate(c)) {
                // binary search the siblings for the low surrogate
                c = ci.next();
                int low = 0;
                int high = length;

                do {
                    i = (low + high) >>> 1;
                    entity = siblings[i];
                    characters = entity.m_characters;
                    int n = characters[1] - c;

                    if (n < 0) low = i + 1;
                    else if (n > 0) high = i;
                    else {
                        // Enters the scan below with j = 1, meaning characters[1] equals the
                        // current iterator character.
                        match = characters;
                        j = 1;
                        break found;
                    }
                } while (low != high);

                // No sibling has this low surrogate, so the iterator is restored and null is
                // returned.
                ci.setIndex(s);

                return longestMatch;
            }

            // Starts the scan at siblings[0], which is the table entry itself, with j = 0 because
            // characters[0] == c.
            i = 0;
            match = null;
            j = 0;
        }

        assert siblings[i] == entity;
        assert characters == entity.m_characters;

        // Siblings are sorted by characters. A positive n means this sibling's next char exceeds
        // the input, so no later sibling can match and the loop ends. A negative n moves on to the
        // next sibling at the same depth j.
        for (int n = 0;  n <= 0;  n = characters[j] - c) {
            if (n == 0) {
                // DONE is mapped to 0 so that characters[j] - c is positive and ends the scan at
                // the end of input. DONE's own high value would make n negative and keep scanning.
                if ((c = ci.next()) == CharacterIterator.DONE) c = 0;
                match = characters;
                j++;
                if (j < characters.length) continue;
                // Example: siblings "X", "XY" and input "XZ". "X" matches fully and is recorded
                // here, with s after X. Then 'Y' - 'Z' < 0, the siblings run out, and "X" is
                // returned.
                longestMatch = entity;
                s = ci.getIndex();
            }

            if (++i == length) break;

            entity = siblings[i];

            characters = entity.m_characters;

            // A later sibling may only continue if it shares the prefix matched so far. Index 0 is
            // equal across the whole group.
            for (int k = 1;  k < j;  ++k) {
                if (characters[k] != match[k]) {
                    ci.setIndex(s);
                    return longestMatch;
                }
            }
        }

        // Leaves the iterator just after the longest full match, or where it started if there was
        // none.
        ci.setIndex(s);

        return longestMatch;
    }

    /**
     * Reads "entities.json" from the working directory and sorts by name. It writes each entity as
     * a three-element array [position, name, characters], the format loadEntities reads. Failures
     * are only printed to standard error.
     */
    public static void main(String args[]) {
        List<Entity> entities = loadEntitiesFromJSON();

        entities.sort((Entity lhs, Entity rhs) -> compareByName(lhs, rhs));

        try (OutputStream os = Files.newOutputStream(Paths.get("entities.cbor"))) {
            CBOREncoder enc = new CBOREncoder(os);

            enc.beginEncoding();
            enc.encodeArray(entities, (e, entity) -> {
                e.beginOfArray(3);
                e.encodeInteger(entity.m_position);
                e.encodeString(entity.m_name);
                e.encodeString(entity.m_characters);
                e.endOfArray();
            });
            enc.endEncoding();
        } catch (IOException | GDREncodingException ex) {
            System.err.println(ex.toString());
        }
    }

    // --------------------------------------------------------------------------------------------
    // Private Methods
    // --------------------------------------------------------------------------------------------

    private Entity(short position, String name, List<Integer> codePoints, String characters) {
        // i is a mismatch flag. The UTF-16 characters must decode to exactly the given code
        // points, in order and with none left over. A missing "codepoints" or "characters" value
        // arrives as null and throws NullPointerException here.
        int i = 0;

        {
            Iterator<Integer> it = codePoints.iterator();

            for (int j = 0, n = characters.length();  j < n;  ) {
                int codePoint;

                codePoint = characters.codePointAt(j);
                j += Character.charCount(codePoint);
                if (!it.hasNext() || it.next() != codePoint) {
                    i = 1;
                    break;
                }
            }

            if (i != 0 || it.hasNext()) {
                throw new IllegalArgumentException(String.format(Locale.ROOT,
                        "code points and characters for '%s' do not match", name));
            }
        }

        m_position = position;
        m_name = name.toCharArray();
        m_characters = characters.toCharArray();
    }

    /**
     * Performs no cross-check; used for CBOR records that main has already validated.
     */
    private Entity(short position, String name, String characters) {
        m_position = position;
        m_name = name.toCharArray();
        m_characters = characters.toCharArray();
    }

    @Override
    public String toString() {
        StringBuilder buf;

        // The extra 3 chars are for the " (" and ")" around the characters.
        buf = new StringBuilder(m_name.length + m_characters.length + 3);
        buf.append(m_name).append(" (").append(m_characters).append(")");

        return buf.toString();
    }

    /**
     * Same lazy pattern as getSupportedEntities. Building calls that method while holding the same
     * monitor, which Java locks allow for the same thread.
     */
    private static Entity[] getEntitiesByCharacters() {
        Entity[] entities = s_entitiesByCharacters;

        if (entities == null) {
            synchronized (Entity.class) {
                if ((entities = s_entitiesByCharacters) == null) {
                    entities = buildEntitiesByCharacterHashTable();
                    s_entitiesByCharacters = entities;
                }
            }
        }

        return entities;
    }

    private static ImmutableList<Entity> loadEntities() {
        try (InputStream is = Entity.class.getResourceAsStream("entities.cbor")) {
            // A missing resource yields an empty list rather than an error.
            if (is == null) return Immutable.emptyList();

            CBORDecoder decoder = new CBORDecoder(is);

            decoder.beginDecoding();
            // The resource must already be sorted by name, because getInstance binary-searches it
            // without sorting.
            ImmutableList<Entity> entities = decoder.decodeArray(d -> {
                d.beginOfArray();
                short position = d.decodeShort();
                String name = d.decodeString();
                String characters = d.decodeString();
                d.endOfArray();

                return new Entity(position, name, characters);
            });
            decoder.endDecoding(true);

            return entities;
        } catch (IOException | GDRDecodingException ex) {
            throw new AssertionError(ex);
        }
    }

    private static List<Entity> loadEntitiesFromJSON() {
        try (InputStream is = Files.newInputStream(Paths.get("entities.json"))) {
            List<Entity> entities = new ArrayList<>();

            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            JSONDecoder decoder = new JSONDecoder(new ReaderSource(isr));
            decoder.setRecordFormat(JSONRecordFormat.SingleValue);

            // Input with no value yields an empty list.
            if (!decoder.beginDecoding()) return entities;

            short position = 0;

            try {
                String name;
                decoder.beginOfMap();
                // The top level is a map from entity name to an object. Within it only
                // "codepoints" and "characters" are read, and other keys are skipped.
                while (!decoder.tryEndOfMap()) {
                    String characters;
                    ImmutableList<Integer> codePoints;

                    name = decoder.decodeString();
                    codePoints = null;
                    characters = null;
                    decoder.beginOfMap();
                    while (!decoder.tryEndOfMap()) {
                        switch (decoder.decodeString()) {
                            case "codepoints":
                                codePoints = decoder.decodeArray(GDRDecoder::decodeInt);
                                break;
                            case "characters":
                                characters = decoder.decodeString();
                                break;
                            default:
                                decoder.skipItem();
                        }
                    }
                    // position counts entries in document order. It breaks ties among duplicate
                    // character sequences.
                    entities.add(new Entity(position++, name, codePoints, characters));
                }

                decoder.endDecoding(true);
            } catch (Throwable t) {
                decoder.abortDecoding();
                throw t;
            }

            return entities;
        } catch (IOException | GDRDecodingException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Entity[] buildEntitiesByCharacterHashTable() {
        Entity[] entities = getSupportedEntities().toArray(Entity[]::new);
        int length = entities.length;

        // A one-slot empty table keeps the power-of-two size and gives hashLookup a null slot, so
        // every lookup misses.
        if (length == 0) return new Entity[1];

        // After sorting, among entities with equal characters the one with a ';'-terminated name
        // comes first, and after that the one with the earliest position. That one survives
        // deduplication.
        Arrays.sort(entities, Entity::compareByCharacters);

        int i;
        Entity lhs, rhs;

        // remove entities with duplicate characters
        i = 0;
        // i is the write index. Only the first entity of each run of equal character sequences is
        // kept.
        lhs = entities[i++];
        for (int j = i;  j < length;  ++j) {
            rhs = entities[j];
            if (!Arrays.equals(lhs.m_characters, rhs.m_characters)) entities[i++] = lhs = rhs;
        }
        length = i;

        // group entities by their first character
        int count = 0;

        i = 0;
        // Entities sharing a first character are contiguous after the sort. Each group is reduced
        // to its first member, and for groups of two or more that member gets the sorted group as
        // m_siblings.
        do {
            lhs = entities[i];

            char c = lhs.m_characters[0];

            int j;

            for (j = i + 1;
                 j < length && entities[j].m_characters[0] == c;
                 ++j) ;

            if (j - i > 1) lhs.m_siblings = Arrays.copyOfRange(entities, i, j);

            entities[count++] = lhs;
            i = j;
        } while (i < length);
        length = count;

        // hashLookup only ends when it finds a match or a null slot, so the table must keep at
        // least one empty slot.
        Entity[] table = new Entity[Util.gHashTableSize(length)];

        for (i = 0;  i < length;  ++i) {
            lhs = entities[i];

            char c = lhs.m_characters[0];
            // First characters are unique after grouping, so every lookup here misses and ~ gives
            // the free slot.
            int e = ~hashLookup(table, c);

            table[e] = lhs;
        }

        return table;
    }

    /**
     * Looks up the entity whose first character is <code>c</code>.
     *
     * @return  the table index of the entity; otherwise the complement of the free slot
     */
    private static int hashLookup(Entity[] table, char c) {
        // Probe offsets grow by 1, 2, 3 and so on (triangular probing), which on a power-of-two
        // table visits every slot. Example: size 8 and c = 38. 38 * 17 = 646, and 646 & 7 = 6, so
        // the probes go to 6, then 7, then 1, then 4.
        assert Algorithm.gIsPowerOf2(table.length);

        int m = table.length - 1;
        int i = (c * 17) & m;

        for (int skip = 0;  table[i] != null;  ) {
            if (table[i].m_characters[0] == c) return i;
            i = (i + ++skip) & m;
        }

        return ~i;
    }

    /**
     * Lexicographic by UTF-16 code unit, with a proper prefix sorting first. This is the order
     * both main and getInstance rely on.
     */
    private static int compareByName(Entity lhs, Entity rhs) {
        char[] lhsName = lhs.m_name;
        char[] rhsName = rhs.m_name;
        int lhsLength = lhsName.length;
        int rhsLength = rhsName.length;
        int minLength = Math.min(lhsLength, rhsLength);

        for (int i = 0;  i < minLength;  ++i) {
            int n = lhsName[i] - rhsName[i];
            if (n != 0) return n;
        }

        return lhsLength - rhsLength;
    }

    private static int compareByName(Entity entity, CharSequence name) {
        char[] entityName = entity.m_name;
        int entityNameLength = entityName.length;
        int nameLength = name.length();
        int minLength = Math.min(entityNameLength, nameLength);

        for (int i = 0;  i < minLength;  ++i) {
            int n = entityName[i] - name.charAt(i);
            if (n != 0) return n;
        }

        return entityNameLength - nameLength;
    }

    private static int compareByCharacters(Entity lhs, Entity rhs) {
        char[] lhsCharacters = lhs.m_characters;
        char[] rhsCharacters = rhs.m_characters;
        int lhsLength = lhsCharacters.length;
        int rhsLength = rhsCharacters.length;
        int minLength = Math.min(lhsLength, rhsLength);
        int n;

        for (int i = 0;  i < minLength;  ++i) {
            if ((n = lhsCharacters[i] - rhsCharacters[i]) != 0) return n;
        }

        if ((n = lhsLength - rhsLength) != 0) return n;

        // names terminated by ';' come first
        char[] lhsName = lhs.m_name;
        char[] rhsName = rhs.m_name;
        lhsLength = lhsName.length;
        rhsLength = rhsName.length;
        // Gives 0 for a name ending in ';' and 1 otherwise, so ';' names sort first. It needs
        // non-empty names.
        n = ((lhsName[lhsLength - 1] == ';') ? 0 : 1) -
            ((rhsName[rhsLength - 1] == ';') ? 0 : 1);
        if (n != 0) return n;

        return Short.compare(lhs.m_position, rhs.m_position);
    }

    // --------------------------------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------------------------------

    private final short m_position;
    /**
     * Name as UTF-16 chars, the sort and search key for the name list.
     */
    private final char[] m_name;
    /**
     * Represented text as UTF-16 chars, which may be a surrogate pair or several characters.
     */
    private final char[] m_characters;
    /**
     * Non-null only on the first entity of a group of two or more sharing a first character, and
     * holds that group sorted by characters. It is written during the table build, before the
     * table is published through the volatile field.
     */
    private Entity[] m_siblings;
    /**
     * Lazily loaded, name-sorted list; null until first use.
     */
    private static volatile ImmutableList<Entity> s_entitiesByName;
    /**
     * Lazily built hash table indexed by first character, with a power-of-two length; null until
     * first use.
     */
    private static volatile Entity[] s_entitiesByCharacters;
}
