// Stand-in for nl.owlstead.jscl.SaltSource (the library is not served): only the members Cryptonite uses.
package nl.owlstead.jscl;

/**
 * Gives the salt for key derivation.
 */
public interface SaltSource {
    byte[] getSalt();
}
