// Stand-in for nl.owlstead.jscl.bouncy.PKCS5S2_SHA256_ParametersGenerator (the library is not served).
package nl.owlstead.jscl.bouncy;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;

/**
 * PBKDF2 (PKCS #5 v2) with HMAC-SHA256: Bouncy Castle's generator given a SHA-256 digest. init and
 * generateDerivedMacParameters are Bouncy Castle's.
 */
public class PKCS5S2_SHA256_ParametersGenerator extends PKCS5S2ParametersGenerator {

    public PKCS5S2_SHA256_ParametersGenerator() {
        super(new SHA256Digest());
    }
}
