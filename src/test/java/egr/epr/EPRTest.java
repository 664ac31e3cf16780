/*
 * Checks two lookups of this package. The first is the host id of the running machine, which must
 * come back equal on each call, survive a round trip through toString and parseString, and refuse
 * dongle queries. The second is the IANA character set table, reached by alias, registry name or
 * MIBenum.
 */
package egr.epr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParsePosition;

import org.junit.jupiter.api.Test;

class EPRTest {
    /**
     * The host id of this machine carries valid checksums, reads back from its text form, and
     * names no dongle.
     */
    @Test
    void hostIdOfThisMachineHasNoDongle() throws Exception {
        HostId id = EPR.getHostId();
        assertEquals(id, EPR.getHostId());
        assertEquals(id, HostId.parseString(id.toString(), new ParsePosition(0)));
        assertThrows(NoDongleHostIdException.class, id::getDongleType);
        assertThrows(NoDongleHostIdException.class, id::getDongleId);

        byte[] bits = id.get();
        // Flipping one bit in these bytes must make an id built from them fail as invalid, which
        // getDongleType reports ahead of the no-dongle case.
        bits[9] ^= 1;
        assertThrows(InvalidHostIdException.class, new HostId(bits)::getDongleType);
    }

    @Test
    void charsetsFromTheIanaTable() {
        IANACharset latin1 = IANACharset.forName("latin1");
        assertEquals("ISO_8859-1:1987", latin1.getName());
        assertEquals(4, latin1.getMIBenum());
        assertEquals("ISO-8859-1", latin1.getMimeName());
        assertEquals(latin1, IANACharset.forMIBenum(4));
        assertEquals(106, IANACharset.forName("UTF-8").getMIBenum());
        assertEquals("US-ASCII", IANACharset.forMIBenum(3).getJavaCharset().name());
    }
}
