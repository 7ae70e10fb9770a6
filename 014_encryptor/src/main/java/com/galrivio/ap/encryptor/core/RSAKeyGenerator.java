package com.galrivio.ap.encryptor.core;

import com.galrivio.ap.encryptor.exception.KeyGeneratorException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This java class is to generate private and public keys using RSA. Given a
 * file path, it writes the public and private key (modulus and exponent) files
 * as well as the public and private PEM files.
 * 
 */
@Component
public class RSAKeyGenerator {

    public static final Logger LOG = LoggerFactory
            .getLogger(RSAKeyGenerator.class);

    /**
     * Each call makes a fresh pair and writes four files into keyFilePath, which must already
     * exist. Any failure ends as KeyGeneratorException, and files written before the failure stay
     * on disk.
     */
    public final void generateRSAKeyPair(String keyFilePath) {

        try {
            KeyPairGenerator keygen = KeyPairGenerator.getInstance(Constants.RSA_INSTANCE);

            keygen.initialize(Constants.KEY_SIZE);

            KeyPair keyPair = keygen.generateKeyPair();

            RSAPrivateKey privK = (RSAPrivateKey) keyPair.getPrivate();
            RSAPublicKey pubK = (RSAPublicKey) keyPair.getPublic();

            KeyFactory fact = KeyFactory.getInstance(Constants.RSA_INSTANCE);
            // The specs expose the raw modulus and exponents as BigInteger, which is the form
            // saveToFile serializes.
            RSAPublicKeySpec pub = fact.getKeySpec(pubK, RSAPublicKeySpec.class);
            RSAPrivateKeySpec priv = fact.getKeySpec(privK,
                    RSAPrivateKeySpec.class);

            saveToFile(keyFilePath, Constants.PUBLIC_KEY_FILE_NAME,
                    pub.getModulus(), pub.getPublicExponent());
            // Both key files hold the same modulus and differ only in the exponent, so a reader
            // relies on the file name to tell them apart.
            saveToFile(keyFilePath, Constants.PRIVATE_KEY_FILE_NAME,
                    priv.getModulus(), priv.getPrivateExponent());

            // The PEM paths are joined with "/", while saveToFile uses new File(dir, name); both
            // place the file inside keyFilePath.
            // getEncoded gives PKCS#8 for the private and X.509 for the public key, whose PEM
            // labels are "PRIVATE KEY" and "PUBLIC KEY" ("RSA ..." names the PKCS#1 forms).
            writePemFile(privK, "PRIVATE KEY", keyFilePath+"/"+
                    Constants.PRIVATE_PEM_FILE_NAME);

            writePemFile(pubK, "PUBLIC KEY", keyFilePath+"/"+
                    Constants.PUBLIC_PEM_FILE_NAME);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Error generating RSA keys.", e);
            }
            throw new KeyGeneratorException("Error generating RSA keys", e);
        }

    }

    private static void writePemFile(Key key, String description,
            String filename) throws IOException {
        new PemFile(key, description).write(filename);
    }

    /**
     * Writes two Java-serialized BigInteger objects, modulus first, then exponent. A reader must
     * use ObjectInputStream and read them in the same order. FileOutputStream replaces any
     * existing file.
     */
    private void saveToFile(String filePath, String fileName, BigInteger mod,
                BigInteger exp) {

        // Closing the ObjectOutputStream flushes the buffer; without the flush the file could be
        // left truncated.
        try (OutputStream fout = new FileOutputStream(
                new File(filePath, fileName));
                ObjectOutputStream oout = new ObjectOutputStream(
                new BufferedOutputStream(fout));) {
            oout.writeObject(mod);
            oout.writeObject(exp);
            
        } catch (IOException e) {

            if (LOG.isErrorEnabled()) {
                LOG.error("Error occured trying to save key {} to {}", fileName, filePath, e);
            }
            throw new KeyGeneratorException("Error saving RSA keys to file", e);
        } 

    }
}
