/*
 * Client side of the license manager: initialize asks the license server on the local host for a
 * client id and login challenge over ONC/RPC, answers with an MD5 hash of the challenge plus a
 * fixed key, and keeps the connection open. Lock, release and query requests all go through call,
 * which sends 16 fresh random bytes and the client id with each request and checks the server's
 * signature on successful results using one shared digest. A daemon thread sends keep alive calls
 * at a quarter of the expiration timeout and stops after ten successive failures. Feature versions
 * can be overridden per name pattern from an application property read during initialize.
 */
package egr.eai.impl.fw.licensing;

import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.licensing.ILicenseFeature;
import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.fw.licensing.ILicenseManagerClient;
import egr.eai.fw.licensing.ILicenseManagerInitialization;
import egr.eai.fw.licensing.LicAttribute;
import egr.eai.fw.licensing.LicenseManagerAuthenticationException;
import egr.eai.fw.licensing.LicenseManagerCommunicationException;
import egr.eai.types.Version;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.PatternMatcher;
import egr.generic.Strings;
import egr.generic.Timestamp;
import egr.generic.Tuple;
import egr.generic.Util;
import egr.licensing.service.Arguments;
import egr.licensing.service.Constants;
import egr.licensing.service.GetClientId_Args;
import egr.licensing.service.GetClientId_Result;
import egr.licensing.service.GetFeatures_Args;
import egr.licensing.service.GetFeatures_Result;
import egr.licensing.service.KeepAlive_Args;
import egr.licensing.service.KeepAlive_Result;
import egr.licensing.service.LockFeature_Args;
import egr.licensing.service.LockFeature_Result;
import egr.licensing.service.Login_Args;
import egr.licensing.service.Login_Result;
import egr.licensing.service.ReleaseFeature_Args;
import egr.licensing.service.ReleaseFeature_Result;
import egr.licensing.service.Result;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcException;

/**
 * Implements {@code ILicenseManager} by talking to the license server on the
 * local host via ONC/RPC.<br>
 * After login a daemon thread periodically sends keep alive calls to the server.
 */
class LicenseManagerClient implements ILicenseManager, ILicenseManagerInitialization, ILicenseManagerClient
{
	/**
	 * Deterministic: because the UUID is derived by name from a constant namespace, the same
	 * custom_key always yields the same bytes.
	 */
	@Override
	public byte[] identify ( final byte[] custom_key )
	{
		// Derive a name-based UUID from a fixed namespace UUID and the custom_key
		return Util.gUUIDtoBytes(Util.gUUIDfromName(new UUID(2475491640410787381L, -8561151432393117938L), custom_key));
	}

	/**
	 * Must succeed once before any lock, release or query call, and a second call after success
	 * throws. If it fails, the RPC client is closed and no keep alive thread starts, but m_app and
	 * the version overrides are already set.
	 */
	@Override
	public void initialize ( final IApplication app )
	throws LicenseManagerAuthenticationException, LicenseManagerCommunicationException
	{
		if (app == null)
			throw new NullArgumentException("app");
		if (m_initialized)
			throw new IllegalStateException("already initialized");

		m_app = app;
		// Needs m_app, so it runs after the assignment above.
		initializeFeatureVersions();

		OncRpcClient rpcc = null;

		try
		{
			// program number, program version, protocol (6 = TCP)
			rpcc = OncRpcClient.newOncRpcClient(InetAddress.getByName(null),
					1032602629, 1, 6);

			// ONC/RPC timeouts are in milliseconds, so this is ten minutes per call.
			rpcc.setTimeout(600000);

			final Pair<UUID, byte[]> clientId = getClientId(rpcc);

			final UUID client_id = clientId.getFirst();
			final byte[] login_challenge = clientId.getSecond();

			// calculate the hash for the login-call
			final MessageDigest hasher = m_md;
			// Clears earlier use of the shared digest, so the hash covers exactly the challenge
			// followed by the key, in that order.
			hasher.reset();
			hasher.update(login_challenge);
			hasher.update(SIGN_KEY);

			// login throws before the fields below are set, so a rejected login leaves the client
			// not logged in.
			login(rpcc, client_id, hasher.digest());
			m_rpcClient = rpcc;
			m_clientId = client_id;
			m_initialized = true;

			// everything done -> don't close rpcc client
			rpcc = null;
		}
		catch ( final UnknownHostException e )
		{
			throw new LicenseManagerCommunicationException(e, "unable to loookup 'localhost'");
		}
		catch ( final OncRpcException | IOException e )
		{
			throw new LicenseManagerCommunicationException(e, "failed to communicate with license server");
		}
		finally
		{
			// Non-null only when something above threw; a close failure is only logged so the
			// original exception still propagates.
			if (rpcc != null)
			{
				try { rpcc.close(); }
				catch ( final OncRpcException e ) { log().debug(e); }
			}
		}

		// Started only after a successful login, because keepAlive uses m_rpcClient and m_clientId
		// without checking them.
		m_keepAliveThread = new Thread("license manager keep alive")
		{
			@Override
			public void run () { LicenseManagerClient.this.keepAlive(); }
		};
		// As a daemon the thread does not keep the JVM running.
		m_keepAliveThread.setDaemon(true);
		m_keepAliveThread.start();
	}

	/**
	 * Uses the application's own key and vendor plus the current class filter, "*" unless changed.
	 */
	@Override
	public Pair<UUID, ILicenseFeature> lockFeature ( final String featureName, final Version featureVersion, final List<LicAttribute> licAttribs )
	throws LicenseManagerCommunicationException
	{
		return lockFeature(m_app.getApplicationKey(), m_app.getVendorKey(),
				m_classFilter, featureName, featureVersion, licAttribs);
	}
	/**
	 * Sent as procedure 3; returns the UUID the server gave this lock together with the granted
	 * feature.
	 */
	public Pair<UUID, ILicenseFeature> lockFeature ( final String appKey, final String featVendor,
	                                                 final String licClass, final String featName, final Version featVers,
	                                                 final List<LicAttribute> licAttribs )
	throws LicenseManagerCommunicationException
	{
		if ( m_rpcClient==null )
			throw new IllegalStateException("not logged in");

		// A version mapped from the feature_versions property wins over the caller's; e.g. with
		// the line "foo:2.0", locking "foo" at 1.0 sends 2.0.
		final Version featureVersionFromProperty = getFeatureVersion(featName);
		final Version featVers_;

		if (!featureVersionFromProperty.isNull())
			featVers_ = featureVersionFromProperty;
		else
			featVers_ = featVers;

		final LockFeature_Args  args   = new LockFeature_Args(getRandomBytes(), m_clientId, appKey, featVendor, licClass, featName, featVers_, licAttribs);
		final LockFeature_Result result = new LockFeature_Result();
		// call only verifies the signature; rethrow reports a server-side failure held in the
		// result.
		call(m_rpcClient, 3, 1, args, result).rethrow();

		return Tuple.create(result.getUUID(), result.getFeature());
	}

	@Override
	public void releaseFeature ( final UUID featureId )
	throws LicenseManagerCommunicationException
	{
		if (m_rpcClient==null)
			throw new IllegalStateException("not logged in");

		final ReleaseFeature_Args  args   = new ReleaseFeature_Args(getRandomBytes(), m_clientId, featureId);
		final ReleaseFeature_Result result = new ReleaseFeature_Result();

		call(m_rpcClient, 4, 1, args, result).rethrow();
	}

	/**
	 * Same defaults as the short lockFeature; sent as procedure 5.
	 */
	public List<? extends ILicenseFeature> getFeatures ( final String featName_Filter, final Version featVers_Filter )
	throws LicenseManagerCommunicationException
	{
		return getFeatures(m_app.getApplicationKey(), m_app.getVendorKey(),
				m_classFilter, featName_Filter, featVers_Filter);
	}

	public List<? extends ILicenseFeature> getFeatures ( final String appKey, final String licFilterVendor, final String licClass,
	                                                     final String featName_Filter, final Version featVers_Filter )
	throws LicenseManagerCommunicationException
	{
		if (m_rpcClient==null)
			throw new IllegalStateException("not logged in");

		final GetFeatures_Args  args   = new GetFeatures_Args(getRandomBytes(), m_clientId, appKey, licFilterVendor, licClass, featName_Filter, featVers_Filter);
		final GetFeatures_Result result = new GetFeatures_Result();
		call(m_rpcClient, 5, 1, args, result).rethrow();

		return result.getFeatures();
	}

	/**
	 * Affects later calls made through the short lockFeature and getFeatures overloads.
	 */
	public void setLicenseClassFilter ( final String classFilter )
	{
		if (classFilter==null)
			throw new NullArgumentException("classFilter");
		m_classFilter = classFilter;
	}

	private ILogger log () { return Logger.get(m_app, LOG_FACILITY.get()); }
	/**
	 * Builds an ordered list of pattern-to-version overrides; lines without ':' or with an
	 * unparsable version are reported and skipped. If the application does not support properties,
	 * the list stays empty.
	 */
	private void initializeFeatureVersions ()
	{
		try
		{
			final String propStr = m_app.getProperties().getProperty(
					"egr.eai.fw.licensing.feature_versions", "");

			if (propStr.isEmpty())
				return;

			final String[] maps = Strings.gSplit(propStr, '\n', true);

			if (maps.length==0)
				return;

			// Built locally and assigned at the end, so m_featureVersions is only replaced by a
			// finished list.
			final List<Pair<PatternMatcher, Version>> m_featureVers = new ArrayList<>(maps.length);

			// each line has the form "<feature name pattern>:<version>"
			for ( final String map : maps )
			{
				try
				{
					// Splits at the first ':', so "a.b:1.2" gives pattern "a.b" and version "1.2";
					// any later ':' goes to Version.parse.
					final int i = map.indexOf(':');
					if (i==-1)
						throw new ParseException("", 0);

					final String pattern = map.substring(0, i);
					final Version version = Version.parse(map.substring(i + 1));
					final PatternMatcher pMatcher = new PatternMatcher(pattern, '\ufffe', '.');

					m_featureVers.add(new Pair<PatternMatcher, Version>(pMatcher, version));
				}
				catch ( final ParseException e )
				{ Notification.error(log(), i18n("Invalid license feature version mapping: %1").arg(map)); }
			}

			m_featureVersions = m_featureVers;
		}
		catch ( final OperationNotSupportedException e ) {}
	}
	/**
	 * The first matching line in property order wins; Version.NULL means no override.
	 */
	private Version getFeatureVersion ( final String featureName )
	{
		for ( final Pair<PatternMatcher, Version> mapping : m_featureVersions )
			if (mapping.getFirst().match(featureName))
				return mapping.getSecond();
		return Version.NULL;
	}
	/**
	 * Procedure 1, run on the client before it is stored; returns the id the server assigns and
	 * the challenge the login hash must cover.
	 */
	private Pair<UUID, byte[]> getClientId ( final OncRpcClient rpcc )
	throws LicenseManagerCommunicationException
	{
		final GetClientId_Args   args   = new GetClientId_Args(getRandomBytes());
		final GetClientId_Result result = new GetClientId_Result();
		call(rpcc, 1, 1, args, result).rethrow();

		return Tuple.create(result.getClientId(), result.getLoginChallenge());
	}
	/**
	 * Procedure 2; the server checks loginValidator against the challenge it issued.
	 */
	private void login ( final OncRpcClient rpcc, final UUID clientId, final byte[] loginValidator )
	throws LicenseManagerAuthenticationException, LicenseManagerCommunicationException
	{
		final Login_Args  args   = new Login_Args(getRandomBytes(), clientId, loginValidator);
		final Login_Result result = new Login_Result();
		call(rpcc, 2, 1, args, result).rethrow();
	}
	/**
	 * Each request gets 16 fresh bytes from SecureRandom; they travel in the args that call uses
	 * to seed the reply's signature check.
	 */
	private byte[] getRandomBytes ()
	{
		final byte[] rand = new byte[16];
		m_rnd.nextBytes(rand);
		return rand;
	}
	/**
	 * Synchronized so the keep alive thread and callers never overlap on the shared RPC client or
	 * the shared digest. Only successful results are signature-checked; a failed result is
	 * returned unchecked for the caller's rethrow.
	 */
	private synchronized <Args extends Arguments, Res extends Result> Res call ( final OncRpcClient rpcc,
	                                                                            final int procNumber, final int procVersion,
	                                                                            final Args args, final Res result )
	throws LicenseManagerCommunicationException
	{
		try { rpcc.call(procNumber, procVersion, args, result); }
		catch ( final OncRpcException e )
		{ throw new LicenseManagerCommunicationException(e, "failed to communicate with license server"); }

		if (result.success())
		{
			final MessageDigest h = m_md;
			args.initMessageDigest(h);
			if (!result.verifySignature(h))
				throw new LicenseManagerCommunicationException("message signature mismatch");
		}
		return result;
	}
	/**
	 * Sleeps a quarter of the expiration timeout between keep alives, so about four attempts fit
	 * in one period (e.g. a 60 s timeout gives 15 s sleeps). Ten successive RPC failures end the
	 * thread.
	 */
	private void keepAlive ()
	{
		int sleepFailures = 0;
		int rpcFailures   = 0;
		final long sleepMS = Constants.EXPIRATION_TIMEOUT.dividedBy(4).toMillis();
		while ( true )
		{
			final Timestamp start = Timestamp.now();
			try
			{
				// If interrupted, the loop still sends the keep alive below instead of skipping
				// it.
				Thread.sleep(sleepMS);
				sleepFailures = 0;
			}
			catch ( final InterruptedException e )
			{
				if (start.until(Timestamp.now()).getSeconds()<0 && ++sleepFailures==10)
				{
					Notification.error(log(), i18n(
							"Keep alive thread of license manager client terminating "+
							"due to too many successive interruptions of Thread.sleep()"));
					return;
				}
			}

			try
			{
				final KeepAlive_Args args = new KeepAlive_Args(getRandomBytes(), m_clientId);
				final KeepAlive_Result result = new KeepAlive_Result();
				call(m_rpcClient, 6, 1, args, result).rethrow();
				rpcFailures = 0;
			}
			catch ( final LicenseManagerCommunicationException e )
			{
				// Logs only the first error of a streak; any success resets the count.
				if (rpcFailures==0)
					log().debug(e);
				if (++rpcFailures==10)
				{
					Notification.error(log(), i18n(
							"Keep alive thread of license manager client terminating "+
							"due to too many successive RPC errors"));
					return;
				}
			}
		}
	}

	private static MsgStr i18n ( final String text ) { return Translator.i18n(LicenseManagerClient.class, text); }

	/**
	 * Set only after a successful login; blocks a second initialize.
	 */
	private boolean m_initialized;
	private IApplication m_app;
	private String                  m_classFilter    = "*";
	private List<Pair<PatternMatcher, Version>>
	                                m_featureVersions= Collections.emptyList();
	/**
	 * Source of the random bytes sent with every request.
	 */
	private final Random            m_rnd = new SecureRandom();
	/**
	 * One MD5 digest reused for the login hash and every reply check, so it must not be used by
	 * two threads at once.
	 */
	private final MessageDigest     m_md  = Util.gNewMD5MessageDigest();
	/**
	 * Null until login succeeds; the public methods throw IllegalStateException while it is null.
	 */
	private OncRpcClient            m_rpcClient;
	private UUID                    m_clientId;
	private Thread                  m_keepAliveThread;

	// key used to sign the login challenge
	private final static byte[] SIGN_KEY = { 0, 0, 0, 0, 0, 0, 0, 0,
	                                        0, 0, 0, 0, 0, 0, 0, 0 };
}
