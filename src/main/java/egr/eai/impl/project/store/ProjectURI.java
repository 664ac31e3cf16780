/*
 * Builds, prints, compares and parses links that name a project by data domain, project group and
 * UUID, optionally pinned to a positive version. The public constructors validate their arguments
 * and take the data domain from the session, while decode validates a URI piece by piece and then
 * uses the private constructor, which only asserts. toString and encode share appendPath and
 * appendQueryParam, so both use the same path and query layout. Instances are immutable, and
 * equals, hashCode and compareTo all use the same four fields.
 */
package egr.eai.impl.project.store;

import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ISession;
import egr.eai.impl.project.db.ProjectData;
import egr.eai.impl.project.db.ProjectSettingsData;
import egr.eai.impl.project.db.VersionData;
import egr.eai.project.IProject;
import egr.eai.util.IDCheck;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Objects;
import java.util.UUID;

/**
 * Creates or parses project links.
 * <p>
 * The {@link URI} returned by {@link #encode()} is of the following
 * structure:
 * <pre>{@code
 * pst:/<data_domain>/<proj_group>/<proj_id>[?version=<version>]
 * }</pre>
 * For example:
 * <pre>{@code
 * pst:/users/genetic/5df9632d-a131-4647-a9c0-f200332bc389?version=1
 * |   |     |       |  |                                  |        |
 * |   |     |       |  project ID                         |        project version
 * |   |     |       project group                         |
 * |   |     data domain                                   |
 * |   |                                                   query component
 * |   URI path
 * URI scheme
 * }</pre>
 * <p>
 * If the first segment of the path is a hyphen, the data domain is empty
 * (default value). An empty path segment is not accepted.
 * <p>
 * If the version number is absent, the URI does not refer to a particular
 * version of the project.
 */
public final class ProjectURI implements Comparable<ProjectURI>
{
    public static final String SCHEME = "pst";
    /**
     * Never null; the empty string stands for the default domain and appears as "-" in the path.
     */
    public final String data_domain;
    public final String proj_group;
    public final UUID proj_id;
    /**
     * Null means the link names no particular version; otherwise every constructor path keeps it
     * positive.
     */
    public final Integer version;

    public ProjectURI(ISession session, ProjectData proj, VersionData data)
    {
        // proj and data are dereferenced before the delegated null checks run, so a null here
        // fails with a NullPointerException instead.
        this(session, proj.proj_group, proj.proj_id, data.version);
    }

    public ProjectURI(
        ISession session, String proj_group, UUID proj_id, Integer version)
    throws IllegalArgumentException
    {
        if (session == null) {
            throw new NullArgumentException("session");
        }
        if (proj_group == null) {
            throw new NullArgumentException("projGroup");
        }
        if (proj_id == null) {
            throw new NullArgumentException("projId");
        }
        if (!IDCheck.isValidProjectGroup(proj_group)) {
            throw new IllegalArgumentException("invalid project group");
        }
        if (version != null && version <= 0) {
            throw new IllegalArgumentException(
                "invalid project version (must be positive)");
        }
        // The domain is taken from the session, not from an argument, so links built this way
        // belong to the caller's domain.
        this.data_domain = session.getDataDomain();
        this.proj_group = proj_group;
        this.proj_id = proj_id;
        this.version = version;
    }

    /**
     * Performs no validation, so callers (decode, withoutVersion) must pass already checked
     * values; the asserts run only when assertions are enabled.
     */
    private ProjectURI(
        String data_domain, String proj_group, UUID proj_id, Integer version)
    {
        assert data_domain != null;
        assert proj_group != null;
        assert proj_id != null;
        this.data_domain = data_domain;
        this.proj_group = proj_group;
        this.proj_id = proj_id;
        this.version = version;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object other0)
    {
        // instanceof also rejects null, and because the class is final no subclass can break
        // symmetry.
        if (!(other0 instanceof ProjectURI)) {
            return false;
        }
        ProjectURI other = (ProjectURI) other0;
        return
            this.referencesSameProject(other) &&
            Objects.equals(this.version, other.version);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals; Objects.hashCode yields 0 for a null version.
        int code = 7;
        code = 83 * code + this.data_domain.hashCode();
        code = 83 * code + this.proj_group.hashCode();
        code = 83 * code + this.proj_id.hashCode();
        code = 83 * code + Objects.hashCode(this.version);
        return code;
    }

    @Override
    public String toString()
    {
        // Builds the text directly, whereas encode lets the URI constructor quote illegal
        // characters, so the two differ only if a segment holds such characters.
        StringBuilder sb = new StringBuilder();
        sb.append(SCHEME).append(':');
        this.appendPath(sb);
        if (this.version != null) {
            sb.append('?');
            appendQueryParam(sb, "version", this.version.toString());
        }
        return sb.toString();
    }

    @Override
    public int compareTo(ProjectURI other)
    {
        int dc = this.data_domain.compareTo(other.data_domain);
        if (dc != 0) {
            return dc;
        }
        int pcc = this.proj_group.compareTo(other.proj_group);
        if (pcc != 0) {
            return pcc;
        }
        int pic = this.proj_id.compareTo(other.proj_id);
        if (pic != 0) {
            return pic;
        }
        // Within one project, an unversioned link sorts before any numbered one: unversioned <
        // version 1 < version 2, consistent with equals.
        if (this.version != null && other.version != null) {
            return this.version.compareTo(other.version);
        }
        if (this.version == null && other.version == null) {
            return 0;
        }
        return this.version == null ? -1 : +1;
    }

    public ProjectURI withoutVersion()
    {
        // Returns this when already unversioned, which still equals the result a copy would give.
        return this.version != null
            ? new ProjectURI(
                this.data_domain, this.proj_group, this.proj_id, null)
            : this;
    }

    public boolean referencesSameProject(ProjectURI other)
    {
        // Unlike equals, ignores the version; other must not be null.
        return
            this.proj_id.equals(other.proj_id) &&
            this.data_domain.equals(other.data_domain) &&
            this.proj_group.equals(other.proj_group);
    }

    public boolean referencesProject(IProject proj, boolean ignoreVersion)
    {
        // A null version matches any project version, just as ignoreVersion does; e.g. version 2
        // against project version 3 with ignoreVersion false gives false.
        return
            proj != null &&
            proj.getProjectId().equals(this.proj_id) &&
            proj.getProjectGroup().equals(this.proj_group) &&
            proj.getSession().getDataDomain().equals(this.data_domain) && (
                ignoreVersion
                || this.version == null
                || proj.getProjectVersion() == this.version.intValue());
    }

    public URI encode()
    {
        StringBuilder pbuf = new StringBuilder();
        this.appendPath(pbuf);

        String query;
        if (this.version == null) {
            query = null;
        } else {
            // qbuf starts empty, so appendQueryParam adds no leading separator.
            StringBuilder qbuf = new StringBuilder();
            appendQueryParam(qbuf, "version", this.version.toString());
            query = qbuf.toString();
        }

        try {
            // The arguments are scheme, no authority, path, query and no fragment; the path
            // starting with '/' makes the URI hierarchical, which decode requires.
            return new URI(SCHEME, null, pbuf.toString(), query, null);
        } catch (URISyntaxException ex) {
            // The path always begins with '/' and there is no authority, so this syntax error is
            // not expected.
            throw new AssertionError(ex); // cannot happen
        }
    }

    public static URI encode(ISession session, ProjectSettingsData settings)
    {
        // Delegates to the ProjectData/VersionData constructor, so the settings' data domain is
        // not used; the session's is.
        return new ProjectURI(session, settings.project, settings.version)
            .encode();
    }

    public static ProjectURI decode(URI uri0)
    throws ArgumentException
    {
        URI uri = uri0;
        // getScheme is non-null only for absolute URIs, so this check must come before the scheme
        // comparison. A null uri0 fails here with a NullPointerException.
        if (!uri.isAbsolute()) {
            throw new ArgumentException("uri", "must be absolute");
        }
        if (!uri.getScheme().equals(SCHEME)) {
            throw new ArgumentException(
                "uri", "wrong scheme '%s'", uri.getScheme());
        }
        // An opaque form such as "pst:users/genetic/x" has no path and is rejected before path
        // parsing.
        if (uri.isOpaque()) {
            throw new ArgumentException("uri", "must not be opaque");
        }
        if (uri.getAuthority() != null) {
            throw new ArgumentException("uri", "must not have an authority");
        }
        if (uri.getFragment() != null) {
            throw new ArgumentException("uri", "must not have a fragment");
        }

        String path = uri.getPath();
        if (path == null) {
            throw new ArgumentException("uri", "path missing");
        }
        // The check expects an empty segment before the leading slash, so "/users/genetic/<uuid>"
        // gives four segments: "", "users", "genetic", "<uuid>".
        String[] segments = Strings.gSplit(path, '/');
        if (segments.length != 4 || !segments[0].isEmpty()) {
            throw new ArgumentException(
                "uri", "invalid path '%s'", path);
        }
        String data_domain = segments[1];
        String proj_group = segments[2];
        String proj_id_s = segments[3];

        // "-" is the default-domain marker written by appendPath; an empty segment, as in "//", is
        // rejected explicitly.
        if (data_domain.equals("-")) {
            data_domain = "";
        } else if (data_domain.isEmpty() || !IDCheck.isValidDataDomain(data_domain)) {
            throw new ArgumentException(
                "uri", "invalid data domain '%s'", data_domain);
        }
        if (!IDCheck.isValidProjectGroup(proj_group)) {
            throw new ArgumentException(
                "uri", "invalid project group '%s'", proj_group);
        }

        UUID proj_id;
        // Checked separately to give a clearer message than UUID.fromString would.
        if (proj_id_s.isEmpty()) {
            throw new ArgumentException(
                "uri", "project ID must not be empty");
        }
        try {
            proj_id = UUID.fromString(proj_id_s);
        } catch (IllegalArgumentException ex) {
            throw new ArgumentException(
                "uri", "project ID is not a valid UUID");
        }

        Integer version = null;
        String query = uri.getQuery();
        // A bare "?" with nothing after it is treated like no query, leaving the version null.
        if (Strings.gIsNullOrEmpty(query)) {
            // ok
        } else {
            // Parameters are separated by ';', matching appendQueryParam; each must contain '='.
            for (String param : Strings.gSplit(query, ';')) {
                int index = param.indexOf('=');
                if (index == -1) {
                    throw new ArgumentException(
                        "uri", "invalid query parameter '%s'", param);
                }
                String key = param.substring(0, index);
                String val = param.substring(index+1);
                switch (key) {
                case "version":
                    // A second version parameter is rejected even if it repeats the same value.
                    if (version != null) {
                        throw new ArgumentException(
                            "uri", "multiple version numbers");
                    }
                    // The leading-digit test rejects forms such as "+1", "-1" or " 1" before
                    // parsing; a parse failure is folded into the same invalid-number error.
                    if (!val.isEmpty() && CType.isAsciiDigit(val.charAt(0))) {
                        try {
                            version = Strings.gParseInt(val);
                        } catch (ParseException ex) {
                            version = null;
                        }
                    }
                    if (version == null) {
                        throw new ArgumentException(
                            "uri", "invalid version number '%s'", val);
                    }
                    // "0" passes the digit test and parses, so "version=0" is caught only here.
                    if (version <= 0) {
                        throw new ArgumentException(
                            "uri", "version %d out of range", version);
                    }
                    break;
                default:
                    // Unknown keys make the whole URI invalid instead of being ignored.
                    throw new ArgumentException(
                        "uri", "unknown query parameter '%s'", key);
                }
            }
        }
        // Every field is validated above, and the domain comes from the URI rather than a session.
        return new ProjectURI(data_domain, proj_group, proj_id, version);
    }

    private void appendPath(StringBuilder sb)
    {
        sb.append('/');
        // Writing "-" for the empty domain keeps the path free of an empty segment, which decode
        // would reject.
        sb.append(this.data_domain.isEmpty() ? "-" : this.data_domain);
        sb.append('/');
        sb.append(this.proj_group);
        sb.append('/');
        sb.append(this.proj_id);
    }

    private static void appendQueryParam(
        StringBuilder sb, String key, String val)
    {
        int length = sb.length();
        // A ';' is added only when the buffer is non-empty and does not end with '?', so the first
        // parameter after toString's '?' or in encode's fresh buffer gets none.
        if (length != 0 && sb.charAt(length-1) != '?') {
            sb.append(';');
        }
        sb.append(key).append('=').append(val);
    }
}
