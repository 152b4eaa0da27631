// Stand-in for nl.owlstead.jscl.CipherTextSource (the library is not served): only the members Cryptonite uses.
package nl.owlstead.jscl;

/**
 * Gives the ciphertext (or plaintext) to process.
 */
public interface CipherTextSource {
    byte[] getCipherText();
}
