package com.welbezo.common.util.crypto;

import com.welbezo.common.messages.CryptoProto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import nl.owlstead.jscl.AssociatedDataSource;
import nl.owlstead.jscl.CCMParameters;
import nl.owlstead.jscl.CipherTextSource;
import nl.owlstead.jscl.PBKDFParameters;
import nl.owlstead.jscl.SaltSource;
import nl.owlstead.jscl.bouncy.PKCS5S2_SHA256_ParametersGenerator;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to encrypt and decrypt {@link String}s to and from {@link PEncryptedData} messages that implement the SJCL standard format
 * for encrypted data.
 */
public class Cryptonite {
  
  private static final Logger logger = LoggerFactory.getLogger(Cryptonite.class);

  // ------------------------------------------------------------------------
  // Configuration
  // ------------------------------------------------------------------------
  /** Tag length in bits which controls integrity check */
  private static final int TAG_BIT_SIZE = 64;

  /** Number of PBKDF2 iterations */
  private static final int ITERATIONS = 1000;

  /** Key size in bits */
  private static final int KEY_SIZE = 256;

  /** Associated data, URL-encoded */
  private static final String ADATA = "";

  /** Character set used by SJCL */
  private static final Charset SJCL_CHARSET = Charset.forName("UTF-8");

  /** The 16 byte IV actually results in a 13 byte IV, ignore the last 3 */
  private static final int IGNORED_TAIL_IV_BYTES = 3;

  private static final int IV_BYTE_SIZE = 16;

  /** The number of bytes in our salt */
  private static final int SALT_BYTE_SIZE = 16;

  /** The number of iterations to allow before a new salt should be generated */
  private static final int SALT_CHANGE_ITERATIONS = 100;

  /** Maximum desired output chunk size in bytes */
  private static final int CHUNK_SIZE = 65280;

  // ------------------------------------------------------------------------
  // Integer encryption
  // ------------------------------------------------------------------------
  /** The key derivation scheme to use when generating int keys: PBKDF2 with HMAC-SHA1 */
  private static final String KEY_DERIV_SCHEME = "PBKDF2WithHmacSHA1";

  /** Salt used for integer key derivation */
  private static final byte[] INT_KEY_SALT = "CI3Esn8NUbo".getBytes(SJCL_CHARSET);

  /** Number of bits of the integer key to generate */
  private static final int INT_KEY_SIZE = 80;

  /** Number of iterations to apply for generating the PKCS hash on the integer key */
  private static final int INT_KEY_ITERATIONS = 2048;

  // ------------------------------------------------------------------------
  // Encryption key
  // ------------------------------------------------------------------------
  /** Encryption key used for standard encryption */
  private final byte[] key;

  /** Encryption key used for integer encryption */
  private final byte[] intKey;

  /** Thread-local byte-buffer that is used to get and set the value of integers */
  private final ThreadLocalIntBuffer intBuf;

  // ------------------------------------------------------------------------
  // Salt
  // ------------------------------------------------------------------------
  /** Object to keep things synced around salt generation / regeneration */
  private final Object keyLock;

  /** Currently in-use salt */
  private CachedSalt cachedSalt;

  // ------------------------------------------------------------------------
  // Instance variables
  // ------------------------------------------------------------------------
  /** Counter available to subclasses */
  protected int counter;

  // ------------------------------------------------------------------------
  
  /**
   * Construct a new Cryptonite
   * 
   * @param password The password used to encrypt / decrypt. Cannot be null.
   * @throws IllegalArgumentException Thrown if <code>password</code> is null.
   */

  public Cryptonite(String password) {
    if (password == null) {
      throw new IllegalArgumentException();
    }

    this.key = password.getBytes(SJCL_CHARSET);
    this.intKey = deriveIntKey(password);
    this.intBuf = new ThreadLocalIntBuffer();

    this.keyLock = new Object();
    this.cachedSalt = createNewSalt( new Base64());
  }

  /**
   * Use PBKDF2 to generate an 80-bit key so that we can convert integer IDs to a different form.
   * 
   * @param password Password from which to generate integer encryption keys
   * @return 80-bit key as a byte-array
   */
  private byte[] deriveIntKey(String password) {
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIV_SCHEME);
      KeySpec spec = new PBEKeySpec(password.toCharArray(), INT_KEY_SALT, INT_KEY_ITERATIONS, INT_KEY_SIZE);
      SecretKey key = factory.generateSecret(spec);
      byte[] bytes = key.getEncoded();

      return bytes;
    } catch (Exception e) {
      logger.error("PBKDF2 error ({}: {})", e.getClass().getSimpleName(), e.getMessage());

      throw new IllegalStateException("Unable to derive integer encryption key", e);
    }
  }

  /**
   * Perform the {@link CCMBlockCipher} algorithm using the input parameters
   * 
   * @param cipherStruct {@link CipherParams} that encapsulate all the inputs to CCM (i.e., adata, iv, salt, etc)
   * @param encrypt True if this is encrypting the input data; false if it is decrypting
   * @return byte-array result of the encryption / decryption (might be plain-text or ciphertext, depending on the second flag)
   */
  private byte[] executeCCM(CipherParams cipherStruct, boolean encrypt, CachedSalt salt) {
    KeyParameter keyParam = salt.keyParams;
    AEADParameters params = new AEADParameters(keyParam, TAG_BIT_SIZE, cipherStruct.getIv(), cipherStruct.getAssociatedData());
    BlockCipher bc = new AESEngine();
    CCMBlockCipher ccm = new CCMBlockCipher(bc);
    ccm.init(encrypt, params);

    try {
      return ccm.processPacket(cipherStruct.getCipherText(), 0, cipherStruct.getCipherText().length);
    } catch (Exception e) {
      logger.error("CCM processing error", e);
      throw new IllegalStateException(e);
    }
  }

  /**
   * Create a new {@link CipherParams} with the supplied inputs
   * 
   * @param salt The salt to use for encryption (base 64)
   * @param iv The IV (base 64)
   * @param cipherBytes Encrypted or plain text bytes to process
   * @return {@link CipherParams} with all the parameters needed to apply {@link #executeCCM(CipherParams, boolean, CachedSalt)}
   * @throws IOException
   */
  private CipherParams createCipherParams(String salt, String iv, byte[] cipherBytes, Base64 base64) throws IOException {
    byte[] saltBytes = base64.decode(salt);
    int iter = ITERATIONS;
    int keySize = KEY_SIZE;
    int tagSize = TAG_BIT_SIZE;

    // Only the first 13 bytes of the 16-byte IV are used
    byte[] fullIV = base64.decode(iv);
    byte[] ivBytes = Arrays.copyOfRange(fullIV, 0, fullIV.length - IGNORED_TAIL_IV_BYTES);

    String adataText = URLDecoder.decode(ADATA, SJCL_CHARSET.name());
    byte[] adataBytes = adataText.getBytes(SJCL_CHARSET);

    CipherParams result = new CipherParams(ivBytes, iter, keySize, tagSize, adataBytes, saltBytes, cipherBytes);

    return result;
  }

  /**
   * Actually do the encryption
   * 
   * @param plaintext Plain bytes to encrypt
   * @param base64 {@link Base64} instance
   * @return Protobuf with all the encrypted data
   * @throws IOException
   */
  private CryptoProto.PEncryptedData doEncrypt(byte[] plaintext, Base64 base64) throws IOException {
    byte[] ivBytes = new byte[IV_BYTE_SIZE];
    RandomProvider.randomizeBytes(ivBytes);

    String iv = base64.encodeAsString(ivBytes);
    CachedSalt salt = generateSalt(base64);

    CryptoProto.PEncryptedData.Builder result = CryptoProto.PEncryptedData.newBuilder();
    result.setIsEncrypted(true);
    result.setSalt(salt.saltStr);
    result.setIv(iv);
    result.setIsDeflated(true);

    if (plaintext.length <= CHUNK_SIZE) {
      String encryptedText = execute(salt, plaintext, iv, true, base64);
      result.addCiphertext(encryptedText);
    } else {
      // Chunk as needed for the max message size
      int remaining = plaintext.length;
      int copied = 0;
      byte[] chunk = new byte[CHUNK_SIZE];

      while (remaining > CHUNK_SIZE) {
        System.arraycopy(plaintext, copied, chunk, 0, CHUNK_SIZE);
        String encryptedText = execute(salt, chunk, iv, true, base64);
        result.addCiphertext(encryptedText);
        remaining -= CHUNK_SIZE;
        copied += CHUNK_SIZE;
      }

      if (remaining > 0) {
        byte[] lastChunk = Arrays.copyOfRange(plaintext, copied, plaintext.length);
        String encryptedText = execute(salt, lastChunk, iv, true, base64);
        result.addCiphertext(encryptedText);
      }
    }

    return result.build();
  }

  /**
   * Derive the key parameters with PBKDF2 (HMAC-SHA256)
   * 
   * @param salt Byte-array containing the salt, decoded to bytes
   * @param pwBytes Password's byte-representation
   * @return {@link KeyParameter}
   */
  private KeyParameter performPBKDF2BouncyLW(byte[] salt, byte[] pwBytes) {
    PKCS5S2_SHA256_ParametersGenerator gen = new PKCS5S2_SHA256_ParametersGenerator();
    gen.init(pwBytes, salt, ITERATIONS);
    KeyParameter keyParams = (KeyParameter) gen.generateDerivedMacParameters(KEY_SIZE);

    return keyParams;
  }

  /**
   * Pull the currently in-use salt out of the object. Regenerate it if necessary
   * 
   * @return {@link CachedSalt}
   */
  private CachedSalt generateSalt(Base64 base64) {
    synchronized (keyLock) {
      if (cachedSalt.countUsed < SALT_CHANGE_ITERATIONS) {
        ++cachedSalt.countUsed;
      } else {
        cachedSalt = createNewSalt(base64);
      }

      return cachedSalt;
    }
  }

  /**
   * Create a new random salt and derive its key parameters. Relatively costly method
   */
  private CachedSalt createNewSalt(Base64 base64) {
    byte[] saltBytes = new byte[SALT_BYTE_SIZE];
    RandomProvider.randomizeBytes(saltBytes);

    return new CachedSalt(base64.encodeAsString(saltBytes), 0, performPBKDF2BouncyLW(saltBytes, key));
  }

  /**
   * Wrap both encryption and decryption activity. Note that the passed-in string-encoded values must be base 64 formatted
   * 
   * @param salt {@link CachedSalt} parameters
   * @param data Input bytes
   * @param iv IV input string
   * @param encrypt If true, perform encryption; otherwise perform decryption
   * @return Base 64 encoded result
   * @throws IOException
   */
  private String execute(CachedSalt salt, byte[] data, String iv, boolean encrypt, Base64 base64) throws IOException {
    CipherParams cipherStruct = createCipherParams(salt.saltStr, iv, data, base64);
    byte[] processed = executeCCM(cipherStruct, encrypt, salt);
    String encoded = base64.encodeAsString(processed);

    return encoded;
  }

  /**
   * Compress, then Base-64-encode the input buffer
   * 
   * @param input Buffer to compress
   * @param base64 {@link Base64} instance
   * @return Compressed, encoded byte-array
   * @throws {@link IOException}
   */
  private byte[] deflate(byte[] input, Base64 base64) throws IOException {
    byte[] encodedInput = base64.encode(input);

    // First run through the deflater
    ByteArrayInputStream byteInputStream = new ByteArrayInputStream(encodedInput);
    DeflaterInputStream deflaterInputStream = new DeflaterInputStream(byteInputStream);

    // Absorb all available bytes, closing the deflater stream when done
    try {
      byte[] compressedData = IOUtils.toByteArray(deflaterInputStream);
      byte[] encodedCompressedData = base64.encode(compressedData);
      return encodedCompressedData;
    } finally {
      deflaterInputStream.close();
    }
  }

  /**
   * Base-64-decode, then inflate the input buffer
   * 
   * @param input Buffer to inflate
   * @return Inflated, decoded byte-array
   * @throws {@link IOException}
   */
  private byte[] inflate(byte[] input, Base64 base64) throws IOException {
    if (input == null || input.length == 0) {
      throw new IllegalArgumentException("Buffer to inflate must not be null or empty");
    }

    byte[] decodedInput = base64.decode(input);

    // Run through the inflater
    ByteArrayInputStream byteInputStream = new ByteArrayInputStream(decodedInput);
    InflaterInputStream inflaterInputStream = new InflaterInputStream(byteInputStream);

    // Absorb all available bytes, closing the inflater when done
    try {
      byte[] uncompressedData = IOUtils.toByteArray(inflaterInputStream);
      byte[] decodedUncompressedData = base64.decode(uncompressedData);
      return decodedUncompressedData;
    } finally {
      inflaterInputStream.close();
    }
  }

  /**
   * Decrypt a message to a RAW string
   * 
   * @param encryptedData Input string
   * @return Decrypted String (RAW string)
   * @throws IOException
   */
  public String decryptString(CryptoProto.PEncryptedDataOrBuilder encryptedData) throws IOException {
    return new String(decryptBytes(encryptedData), "UTF-8");
  }

  /**
   * Decrypt a message to a byte-array
   * 
   * @param encryptedData Input encrypted-data
   * @return Decrypted byte-array (RAW data; do not <code>new String(byte[])</code> it)
   * @throws IOException
   */
  public byte[] decryptBytes(CryptoProto.PEncryptedDataOrBuilder encryptedData) throws IOException {
    Base64 base64 = new Base64();

    if (encryptedData.getIsEncrypted() == false) {
      if (encryptedData.getCiphertextCount() == 0) {
        throw new IllegalArgumentException("No ciphertext provided");
      }

      // Just base-64 decode the bytes and return it
      return base64.decode(encryptedData.getCiphertext(0));
    }

    ByteArrayOutputStream decryptedStream = new ByteArrayOutputStream();

    for (String encryptedChunk : encryptedData.getCiphertextList()) {
      byte[] encryptedBytes = base64.decode(encryptedChunk);
      byte[] decryptedChunkBytes = decryptChunk(encryptedBytes, encryptedData.getSalt(), encryptedData.getIv(), base64);
      decryptedStream.write(decryptedChunkBytes);
    }

    byte[] decryptedBytes = decryptedStream.toByteArray();

    byte[] result = inflate(decryptedBytes, base64);

    return result;
  }

  private byte[] decryptChunk(byte[] ciphertext, String salt, String iv, Base64 base64) throws IOException {
    byte[] saltBytes = base64.decode(salt);
    CachedSalt cachedSalt = new CachedSalt(base64.encodeAsString(saltBytes), 0, performPBKDF2BouncyLW(saltBytes, key));
    String encodedStr = execute(cachedSalt, ciphertext, iv, false, base64);
    byte[] decryptedBytes = base64.decode(encodedStr);
    
    return decryptedBytes;
  }

  /**
   * Encrypts the specified text into a {@link PEncryptedData}
   * 
   * @param plaintext The text to encrypt
   * @return The protobuffer that represents the encrypted data
   * @throws IOException
   */
  public CryptoProto.PEncryptedData encryptString(String plaintext) throws IOException {
    return encryptBytes(plaintext.getBytes("UTF-8"));
  }

  /**
   * Encrypts the specified bytes into a {@link PEncryptedData}
   * 
   * @param plaintext The bytes to encrypt
   * @return The protobuffer that represents the encrypted data
   * @throws IOException
   */
  public CryptoProto.PEncryptedData encryptBytes(byte[] plaintext) throws IOException {
    Base64 base64 = new Base64();
    byte[] deflatedBytes = deflate(plaintext, base64);

    return doEncrypt(deflatedBytes, base64);
  }

  /**
   * Encrypt an integer
   * 
   * @param plaintext Integer value to encrypt
   * @return Ciphertext
   */
  public int encryptInteger(int plaintext) {
    ByteBuffer buf = this.intBuf.get();

    // Encrypt
    buf.putInt(0, plaintext);
    Skip32.encrypt(intKey, buf.array());
    int ciphertext = buf.getInt(0);

    // Clean the buffer and return the ciphertext
    buf.putInt(0, 0);
    return ciphertext;
  }

  /**
   * Decrypt an integer
   * 
   * @param ciphertext Integer value to decrypt
   * @return Plaintext
   */
  public int decryptInteger(int ciphertext) {
    ByteBuffer buf = this.intBuf.get();

    // Decrypt
    buf.putInt(0, ciphertext);
    Skip32.decrypt(intKey, buf.array());
    int plaintext = buf.getInt(0);

    // Clean the buffer and return the plaintext
    buf.putInt(0, 0);
    return plaintext;
  }

  private static class CipherParams implements CCMParameters, PBKDFParameters, CipherTextSource, AssociatedDataSource, SaltSource {
    private final byte[] iv;
    private final int iter;
    private final int keySize;
    private final int tagSize;
    private final byte[] adata;
    private final byte[] salt;
    private final byte[] ciphertext;

    protected CipherParams(byte[] iv, int iter, int keySize, int tagSize, byte[] adata, byte[] salt, byte[] ciphertext) {
      this.iv = iv;
      this.iter = iter;
      this.keySize = keySize;
      this.tagSize = tagSize;
      this.adata = adata;
      this.salt = salt;
      this.ciphertext = ciphertext;
    }

    protected byte[] getIv() {
      return iv;
    }

    @Override
    public byte[] getCipherText() {
      return ciphertext;
    }

    @Override
    public byte[] getSalt() {
      return salt;
    }

    @Override
    public int getIterations() {
      return iter;
    }

    @Override
    public byte[] getNonce(int nonceSizeBytes) {
      return Arrays.copyOfRange(iv, 0, nonceSizeBytes);
    }

    @Override
    public int getTagSizeBits() {
      return tagSize;
    }

    @Override
    public int getKeySize() {
      return keySize;
    }

    @Override
    public byte[] getAssociatedData() {
      return adata;
    }
  }

  /**
   * Struct that's used internally to cache salt-related info
   */
  private final class CachedSalt {
    /** The current salt, base 64 encoded */
    public final String saltStr;

    /**
     * The number of times this salt is used without being reloaded.
     */
    public int countUsed;

    /**
     * PKCS parameters that are cached so they don't have to be constantly re-generated
     */
    public final KeyParameter keyParams;

    public CachedSalt(String saltStr, int countUsed, KeyParameter keyParams) {
      this.saltStr = saltStr;
      this.countUsed = countUsed;
      this.keyParams = keyParams;
    }
  }

  /**
   * {@link ThreadLocal} byte-buffer that returns a standard 4-byte buffer
   */
  protected static class ThreadLocalIntBuffer extends ThreadLocal<ByteBuffer> {
    @Override
    protected ByteBuffer initialValue() {
      return ByteBuffer.wrap(new byte[4]);
    }
  }
}
