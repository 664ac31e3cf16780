/*
 * Holds a formula's source lines as one newline-joined string. When a signature is given, it
 * verifies the lines against a built-in DSA public key before preparing an executable script. The
 * script is the source prefixed with JavaScript declarations that bind Money, Percentage and
 * Quantity to their Java classes, and unsigned formulas get an empty script. A failed check makes
 * the constructor throw InvalidSignatureException, so a signed instance exists only after
 * verification succeeded.
 */
package egr.eai.impl.basket.pricing;

import egr.eai.basket.pricing.IValueFormula;
import egr.eai.exceptions.InvalidSignatureException;
import egr.generic.Base64;
import egr.generic.Digest;
import egr.generic.Strings;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

final class Formula implements IValueFormula {

    Formula (List<String> listing, Digest signature)
    throws CharacterCodingException, InvalidSignatureException {
        // normalization
        int n = listing.size();
        // Trailing empty lines are dropped before joining and signing, so ["a", "b", "", ""]
        // becomes ["a", "b"]. The list is copied first, so the subList view refers to the copy,
        // not the caller's list.
        if (n != 0 && listing.get(n - 1).isEmpty()) {
            listing = new ArrayList<>(listing);
            do {
                // count the trailing empty lines
                --n;
            } while (n != 0 && listing.get(n - 1).isEmpty());

            // and drop them
            listing = listing.subList(0, n);
        }

        m_code = Strings.gJoin(listing, "\n");
        m_signature = signature;

        // verify signature
        if (m_signature != null) {
            verifySignature(listing);
            m_jsCode = prepareScript();
        } else {
            m_jsCode = "";
        }
    }


    public String getCode () { return m_code; }

    String getScript () { return m_jsCode; }

    Digest getSignature () { return m_signature; }



    /**
     * The signed data is each line encoded as UTF-8 followed by one '\n' byte, so ["a", "b"] is
     * checked as "a\nb\n", unlike m_code "a\nb". An unencodable character raises
     * CharacterCodingException. A missing algorithm or an unusable key is treated as impossible
     * and becomes an AssertionError.
     */
    private void verifySignature (List<String> listing)
    throws CharacterCodingException, InvalidSignatureException {
        final Signature sig;
        try {
            sig = Signature.getInstance("SHA1withDSA");
            sig.initVerify(s_publicSignatureKey);

            final CharsetEncoder enc = StandardCharsets.UTF_8.newEncoder();
            for (final String line : listing) {
                final CharBuffer buf = CharBuffer.wrap(line);
                sig.update(enc.reset().encode(buf));
                sig.update((byte) '\n');
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException ex) {
            throw new AssertionError(ex);
        }

        // A false verification result and a malformed signature both end in
        // InvalidSignatureException, with different messages.
        try {
            if (!m_signature.verifySignature(sig)) {
                throw new InvalidSignatureException("signature for formula does not verify");
            }
        } catch (SignatureException ex) {
            throw new InvalidSignatureException(ex, "signature for formula is invalid");
        }
    }

    private String prepareScript () {
        // The declarations sit on the same line as the first line of code, so the formula's own
        // line positions are unchanged.
        return "var Money      = Java.type(\"egr.eai.types.Money\"); "
               + "var Percentage = Java.type(\"egr.eai.types.Percentage\"); "
               + "var Quantity   = Java.type(\"egr.eai.types.Quantity\"); "
               + m_code;
    }



    private final String m_code;
    private final Digest m_signature;
    private final String m_jsCode;


    private static final PublicKey s_publicSignatureKey;

    static {
        // Decoded once at class load from Base64 and parsed as an X.509-encoded DSA public key.
        // Any failure throws AssertionError, and the class then fails to initialize.
        final String key = "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAD+YctSqd6lfmy1ro0FMHK77qCjjd7hN49e9atLiRFVo1sbnreGCevBCOvPPpK2NaimujQdjVybJru4NqJ8d96A+wb+Hn6UVCP9YtxMGuw9Wr/5tVexH3YDY06zKnWeoNY72vPElhbZNQS94m2wL8nSr7FqUpkR14q9SztAFXtW4=";
        try {
            final byte[] encoded = Base64.parse(key);
            s_publicSignatureKey = KeyFactory.getInstance("DSA").generatePublic(
                                         new X509EncodedKeySpec(encoded)
                                        );
        } catch (ParseException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
            throw new AssertionError(ex);
        }
    }
}
