/*
 * Creates and queries a licensing database on a JDBC connection: createSchema builds the licenses
 * schema, and the lookup methods turn customer numbers into address keys and address keys into
 * licensee keys. enableLicense ties a license row to a licensee (and, for host-locked licenses, to
 * a host), then reloads the license through the application's license manager to compute and store
 * its enabler code. Every method uses the single connection handed to the nested Factory, and
 * nothing here closes it. Lookups expect exactly one matching row and throw EAIException for none
 * or several; SQL errors are wrapped in EAIException.
 */
package egr.eai.impl.fw.licensing;

import egr.eai.exceptions.EAIException;
import egr.eai.fw.IApplication;
import egr.eai.fw.licensing.EnablerCode;
import egr.eai.fw.licensing.IDefaultLicenseManager;
import egr.eai.fw.licensing.ILicense;
import egr.eai.fw.licensing.ILicenseDatabase;
import egr.eai.fw.licensing.LicenseDatabaseFactory;
import egr.epr.HostId;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.ParsePosition;

/**
* Implementation of the {@link ILicenseDatabase} interface.
**/
class LicenseDatabase implements ILicenseDatabase {
//private data:
	
	private final IApplication m_app;
	/**
	 * Shared by all methods, including the license reload in getLicenseObjectForKey, so reads made
	 * after an update on this connection go through the same session; this class never closes or
	 * commits it except in enableLicense when okToCommit is set.
	 */
	private final Connection m_conn;
	
//construction:
	
	private LicenseDatabase(IApplication app, Connection conn) {
		m_app = app;
		m_conn = conn;
	}
	
//interface implementation:
		
	public @Override void createSchema() throws EAIException {
		// One Statement runs every DDL batch in order; the order matters because later tables
		// carry foreign keys to earlier ones (applications to vendors, license_templates to
		// app_versions and classes, licenses to generation_sets and licensees). The SQL uses
		// PostgreSQL syntax (serial, ::bpchar casts, WITH OIDS) and expects the roles licadm and
		// licuser to exist.
		try (Statement s = m_conn.createStatement()) {
			s.execute("CREATE SCHEMA licenses AUTHORIZATION licadm; "
					+ "GRANT USAGE ON SCHEMA licenses TO licuser;");
			// The featuretype domain must exist before license_template_features, whose type
			// column uses it; it defaults to 'F'.
			s.execute("CREATE DOMAIN licenses.featuretype AS character(1) "
					+ "DEFAULT 'F'::bpchar; "
					+ "ALTER DOMAIN licenses.featuretype OWNER TO licadm;");
			s.execute("CREATE TABLE licenses.addresses ("
					+ "    \"key\" integer PRIMARY KEY, "
					+ "    first_name text, "
					+ "    second_name text, "
					+ "    last_name text, "
					+ "    email text, "
					+ "    home_phone text, "
					+ "    work_phone text, "
					+ "    fax text, "
					+ "    pager text, "
					+ "    mobile text, "
					+ "    job_function text, "
					+ "    organization text, "
					+ "    company text, "
					+ "    street_addr text, "
					+ "    city text, "
					+ "    state_or_province text, "
					+ "    city_code text, "
					+ "    po_box text, "
					+ "    zip_city text, "
					+ "    zip_po_box text, "
					+ "    web_page text, "
					+ "    custom1 text, "
					+ "    custom2 text, "
					+ "    custom3 text, "
					+ "    custom4 text, "
					+ "    notes text, "
					+ "    salutation text, "
					+ "    \"language\" character(2), "
					+ "    country character(2), "
					+ "    customer_no text); "
					+ "ALTER TABLE licenses.addresses OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE "
					+ "licenses.addresses TO licuser;");
			s.execute("CREATE TABLE licenses.vendors ("
					+ "    \"key\" serial PRIMARY KEY, "
					+ "    id character(32) NOT NULL, "
					+ "    \"name\" text NOT NULL, "
					+ "    \"comment\" text); "
					+ "ALTER TABLE licenses.vendors OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE "
					+ "licenses.vendors TO licuser;");
			s.execute("CREATE TABLE licenses.applications ("
					+ "    \"key\" serial PRIMARY KEY, "
					+ "    id character(32) NOT NULL, "
					+ "    \"name\" text NOT NULL, "
					+ "    \"comment\" text, "
					+ "    vendor integer NOT NULL, "
					+ "    FOREIGN KEY (vendor) REFERENCES licenses.vendors"
					+ " (\"key\")); ALTER TABLE licenses.applications OWNER TO"
					+ " licadm; GRANT SELECT, INSERT, UPDATE ON TABLE "
					+ "licenses.applications TO licuser;");
			s.execute("CREATE TABLE licenses.app_versions ("
					+ "    \"key\" serial PRIMARY KEY,"
					+ "    application integer NOT NULL, "
					+ "    \"version\" character(16) NOT NULL, "
					+ "    release_date date NOT NULL, "
					+ "    \"comment\" text, "
					+ "    FOREIGN KEY (application) REFERENCES "
					+ "licenses.applications (\"key\"), "
					+ "    UNIQUE (application, \"version\")); "
					+ "ALTER TABLE licenses.app_versions OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE "
					+ "licenses.app_versions TO licuser;");
			s.execute("CREATE TABLE licenses.classes ("
					+ "    \"key\" serial PRIMARY KEY, "
					+ "    id character(32) NOT NULL, "
					+ "    \"name\" text NOT NULL, "
					+ "    \"comment\" text); "
					+ "ALTER TABLE licenses.classes OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE "
					+ "licenses.classes TO licuser;");
			s.execute("CREATE TABLE licenses.distributors ("
					+ "    \"key\" serial PRIMARY KEY, "
					+ "    address integer NOT NULL UNIQUE, "
					+ "    FOREIGN KEY (address) REFERENCES "
					+ "licenses.addresses (\"key\")); "
					+ "ALTER TABLE licenses.distributors OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE "
					+ "licenses.distributors TO licuser;");
			s.execute("CREATE TABLE licenses.features ("
					+ "    \"key\" serial PRIMARY KEY, "
					+ "    id text NOT NULL, "
					+ "    \"comment\" text, "
					+ "    has_version boolean NOT NULL, "
					+ "    \"name\" text NOT NULL); "
					+ "ALTER TABLE licenses.features OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE licenses.features"
					+ " TO licuser;");
			s.execute("CREATE TABLE licenses.feature_versions ("
					+ "    \"key\" serial PRIMARY KEY, "
					+ "    feature integer NOT NULL, "
					+ "    \"version\" character(16) NOT NULL, "
					+ "    release_date date NOT NULL, "
					+ "    \"comment\" text, "
					+ "    FOREIGN KEY (feature) REFERENCES licenses"
					+ ".features (\"key\"), "
					+ "    UNIQUE (feature, \"version\")); "
					+ "ALTER TABLE licenses.feature_versions OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE licenses"
					+ ".feature_versions TO licuser;");
			// from_version and version both point into app_versions, so a template names a version
			// range of one application; variable_exp defaults to 0, and enableLicense refuses any
			// license whose template sets it non-zero.
			s.execute("CREATE TABLE licenses.license_templates ("
					+ "    \"key\" serial PRIMARY KEY, "
					+ "    application integer NOT NULL, "
					+ "    from_version integer, "
					+ "    \"version\" integer NOT NULL, "
					+ "    exp_time integer NOT NULL, "
					+ "    \"comment\" text, "
					+ "    \"name\" text NOT NULL, "
					+ "    num_licenses integer NOT NULL, "
					+ "    host_locked boolean NOT NULL, "
					+ "    \"class\" integer NOT NULL, "
					+ "    variable_exp smallint DEFAULT 0, "
					+ "    FOREIGN KEY (application) REFERENCES licenses"
					+ ".applications (\"key\"), "
					+ "    FOREIGN KEY (from_version) REFERENCES licenses"
					+ ".app_versions (\"key\"), "
					+ "    FOREIGN KEY (\"version\") REFERENCES licenses"
					+ ".app_versions (\"key\"), "
					+ "    FOREIGN KEY (\"class\") REFERENCES licenses"
					+ ".classes (\"key\")); "
					+ "ALTER TABLE licenses.license_templates OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE licenses"
					+ ".license_templates TO licuser;");
			s.execute("CREATE TABLE licenses.generation_sets ("
					+ "    \"key\" integer PRIMARY KEY, "
					+ "    gen_date date NOT NULL, "
					+ "    distributor integer NOT NULL, "
					+ "    lic_tmpl integer NOT NULL, "
					+ "    lic_count integer NOT NULL, "
					+ "    customer_no integer, "
					+ "    order_no character(25), "
					+ "    FOREIGN KEY (distributor) REFERENCES licenses"
					+ ".distributors (\"key\"), "
					+ "    FOREIGN KEY (lic_tmpl) REFERENCES licenses"
					+ ".license_templates (\"key\")); "
					+ "ALTER TABLE licenses.generation_sets OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE licenses"
					+ ".generation_sets TO licuser;");
			s.execute("CREATE TABLE licenses.license_template_features "
					+ "("
					+ "    \"key\" serial PRIMARY KEY, "
					+ "    lic_tmpl integer NOT NULL, "
					+ "    \"type\" licenses.featuretype NOT NULL, "
					+ "    feature integer NOT NULL, "
					+ "    from_version integer, "
					+ "    \"version\" integer, "
					+ "    exp_time integer, "
					+ "    num_licenses integer, "
					+ "    attributes text, "
					+ "    FOREIGN KEY (lic_tmpl) REFERENCES licenses"
					+ ".license_templates (\"key\"), "
					+ "    FOREIGN KEY (feature) REFERENCES licenses"
					+ ".features (\"key\"), "
					+ "    FOREIGN KEY (from_version) REFERENCES licenses"
					+ ".feature_versions (\"key\"), "
					+ "    FOREIGN KEY (\"version\") REFERENCES licenses"
					+ ".feature_versions (\"key\")); "
					+ "ALTER TABLE licenses.license_template_features OWNER TO "
					+ "licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE licenses"
					+ ".license_template_features     TO licuser;");
			s.execute("CREATE TABLE licenses.licensees ( "
					+ "  \"key\" serial PRIMARY KEY, "
					+ "   address integer NOT NULL UNIQUE, "
					+ "   FOREIGN KEY (address) REFERENCES licenses.addresses "
					+ "(\"key\")); "
					+ "ALTER TABLE licenses.licensees OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE licenses"
					+ ".licensees TO licuser;");
			// The license column is unique, which is what lets enableLicense find one row by
			// license string; licensee, hostname, hostid, enable_date and enable_code stay empty
			// until the license is enabled.
			s.execute("CREATE TABLE licenses.licenses ("
					+ "    \"key\" serial PRIMARY KEY, "
					+ "    license character(29) NOT NULL UNIQUE, "
					+ "    hostname text, "
					+ "    hostid character(19), "
					+ "    licensee integer, "
					+ "    enable_date date, "
					+ "    application integer NOT NULL, "
					+ "    gen_set integer NOT NULL, "
					+ "    enable_code character(19), "
					+ "    pending boolean DEFAULT false, "
					+ "    FOREIGN KEY (application) REFERENCES licenses"
					+ ".applications (\"key\"), "
					+ "    FOREIGN KEY (gen_set) REFERENCES licenses"
					+ ".generation_sets (\"key\"), "
					+ "    FOREIGN KEY (licensee) REFERENCES licenses"
					+ ".licensees (\"key\")); "
					+ "ALTER TABLE licenses.licenses OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE licenses"
					+ ".licenses TO licuser;");
			s.execute("CREATE TABLE licenses.licenses_history ("
					+ "    \"key\" integer NOT NULL, "
					+ "    hostname text, "
					+ "    hostid character(19), "
					+ "    licensee integer NOT NULL, "
					+ "    enable_date date NOT NULL, "
					+ "    enable_code character(19) NOT NULL, "
					+ "    history_date date NOT NULL DEFAULT "
					+ "('now'::text)::date, "
					+ "    reason text) "
					+ "WITH OIDS; "
					+ "ALTER TABLE licenses.licenses_history OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE licenses"
					+ ".licenses_history TO licuser;");
			s.execute("CREATE TABLE licenses.\"version\" ( "
					+ " \"version\" integer NOT NULL"
					+ ") WITH OIDS; "
					+ "ALTER TABLE licenses.\"version\" OWNER TO licadm; "
					+ "GRANT SELECT, INSERT, UPDATE ON TABLE licenses"
					+ ".\"version\" TO licuser;");
		} catch (SQLException x) {
			// Any failing batch aborts the remaining ones, so the objects created before it stay
			// in the database.
			throw new EAIException(x, "failed to create database schema");
		}
	}
	
	/**
	 * Returns the address key of the one address row whose customer_no equals the argument; zero
	 * matches give an "unknown" error and two or more an "ambigous" one.
	 */
	public @Override int customerNumberToAddressKey(String customerNumber)
	throws EAIException {
		if (customerNumber == null) {
			throw new NullArgumentException("customerNumber");
		}
		try (PreparedStatement s = m_conn.prepareStatement(
		"SELECT key FROM licenses.addresses WHERE customer_no = ?;")) {
			s.setString(1, customerNumber);
			final ResultSet res = s.executeQuery();
			if (res.next()) {
				final int addrKey = res.getInt("key");
				// A second row means customer_no is not unique for this value, so the method
				// refuses to pick one.
				if (res.next()) {
					throw new EAIException("customer number '%s' is "
							+ "ambigous", customerNumber);
				}
				return addrKey;
			} else {
				throw new EAIException("customer number '%s' is unknown",
						customerNumber);
			}
		} catch (SQLException x) {
			throw new EAIException(x, "failed to lookup address key for "
					+ "customer number");
		}
	}
	
	/**
	 * Runs the loop at most twice: the first pass looks up the licensee row for the address; if
	 * none exists and create is true, it inserts one and loops again, because the new serial key
	 * is read back by the repeated SELECT rather than from the insert. For example, with create
	 * true and no row, pass one inserts, pass two returns the new key. With create false, or on a
	 * second miss, the loop breaks and the method throws "unknown".
	 */
	public @Override int addressKeyToLicenseeKey(int addressKey, boolean create)
	throws EAIException {
		try {
			for (;;) {
				try (PreparedStatement s = m_conn.prepareStatement(
				"SELECT key FROM licenses.licensees WHERE address = ?;")) {
					s.setInt(1, addressKey);
					final ResultSet res = s.executeQuery();
					if (res.next()) {
						final int licnseKey = res.getInt("key");
						if (res.next()) {
							throw new EAIException("address key '%d' is "
									+ "ambigous", addressKey);
						}
						return licnseKey;
					}
				}
				if (create) {
					// Cleared before the insert so a second miss ends the loop instead of
					// inserting again.
					create = false;
					try (PreparedStatement s = m_conn.prepareStatement(
					"INSERT INTO licenses.licensees (address) VALUES (?);")) {
						s.setInt(1, addressKey);
						s.executeUpdate();
					}
				} else {
					break;
				}
			}
		} catch (SQLException x) {
			throw new EAIException(x, "failed to lookup licensee key for "
					+ "address key");
		}
		throw new EAIException("address key '%d' is unknown", addressKey);
	}
	
	/**
	 * Enables one license: validates the inputs, finds the license row, reads host_locked and
	 * variable_exp from its template through the generation set, writes licensee, host data and
	 * today's date, then reloads the license to compute and store its enabler code and clear
	 * pending. The transaction is committed here only when okToCommit is true; otherwise the
	 * caller decides.
	 */
	public @Override void enableLicense(String licenseKey, String hostName,
	String hostId, int licenseeKey, boolean okToCommit) throws EAIException {
		if (licenseKey == null) {
			throw new NullArgumentException("licenseKey");
		}
		if (hostName != null) {
			// The hostname is lowercased before both validation and storage, so "BuildHost" is
			// stored as "buildhost".
			hostName = Strings.gToLower(hostName);
			if (!isValidHostName(hostName)) {
				throw new EAIException("'%s' is not a valid hostname", hostName);
			}
		}
		if (hostId != null) {
			try {
				// The parsed value is discarded; the call only checks that the host-ID text
				// parses, turning a ParseException into EAIException.
				HostId.parseString(hostId, new ParsePosition(0));
			} catch (ParseException x) {
				throw new EAIException(x, "'%s' is not a valid host-ID",
						hostId);
			}
		}
		try {
			final int licKey;
			try (PreparedStatement s = m_conn.prepareStatement(
			"SELECT key FROM licenses.licenses WHERE license = ?;")) {
				s.setString(1, licenseKey);
				final ResultSet res = s.executeQuery();
				if (res.next()) {
					licKey = res.getInt("key");
				} else {
					throw new EAIException("license key '%s' is unknown",
							licenseKey);
				}
			}
			final boolean hostLocked;
			final boolean varExp;
			// Follows licenses.gen_set to generation_sets.lic_tmpl and then to license_templates
			// to get the host-lock and variable-expiry flags of the template the license was
			// generated from.
			try (PreparedStatement s = m_conn.prepareStatement(
			"SELECT host_locked, variable_exp FROM ("
				+"SELECT lic_tmpl "
				+"      FROM (SELECT gen_set "
				+"            FROM licenses.licenses WHERE key = ?) AS l "
				+"      JOIN licenses.generation_sets AS gs ON l.gen_set = "
				+"gs.key) AS l JOIN licenses.license_templates AS lt ON l."
				+"lic_tmpl = lt.key;")) {
				s.setInt(1, licKey);
				final ResultSet res = s.executeQuery();
				if (res.next()) {
					hostLocked = res.getBoolean("host_locked");
					// variable_exp is a smallint, so any non-zero value counts as true.
					varExp = res.getShort("variable_exp") != 0;
				} else {
					throw new EAIException("failed to determine whether this is"
							+" a host-locked license");
				}
			}
			if (varExp) {
				throw new EAIException("can't enable licenses with variable "
						+"expiration time");
			}
			// A license that is not host-locked gets its host columns cleared even if a hostname
			// and host-ID were passed; a host-locked one needs both, otherwise the method throws
			// before touching the row.
			if (!hostLocked) {
				try (PreparedStatement s = m_conn.prepareStatement(
				"UPDATE licenses.licenses SET "
					+"hostname = NULL, "
					+"hostid = NULL, "
					+"licensee = ?, "
					+"    enable_date = CURRENT_DATE "
				+"WHERE key = ?;")) {
					s.setInt(1, licenseeKey);
					s.setInt(2, licKey);
					s.executeUpdate();
				}
			} else if (hostName != null && hostId != null) {
				try (PreparedStatement s = m_conn.prepareStatement(
				"UPDATE licenses.licenses SET "
					+"hostname = ?, "
					+"hostid = ?, "
					+"licensee = ?, "
					+"    enable_date = CURRENT_DATE "
				+"WHERE key = ?;")) {
					s.setString(1, hostName);
					s.setString(2, hostId);
					s.setInt(3, licenseeKey);
					s.setInt(4, licKey);
					s.executeUpdate();
				}
			} else {
				throw new EAIException("must specify hostname and host-ID to"
						+" enable host-locked licenses");
			}
			// The reload happens after the UPDATE on the same connection, so the loaded license
			// reflects the new licensee, host and date that updateEnablerCode works from.
			final ILicense license = getLicenseObjectForKey(licenseKey);
			license.updateEnablerCode();
			final EnablerCode enblrCode = license.getEnablerCode();
			try (PreparedStatement s = m_conn.prepareStatement(
			"UPDATE licenses.licenses SET "
				+"enable_code = ?, "
				+"pending = false "
			+"WHERE key = ?;")) {
				s.setString(1, enblrCode.formatString());
				s.setInt(2, licKey);
				s.executeUpdate();
			}
			// Without a commit the updates stay in the connection's open transaction, so a caller
			// passing false can group several enables and commit or roll back together.
			if (okToCommit) {
				m_conn.commit();
			}
		} catch (SQLException x) {
			throw new EAIException(x, "failed to enable license due to "
					+"database access error");
		}
	}
	
	/**
	 * Casts the application's license manager to IDefaultLicenseManager and loads the license
	 * through this connection, so the load can see rows this class has changed but not yet
	 * committed.
	 */
	private ILicense getLicenseObjectForKey(String licenseKey)
	throws EAIException {
		// returns license information as retrieved from the database...
		return ((IDefaultLicenseManager) m_app.getLicenseManager())
				.loadLicenseFromDB(m_conn, licenseKey);
	}
	
//implementation:
	
	private static boolean isValidHostName(String hostName) {
		// Accepts "*" as is; any other name must be non-empty and each character must either be
		// '-' or '_' or pass CType.isAsciiAlNum. For example, "build-01" passes, while "build 01"
		// fails on the space.
		if (Strings.gIsNullOrEmpty(hostName)) {
			return false;
		}
		if (hostName.equals("*")) {
			return true;
		}
		final int n = hostName.length();
		for (int i = 0; i < n; ++i) {
			final char ref = hostName.charAt(i);
			if (!CType.isAsciiAlNum(ref) && ref != '-' && ref != '_') {
				return false;
			}
		}
		return true;
	}
	
//nested types:
	
	public static final class Factory extends LicenseDatabaseFactory {
		/**
		 * The only way to obtain a LicenseDatabase, since its constructor is private; both
		 * arguments are required and null for either throws NullArgumentException.
		 */
		public @Override ILicenseDatabase _newInstance(IApplication app,
				Connection conn) {
			if (app == null) {
				throw new NullArgumentException("app");
			} else if (conn == null) {
				throw new NullArgumentException("conn");
			} else {
				return new LicenseDatabase(app, conn);
			}
		}
	}
	
}
