// Stand-in for nl.owlstead.jscl.CCMParameters (the library is not served): only the members Cryptonite uses.
package nl.owlstead.jscl;

/**
 * Parameters of a CCM (counter with CBC-MAC) operation.
 */
public interface CCMParameters {
    byte[] getNonce(int nonceSizeBytes);

    int getTagSizeBits();
}
