// Stand-in for nl.owlstead.jscl.AssociatedDataSource (the library is not served): only the members Cryptonite uses.
package nl.owlstead.jscl;

/**
 * Gives the associated data that an AEAD mode authenticates without encrypting.
 */
public interface AssociatedDataSource {
    byte[] getAssociatedData();
}
