package com.welbezo.bugtale.service.crypto;

import com.google.protobuf.Message;
import com.welbezo.bugtale.service.manager.log.LogManager;
import com.welbezo.bugtale.service.util.ObfuscateProtoUtil;
import com.welbezo.bugtale.service.util.UnobfuscateProtoUtil;
import com.welbezo.common.messages.CryptoProto.PEncryptedData;
import com.welbezo.common.messages.UnobfuscableProto.PEncryptedDataUnobfuscated;
import com.welbezo.common.util.crypto.Cryptonite;
import com.welbezo.common.util.protobuf.JsonFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCryptoUtil {
    private static final Logger logger = LoggerFactory.getLogger(ServiceCryptoUtil.class);

    // buffer

    public static byte[] encrypt(Cryptonite cryptonite, byte[] plaintext) {
        // The default charset is UTF-16LE, so the output decodes only through decrypt(cryptonite,
        // ciphertext) or through an explicit UTF-16LE.
        return encrypt(cryptonite, plaintext, "UTF-16LE");
    }

    public static byte[] encrypt(Cryptonite cryptonite, byte[] plaintext, String encoding) {
        try {
            PEncryptedDataUnobfuscated encryptedDataUnobfuscated = UnobfuscateProtoUtil.unobfuscate(cryptonite.encryptBytes(plaintext));
            String encryptedStr = JsonFormat.printToString(encryptedDataUnobfuscated);
            // The charset name sets the byte form of the JSON text. An unknown name throws, and
            // the catch below turns that into an IllegalStateException.
            byte[] encryptedBuffer = encryptedStr.getBytes(encoding);
            return encryptedBuffer;
        } catch (Exception e) {
            LogManager.getBackendLogger().log("Buffer encryption failed: " + e.getMessage(), 4, logger, "CryptoUtil Failure", e);
            // Callers only ever see an unchecked exception, with the original failure attached as
            // its cause.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] decrypt(Cryptonite cryptonite, byte[] ciphertext) {
        // Uses the same UTF-16LE default as encrypt, so the two single-charset overloads form a
        // matching pair.
        return decrypt(cryptonite, ciphertext, "UTF-16LE");
    }

    public static byte[] decrypt(Cryptonite cryptonite, byte[] ciphertext, String encoding) {
        try {
            // This must use the charset that encrypt used, because a mismatch garbles the JSON
            // text before JsonFormat parses it.
            String ciphertextStr = new String(ciphertext, encoding);
            PEncryptedDataUnobfuscated.Builder encryptedDataBuilder = PEncryptedDataUnobfuscated.newBuilder();
            JsonFormat.merge(ciphertextStr, encryptedDataBuilder);
            PEncryptedDataUnobfuscated encryptedDataUnobfuscated = encryptedDataBuilder.build();
            //Obfuscate
            PEncryptedData encryptedData = ObfuscateProtoUtil.obfuscate(encryptedDataUnobfuscated);
            byte[] result = cryptonite.decryptBytes(encryptedData);
            return result;
        } catch (Exception e) {
            LogManager.getBackendLogger().log("Buffer decryption failed: " + e.getMessage(), 4, logger, "CryptoUtil Failure", e);
            throw new IllegalStateException(e);
        }
    }
    
    // proto messages

    public static byte[] encryptMessage(Cryptonite cryptonite, Message plaintextMessage) {
        // The message is printed as JSON before it is encrypted, so the ciphertext holds JSON text
        // rather than protobuf binary, and decryptMessage parses that text back.
        return encryptString(cryptonite, JsonFormat.printToString(plaintextMessage));
    }
    
    public static byte[] encryptString(Cryptonite cryptonite, String plaintextStr) {
        try {
            PEncryptedData encryptedData = cryptonite.encryptString(plaintextStr);
            
            PEncryptedDataUnobfuscated encryptedDataUnobfuscated = UnobfuscateProtoUtil.unobfuscate(encryptedData);
            //Convert to String
            String encryptedStr = JsonFormat.printToString(encryptedDataUnobfuscated);
            // UTF-8 is fixed here, unlike the UTF-16LE default of the buffer methods, and
            // decryptMessage decodes with the same charset.
            byte[] encryptedBuffer = encryptedStr.getBytes("UTF-8");
            return encryptedBuffer;
        } catch (Exception e) {
            LogManager.getBackendLogger().log("String encryption failed: " + e.getMessage(), 4, logger, "CryptoUtil Failure", e);
            throw new IllegalStateException(e);
        }
    }    
    
    public static <T extends Message> T decryptMessage(
            Cryptonite cryptonite,
            byte[] ciphertext, 
            Class<T> messageType,
            Message.Builder builder
    ) {
        try {
            String ciphertextStr = new String(ciphertext, "UTF-8");
            PEncryptedDataUnobfuscated.Builder encryptedDataBuilder = PEncryptedDataUnobfuscated.newBuilder();
            JsonFormat.merge(ciphertextStr, encryptedDataBuilder);
            PEncryptedDataUnobfuscated encryptedDataUnobfuscated = encryptedDataBuilder.build();
            PEncryptedData encryptedData = ObfuscateProtoUtil.obfuscate(encryptedDataUnobfuscated);
            String plaintextStr = cryptonite.decryptString(encryptedData);
            JsonFormat.merge(plaintextStr, builder);
            return messageType.cast(builder.build());
        } catch (Exception e) {
            LogManager.getBackendLogger().log("Message decryption failed: " + e.getMessage(), 4, logger, "CryptoUtil Failure", e);
            throw new IllegalStateException(e);
        }
    }
}
