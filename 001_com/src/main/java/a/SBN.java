/*
 * Declares two static native methods; their behaviour is implemented outside Java code.
 */
package a;

public class SBN {

    public static native void sni(long env);

    public static native byte[] m(byte[] classBytes);

}
