/*
 * Immutable description of a project number scheme: an id, a pattern, a numeric range with the
 * next value, an optional current year and an optional time zone. The constructor rejects only
 * null references. minValue, maxValue and nextValue are stored as given, with no check of their
 * order. The zone is kept as a ZoneId but serialized as its string id, and the factory parses it
 * back.
 */
package egr.eai.project.store;

import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.time.ZoneId;
import java.util.Optional;
import java.util.OptionalInt;

@GDCType(
        extensible = false,
        factoryClass = ProjectNumberScheme.GDCFactory.class,
        module = "egr.eai.rpc.project.store")
public final class ProjectNumberScheme {
    public ProjectNumberScheme(String id, String pattern, long minValue, long maxValue, long nextValue, OptionalInt currYear,
            Optional<ZoneId> zoneId) {
        if (id == null) throw new NullArgumentException("id");
        if (pattern == null) throw new NullArgumentException("pattern");
        if (currYear == null) throw new NullArgumentException("currYear");
        if (zoneId == null) throw new NullArgumentException("zoneId");

        m_id = id;
        m_pattern = pattern;
        m_minValue = minValue;
        m_maxValue = maxValue;
        m_nextValue = nextValue;
        m_currYear = currYear;
        m_zoneId = zoneId;
    }

    @GDCElement(id = 1)
    public String getId() {return m_id;}

    @GDCElement(id = 2)
    public String getPattern() {return m_pattern;}

    @GDCElement(id = 3, name = "minValue")
    public long getMinimumValue() {return m_minValue;}

    @GDCElement(id = 4, name = "maxValue")
    public long getMaximumValue() {return m_maxValue;}

    @GDCElement(id = 5)
    public long getNextValue() {return m_nextValue;}

    @GDCElement(id = 6)
    public OptionalInt getCurrentYear() {return m_currYear;}

    public Optional<ZoneId> getZoneId() {return m_zoneId;}

    /**
     * Serialized as the zone's id string; for example, ZoneId.of("Europe/Berlin") becomes
     * "Europe/Berlin". Empty stays empty.
     */
    @GDCElement(id = 7, name = "zoneId")
    public Optional<String> gdcGetZoneId() {return m_zoneId.map(v -> v.getId());}

    static final class GDCFactory {
        public String id;
        public String pattern;
        public long minValue, maxValue, nextValue;
        public OptionalInt currentYear;
        public Optional<String> zoneId;

        /**
         * ZoneId.of throws a DateTimeException for an unknown or malformed id, so a bad zoneId
         * fails here before the constructor runs. zoneId and currentYear must both be set.
         */
        ProjectNumberScheme createInstance() {
            return new ProjectNumberScheme(id, pattern, minValue, maxValue, nextValue, currentYear,
                    zoneId.map(v -> ZoneId.of(v)));
        }
    }

    private final String m_id;
    private final String m_pattern;
    private final long m_minValue;
    private final long m_maxValue;
    private final long m_nextValue;
    private final OptionalInt m_currYear;
    private final Optional<ZoneId> m_zoneId;
}
