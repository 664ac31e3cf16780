/*
 * Keeps the server-side state of license clients and passes their feature requests to the license
 * manager. A client first receives a random ID and a 16-byte challenge from getClientId. It then
 * proves itself by sending the MD5 of the challenge followed by SIGN_KEY to login, and only then
 * may it lock, release and query features or send keep-alives. Each lookup of a client extends its
 * expiration time. expireClients, called periodically from the server's main loop, releases the
 * locks of clients that have gone quiet and forgets them. All public operations are synchronized
 * on the service, so the client map and each client's lock list are changed by one thread at a
 * time.
 */
package egr.licensing.server;

import egr.eai.fw.ILogger;
import egr.eai.fw.licensing.ILicenseFeature;
import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.fw.licensing.LicAttribute;
import egr.eai.fw.licensing.LicenseManagerAuthenticationException;
import egr.eai.fw.licensing.LicenseManagerCommunicationException;
import egr.eai.types.Version;
import egr.eai.util.Logger;
import egr.generic.DateTime;
import egr.generic.Pair;
import egr.generic.Timestamp;
import egr.generic.Tuple;
import egr.generic.Util;
import egr.licensing.service.Constants;
import egr.licensing.service.LicenseFeature;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

final class LicenseService
{
    private final LicenseServer m_app;
    
    private final ILicenseManager m_licMng;
    
    /**
     * SecureRandom, because the challenge must not be predictable by a client that has not yet
     * logged in.
     */
    private final Random m_random = new SecureRandom();
    
    /**
     * Registered clients by ID. An entry is added by getClientId and removed only by
     * expireClients.
     */
    private final HashMap<UUID, Client> m_clients = new HashMap<>();
    
    /**
     * Shared secret appended after the challenge when computing the expected login response.
     * Clients must hash the same bytes to log in.
     */
    private static final byte[] SIGN_KEY = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    
    LicenseService(LicenseServer app, ILicenseManager licMng)
    {
        assert app != null;
        assert licMng != null;
        
        m_app = app;
        m_licMng = licMng;
    }
    
    /**
     * Registers a new client with a random UUID and 16 random challenge bytes. The client counts
     * as not logged in for as long as its challenge is kept, and it expires like any other client
     * if it never logs in.
     */
    synchronized Pair<UUID, byte[]> getClientId()
    {
        UUID clientId = UUID.randomUUID();

        byte[] loginChal = new byte[16];
        m_random.nextBytes(loginChal);
        
        m_clients.put(clientId, new Client(clientId, loginChal));
        log().info("client %s: registered", clientId);
        
        return Tuple.create(clientId, loginChal);
    }

    /**
     * Recomputes MD5(challenge followed by SIGN_KEY) and compares it with the response in constant
     * shape via Arrays.equals. A null or wrong-length response simply mismatches. Clearing the
     * challenge marks the client as logged in, so a second login fails with IllegalStateException.
     */
    synchronized void login(UUID clientId, byte[] loginChalRes)
            throws LicenseManagerAuthenticationException
    {
        // getClient already extends the expiration, so even a failed login attempt keeps the
        // client registered for another timeout period.
        Client client = getClient(clientId);
        if (client == null) {
            throw new IllegalArgumentException("clientId");
        }
        
        if (client.loginChallenge == null) {
            throw new IllegalStateException("already logged in");
        }

        MessageDigest md5 = Util.gNewMD5MessageDigest();
        md5.update(client.loginChallenge);
        md5.update(SIGN_KEY);
        if (!Arrays.equals(loginChalRes, md5.digest())) {
            throw new LicenseManagerAuthenticationException("login signature mismatch");
        }

        client.updateExpirationTime();
        client.loginChallenge = null;

        log().info("client %s: logged in", clientId);
    }

    /**
     * Locks a feature through the license manager for a logged-in client. A non-null handle is
     * remembered in the client's list so expireClients can release it if the client disappears. A
     * null handle means the lock was refused. The feature description may still come back, and is
     * then logged as expired when its date lies before today, for example an expiration date of
     * yesterday.
     */
    synchronized Pair<UUID, LicenseFeature> lockFeature(
            UUID clientId,
            String vendor,
            String product,
            String edition,
            String featureName,
            Version version,
            List<LicAttribute> attributes)
    {
        try {
            Client client = getClient(clientId);
            if (client == null) {
                throw new IllegalArgumentException("clientId");
            }
            if (client.loginChallenge != null) {
                throw new IllegalStateException("not logged in");
            }

            Pair<UUID, ILicenseFeature> result = m_licMng.lockFeature(
                    vendor, product, edition, featureName, version, attributes);

            UUID handle = result.getFirst();
            ILicenseFeature lf = result.getSecond();

            LicenseFeature feature = lf != null ? new LicenseFeature(lf) : null;
            if (handle != null) {
                client.lockedFeatures.add(handle);
                log().info("client %s: feature %s locked (id=%s)", clientId, featureName, handle);
            } else {
                if (feature!= null) {
                    final DateTime expDate = feature.getExpirationDate();
                    final boolean hasExpTime = expDate != null;
                    final boolean isExpired = hasExpTime && expDate.compareTo(DateTime.today()) < 0;
                    log().info("client %s: feature %s not available%s", clientId, featureName, isExpired ? " (expired)" : "");
                }
            }

            return Tuple.create(handle, feature);
        } catch (LicenseManagerCommunicationException e) {
            // A communication failure is treated as impossible here and surfaces as an
            // AssertionError to the caller.
            throw new AssertionError("unexpected exception", e);
        }
    }

    /**
     * The manager releases the handle first, then the handle is dropped from the client's list. A
     * handle that is not in the list leaves the list unchanged, because remove(Object) deletes
     * only the first equal entry.
     */
    synchronized void releaseFeature(UUID clientId, UUID handle)
    {
        try {
            Client client = this.getClient(clientId);
            if (client == null) {
                throw new IllegalArgumentException("clientId");
            }
            if (client.loginChallenge != null) {
                throw new IllegalStateException("not logged in");
            }

            m_licMng.releaseFeature(handle);
            client.lockedFeatures.remove(handle);
            log().info("client %s: feature with id=%s released", clientId, handle);
        } catch (LicenseManagerCommunicationException e) {
            throw new AssertionError("unexpected exception", e);
        }
    }

    /**
     * Returns matching features as LicenseFeature copies, in the order the manager returns them,
     * for a logged-in client. It locks nothing and records nothing.
     */
    synchronized List<LicenseFeature> getFeatures(
            UUID clientId,
            String vendor,
            String product,
            String edition,
            String featureName,
            Version version)
    {
        try {
            Client client = this.getClient(clientId);
            if (client == null) {
                throw new IllegalArgumentException("clientId");
            }
            if (client.loginChallenge != null) {
                throw new IllegalStateException("not logged in");
            }

            List<? extends ILicenseFeature> features = m_licMng.getFeatures(
                    vendor, product, edition, featureName, version);

            ArrayList<LicenseFeature> result = new ArrayList<>(features.size());
            for (ILicenseFeature f : features)
                result.add(new LicenseFeature(f));

            return result;
        } catch (LicenseManagerCommunicationException e) {
            throw new AssertionError("unexpected exception", e);
        }
    }

    /**
     * Its only effect is the expiration refresh done inside getClient. The checks make an unknown
     * or not-logged-in client fail instead of being silently kept alive.
     */
    synchronized void keepAlive(UUID clientId)
    {
        Client client = this.getClient(clientId);
        if (client == null) {
            throw new IllegalArgumentException("clientId");
        }
        if (client.loginChallenge != null) {
            throw new IllegalStateException("not logged in");
        }
    }
    
    /**
     * Removes every client whose expiration time lies before now, and first releases each feature
     * handle it still holds. The iterator's remove is used so the map can shrink during the loop
     * without a ConcurrentModificationException.
     */
    synchronized void expireClients()
    {
        final Timestamp now = Timestamp.now();
        for (Iterator<Client> it = m_clients.values().iterator(); it.hasNext();) {
            final Client client = it.next();
            if (client.isExpired(now)) {
                log().info("client %s: expired", client.clientId);
                for (UUID handle : client.lockedFeatures) {
                    try {
                        m_licMng.releaseFeature(handle);
                        log().info("client %s: feature with id=%s released (by force)", client.clientId, handle);
                    } catch (LicenseManagerCommunicationException e) {
                        throw new AssertionError("unexpected exception", e);
                    }
                }
                it.remove();
                log().info("client %s: unregistered", client.clientId);
            }
        }
    }

    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }
    
    /**
     * Every successful lookup counts as client activity and pushes the expiration one timeout
     * period past the current time.
     */
    private Client getClient(UUID clientId)
    {
        Client result = m_clients.get(clientId);
        if (result != null) {
            result.updateExpirationTime();
        }
        return result;
    }
    
    /**
     * Per-client record. A non-null loginChallenge means the login has not happened yet, and
     * lockedFeatures holds the handles to release if the client expires.
     */
    private static final class Client
    {
        final UUID clientId;
        
        byte[] loginChallenge;
        
        /**
         * Handles are kept in lock order. The same handle can appear more than once if the manager
         * returns it more than once.
         */
        final ArrayList<UUID> lockedFeatures = new ArrayList<>();
        
        private Timestamp m_expirationTime;
        
        Client(UUID clientId, byte[] loginChallenge)
        {
            assert clientId != null;
            assert loginChallenge != null;
            
            this.clientId = clientId;
            this.loginChallenge = loginChallenge;
            
            this.updateExpirationTime();
        }
        
        /**
         * Sets the expiration to the current time plus Constants.EXPIRATION_TIMEOUT, counting from
         * this call rather than from the previous expiration time.
         */
        void updateExpirationTime()
        {
            Timestamp now = Timestamp.now();
            m_expirationTime = now.plus(Constants.EXPIRATION_TIMEOUT);
        }
        
        boolean isExpired(Timestamp at)
        {
            // Strictly before, so a client whose expiration time equals the check time is not yet
            // expired.
            return m_expirationTime.isBefore(at);
        }
    }
}
