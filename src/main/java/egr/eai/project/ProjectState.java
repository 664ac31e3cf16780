package egr.eai.project;

import egr.eai.util.xml.AttributeParser;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProjectState")
@GDCType(module = "egr.eai.rpc.project")
public enum ProjectState {
    /**
     * Both values are stored externally, so changing one breaks reading existing data; each must
     * stay unique.
     */
    Undefined(0, "undef"),

    InProgress(1, "in-progress"),

    Offered(2, "offered"),

    Ordered(3, "ordered"),

    NotCommissioned(4, "not-commissioned"),

    ApprovalRequired(5, "approval-required"),

    WaitingForApproval(6, "waiting-for-approval"),

    ApprovalDenied(7, "approval-denied"),

    Approved(8, "approved");

    /**
     * Kept as a short; the constructor casts from int, so a value such as 32768 would wrap to
     * -32768.
     */
    private final short m_dbValue;
    private final String m_xmlValue;

    private static final Map<Short, ProjectState> s_byDBValue;
    private static final Map<String, ProjectState> s_byXMLValue;

    private static volatile AttributeParser<ProjectState> s_parser;

    static {
        // Enum static initializers run after all constants exist, so values() is complete when the
        // maps are built.
        ProjectState[] allVals = ProjectState.values();

        s_byDBValue = initByDBValueMap(allVals);
        s_byXMLValue = initByXMLValueMap(allVals);
    }

    private ProjectState(int dbValue, String xmlValue) {
        m_dbValue = (short) dbValue;
        m_xmlValue = xmlValue;
    }

    /**
     * Gets the project state value represented in storage.
     *
     * @return the short value for this enumeration
     */
    public short getDBValue() {
        return m_dbValue;
    }

    /**
     * Gets the XML string value representing this enumeration.
     *
     * @return the XML string value
     */
    public String getXMLValue() {
        return m_xmlValue;
    }

    /**
     * Creates a {@code ProjectState} from the specified short value.
     * 
     * @param dbv the stored value
     * @return the corresponding {@code ProjectState} enumeration
     * @throws IllegalArgumentException if no project state exists that matches
     *         {@code dbv}
     */
    public static ProjectState fromDBValue(short dbv)
            throws IllegalArgumentException {

        // dbv is boxed to Short for the lookup; a value with no constant, such as 9, throws.
        ProjectState v = s_byDBValue.get(dbv);

        if (v == null) {
            throw new IllegalArgumentException(
                    "dbv: invalid project state value: " + dbv);
        }

        return v;
    }

    /**
     * Creates a {@code ProjectState} from the specified string value.
     *
     * @param str the string value representing the state
     * @return the corresponding {@code ProjectState} enumeration
     * @throws IllegalArgumentException if no project state exists that matches
     *         {@code str}
     */
    public static ProjectState fromXMLValue(String str)
            throws IllegalArgumentException {
        // Matching is exact and case-sensitive: "ordered" maps to Ordered, "Ordered" throws; null
        // also ends in IllegalArgumentException.
        ProjectState v = s_byXMLValue.get(str);

        if (v == null) {
            throw new IllegalArgumentException(
                    "str: invalid project state: " + str);
        }

        return v;
    }

    /**
     * Gets an {@code AttributeParser} that can be used to parse a project state
     * from XML.
     *
     * @return the parser
     */
    public static AttributeParser<ProjectState> parser() {
        // Lazy creation without locking: two threads may each build a parser, but they behave
        // identically and volatile publishes one.
        AttributeParser<ProjectState> p = s_parser;

        if (p == null) {
            p = new AttributeParser<ProjectState>() {
                @Override
                public ProjectState parse(String str)
                        throws IllegalArgumentException {
                    return ProjectState.fromXMLValue(str);
                }
            };

            s_parser = p;
        }

        return p;
    }

    private static Map<Short, ProjectState> initByDBValueMap(
            ProjectState[] allVals) {
        Map<Short, ProjectState> map = new HashMap<>();

        for (ProjectState v : allVals) {
            // A duplicate value fails class initialization with an AssertionError naming the later
            // constant.
            if (map.put(v.getDBValue(), v) != null){
                throw new AssertionError(v);
            }
        }

        return map;
    }

    private static Map<String, ProjectState> initByXMLValueMap(
            ProjectState[] allVals) {
        Map<String, ProjectState> map = new HashMap<>();

        for (ProjectState v : allVals) {
            // Same check for XML strings; two constants sharing one string would make fromXMLValue
            // ambiguous.
            if (map.put(v.getXMLValue(), v) != null){
                throw new AssertionError(v);
            }
        }

        return map;
    }
}
