// Stand-in for nl.owlstead.jscl.PBKDFParameters (the library is not served): only the members Cryptonite uses.
package nl.owlstead.jscl;

/**
 * Parameters of a password-based key derivation.
 */
public interface PBKDFParameters {
    int getIterations();

    int getKeySize();
}
