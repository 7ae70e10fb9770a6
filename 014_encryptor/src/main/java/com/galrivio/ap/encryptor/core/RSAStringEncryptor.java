/*
 * Encrypts strings with an RSA public key and gives back Base64 text, either returned or written
 * to EncryptedString.txt in a given directory. Keys come in two forms: a public.key file holding a
 * Java-serialized modulus and exponent, read from a directory or the classpath by the two private
 * readers, or a PEM key loaded through RSA.getPublicKey. Long input is cut into character chunks,
 * each chunk is encrypted on its own, and the equal-length cipher blocks are joined before
 * encoding. RSAChunkedEncryptedString carries that text with the charset and the block length
 * needed to split it again. Checked failures are logged and rethrown as EncryptionException.
 */
package com.galrivio.ap.encryptor.core;

import com.galrivio.ap.encryptor.exception.EncryptionException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The class holds no instance fields and each call builds its own Cipher or key, so one shared
 * bean can serve concurrent callers.
 */
@Component
public class RSAStringEncryptor {

    public static final Logger LOG = LoggerFactory.getLogger(RSAStringEncryptor.class);

	/** Encrypt a string using RSA. The encrypted string is written to a text file */
	public final void rsaEncrypt(String str, String path)  {		
		try {
			Base64.Encoder encoder = Base64.getEncoder();
			// File(parent, child) joins the directory and "/public.key", so the key is read from
			// path/public.key.
			PublicKey pubKey = readKeyFromFile("/public.key",path);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			// The whole string goes through one doFinal with no chunking, so its UTF-8 bytes must
			// fit in a single RSA block for this key or the call ends in EncryptionException.
			byte[] cipherData = cipher.doFinal(str.getBytes("UTF-8"));
			// FileWriter replaces any existing EncryptedString.txt in that directory.
			writeToFile("EncryptedString.txt", path, encoder.encodeToString(cipherData));
		} catch (BadPaddingException 
				   | InvalidKeyException 
				   | NoSuchPaddingException 
				   | NoSuchAlgorithmException 
				   | IllegalBlockSizeException 
				   | UnsupportedEncodingException ex) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error encrypting String.", ex);
			}

			throw new EncryptionException("Error encrypting data", ex);
		} 

	}

	/** Encrypt a string using RSA with the public key from the classpath. The encrypted string is returned as a string */
	public final String rsaEncrypt(String str)  {		
		 // The leading slash makes the later resource lookup absolute from the classpath root,
		 // giving /bip-service-keys/public.key.
		 String path="/bip-service-keys";
		 return rsaEncryptAsLongStringByChunking(str,path,true , "UTF-8", Constants.DEFAULT_CHUNK_SIZE).getEncryptedString();
	}

	public final String encryptUsingPEMPublicKey(String str,String path,Boolean isClasspath)  {		
		 return encryptLongStringUsingPEMKey(str,path,isClasspath).getEncryptedString();
	}

	/** Encrypt a string using RSA. The encrypted string is returned as a string */
	public final String rsaEncryptAsString(String str, String path)  {		
		 return rsaEncryptAsLongStringByChunking(str,path,false , "UTF-8", Constants.DEFAULT_CHUNK_SIZE).getEncryptedString();
	}	



	/** Encrypt a string using RSA with a PEM public key. The encrypted string is written to a text file */
	public final void encryptUsingPEMKey(String str, String path)  {		
		try {
			Base64.Encoder encoder = Base64.getEncoder();
			// Only here is "/public.pem" appended to the directory; the chunked PEM methods take
			// path as the full key location.
			RSAPublicKey publicKey = RSA.getPublicKey(path + "/public.pem", false);
			byte[] currEnc = RSA.encryptToByteArr(str, publicKey);
			writeToFile("EncryptedString.txt", path, encoder.encodeToString(currEnc));

		} catch (IOException | GeneralSecurityException e) {		
			// The output file is not written, so the caller is told by the exception.
			LOG.error("Error while encrypting message {}", e.getMessage(), e);
			throw new EncryptionException("Error encrypting data", e);
		}
		
	}	
	
	
	/** Encrypt a byte array using RSA with a PEM public key. The encrypted string is written to a text file */
	public final void encryptUsingPEMKey(byte[] data, String path) {	
		
		// new String(data) decodes the bytes with the platform default charset before they reach
		// the string overload.
		encryptUsingPEMKey(new String(data),path);		
	}
	

	/** Encrypt a long string using RSA in chunks. The encrypted string is returned with its chunk details */
	public final RSAChunkedEncryptedString encryptLongStringUsingPEMKey(String str, String path,Boolean isClassPath)  {

		Base64.Encoder encoder = Base64.getEncoder();
		StringBuilder chunkSb = new StringBuilder();
		// Chunk size counts chars, not bytes, so a chunk of multi-byte UTF-8 characters can encode
		// to about three times as many bytes.
		int chunkSize = Constants.CHUNK_SIZE;
		// Stays 0 when the input is empty: the loop never runs and the result is an empty Base64
		// string with block size 0.
		int encryptedByteArrChunkSize = 0;
	
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {

			RSAPublicKey publicKey = RSA.getPublicKey(path, isClassPath);
			
			//Read in chunks
			for (int i = 0; i < str.length(); i += chunkSize) { 

				// Clamps the last chunk; with length 10 and chunk size 4 the chunks are [0,4),
				// [4,8) and [8,10).
				int endIndex = (i + chunkSize >  str.length()) ? str.length() : (i + chunkSize);
				chunkSb.append( str.substring(i,endIndex));				
				// A surrogate pair cut by the chunk border stays whole: its low half joins this
				// chunk and the next chunk starts after it.
				if (endIndex < str.length() && Character.isHighSurrogate(str.charAt(endIndex - 1))) {
					// Example with chunk size 4: if index 3 holds a high surrogate, this chunk
					// takes indices 0 to 4, i becomes 1, and the loop step moves it to 5.
					chunkSb.append(str.charAt(endIndex));
					i++;
				}

				// These bytes feed only the debug logging; the encryption call below takes the
				// string itself.
				byte[] chunkInByte = chunkSb.toString().getBytes("UTF-8");
				
				// RSA encryption
				byte[] currEnc = RSA.encryptToByteArr(chunkSb.toString(), publicKey);
				
				if (LOG.isDebugEnabled()) {
					LOG.debug("String chunk of length {} being encrypted", chunkSb.length());
					LOG.debug("String chunk converted into byte[] is of size {} bytes for encoding {}", chunkInByte.length, "UTF-8");
					LOG.debug("String chunk in byte[] converted into encrypted into byte[] is of size {} bytes", currEnc.length);
				}				
				// RSA output length equals the key's modulus length, so the first block fixes the
				// size every later block must match; a decoder splits the joined bytes by this
				// length.
				if (encryptedByteArrChunkSize == 0) {
					encryptedByteArrChunkSize = currEnc.length;
				} else {
					if (encryptedByteArrChunkSize != currEnc.length) {
						LOG.error("Encountered chunking algorithm issue. RSA encrypted chunk size must be equal. Expected byte[] size = {}, Current byte[] size = {}. Encryption failed.", encryptedByteArrChunkSize, currEnc.length);
						throw new EncryptionException("Encountered chunking algorithm issue. RSA encrypted chunk size must be equal.");

					}

				}
				outputStream.write(currEnc);	
				// Clears the builder so the next chunk starts empty; without it chunks would pile
				// up.
				chunkSb.delete(0, chunkSb.length());

			}

			String encodedString = encoder.encodeToString(outputStream.toByteArray());

			if (LOG.isDebugEnabled()) {
				LOG.debug("Chunked, RSA Encrypted, base64 encoded String: {}", encodedString);			
			}

			// The charset is recorded as UTF-8 whatever encoding the RSA helper uses internally.
			return new RSAChunkedEncryptedString(encodedString , "UTF-8", encryptedByteArrChunkSize);

		} catch (UnsupportedEncodingException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error encrypting String due to unrecognized charactersets passed {}","UTF-8"  , e);
			}

			throw new EncryptionException("Error encrypting String due to unrecognized charactersets passed", e);

		} catch (GeneralSecurityException | IOException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error encrypting String.", e);
			}

			throw new EncryptionException("Error encrypting data", e);
		}

	}	


	/** Encrypt a long byte array using RSA in chunks. The encrypted string is returned with its chunk details */
	public final RSAChunkedEncryptedString encryptLongStringUsingPEMKey(byte[] data, String path)  {

		// Decodes with the platform default charset and reads the key from the file system, not
		// the classpath.
		return encryptLongStringUsingPEMKey(new String(data),path,false);
	}	
	
	
	/** Encrypt file content using RSA. The encrypted string is returned as a string */
	public final String encryptFileUsingPEMKey(String dataFilePath, String path)  {

		LOG.info("file to encrypt {}",dataFilePath);
        try(
        		Scanner sc = new Scanner(new File(dataFilePath));
        		) {
        	
            
            // The \Z delimiter makes the whole file one token; an empty file makes next() throw
            // NoSuchElementException, which is not caught here.
            String  str = sc.useDelimiter("\\Z").next(); 
             
            // Here path is treated as a classpath location for the PEM key.
            return encryptLongStringUsingPEMKey(str,path,true).getEncryptedString();
        }
        catch (FileNotFoundException ex)
		{
        	LOG.error("File Not found in the path specified {}",dataFilePath);
        	// The original FileNotFoundException is not attached as the cause.
        	throw new EncryptionException("File Not found in the path specified");
		}
		
	}		


	/** Encrypt a long string using RSA in chunks. The encrypted string is returned with its chunk details */
	public final RSAChunkedEncryptedString rsaEncryptAsLongStringByChunking(String str, String path, boolean isClassPath, String charSet, int chunkSize) throws EncryptionException {

		// Declared outside the try so the finally block can close it on every exit path.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			Base64.Encoder encoder = Base64.getEncoder();
			PublicKey pubKey = null;
			if (isClassPath) {
				 pubKey = readKeyFromClasspath("/public.key",path);
			} else {
				 pubKey = readKeyFromFile("/public.key",path);
			}
			
			Cipher cipher = Cipher.getInstance("RSA");
			// One initialised Cipher serves all chunks, since each doFinal resets it for the next
			// call.
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);

		

			StringBuilder chunkSb = new StringBuilder();
			int encryptedByteArrChunkSize = 0;
			
			for (int i = 0; i < str.length(); i += chunkSize) {            

				if (i + chunkSize > str.length() )  {
					chunkSb.append(str.substring(i, str.length())) ;
				} else {
					chunkSb.append(str.substring(i, i + chunkSize)) ;	
				}
				// A surrogate pair cut by the chunk border stays whole: its low half joins this
				// chunk and the next chunk starts after it.
				if (i + chunkSize < str.length() && Character.isHighSurrogate(str.charAt(i + chunkSize - 1))) {
					chunkSb.append(str.charAt(i + chunkSize));
					i++;
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("String chunk of length {} being encrypyed", chunkSb.length());
				}
				// charSet decides the bytes actually encrypted; an unknown name throws
				// UnsupportedEncodingException, which becomes EncryptionException.
				byte[] chunkInByte = chunkSb.toString().getBytes(charSet);
				if (LOG.isDebugEnabled()) {
					LOG.debug("String chunk converted into byte[] is of size {} bytes for encoding {}", chunkInByte.length, charSet);
				}				
				// If a chunk's bytes exceed what the key and padding allow, doFinal throws and the
				// caught exception is wrapped as EncryptionException.
				byte[] currEnc = cipher.doFinal(chunkInByte);
				if (LOG.isDebugEnabled()) {
					LOG.debug("String chunk in byte[] converted into encrypted into byte[] is of size {} bytes", currEnc.length);
				}				
				if (encryptedByteArrChunkSize == 0) {
					encryptedByteArrChunkSize = currEnc.length;
				} else {
					if (encryptedByteArrChunkSize != currEnc.length) {
						LOG.error("Encountered chunking algorithm issue. RSA encrypted chunk size must be equal. expected byte[] size = {}, current byte[] size = {}. Encryption failed.", encryptedByteArrChunkSize, currEnc.length);
						throw new EncryptionException("Encountered chunking algorithm issue. RSA encrypted chunk size must be equal. ");

					}

				}
				outputStream.write(currEnc);	
				chunkSb.delete(0, chunkSb.length());
			}

			String encodedString = encoder.encodeToString(outputStream.toByteArray());

			if (LOG.isDebugEnabled()) {
				LOG.debug("Chunked, RSA Encrypted, base64 encoded String: {}", encodedString);			
			}

			// A caller must decode the Base64 text, cut it into blocks of the recorded size, and
			// decrypt each block with the same charset.
			return new RSAChunkedEncryptedString(encodedString, charSet, encryptedByteArrChunkSize);

		} catch (UnsupportedEncodingException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error encrypting String due to unrecognized charactersets passed {}", charSet , e);
			}

			throw new EncryptionException("Error encrypting String due to unrecognized charactersets passed", e);


		} catch (BadPaddingException 
				| InvalidKeyException 
				| NoSuchPaddingException 
				| NoSuchAlgorithmException 
				| IllegalBlockSizeException 
				| IOException ex) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error encrypting String.", ex);
			}

			throw new EncryptionException("Error encrypting data", ex);
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Error closing byte buffer output stream", e);
				}
			}
		}
	}

	/**
	 * Expects a stream written by ObjectOutputStream holding exactly a BigInteger modulus followed
	 * by a BigInteger exponent.
	 */
	private PublicKey readKeyFromFile(String keyFileName, String filePath) {
		try (InputStream fin = new FileInputStream(new File(filePath, keyFileName));
				ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(fin));) {
			// Read order matters: swapping these two reads builds a key from modulus and exponent
			// reversed.
			BigInteger modulus = (BigInteger) oin.readObject();
			BigInteger exponent = (BigInteger) oin.readObject();
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			return fact.generatePublic(keySpec);
		} catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException
				| ClassNotFoundException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error reading key from file {}" , new Object[] {filePath, keyFileName, e});
			}
			throw new EncryptionException("Error reading key from file to encrypt data", e);
		}
	}
	
	private PublicKey readKeyFromClasspath(String keyFileName, String filePath) {
		// The resource path is resolved from the classpath, so filePath needs a leading slash to
		// be absolute rather than relative to this class's package.
		try (InputStream fin = getClass().getResourceAsStream(filePath + keyFileName);
				ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(fin));) {
			BigInteger modulus = (BigInteger) oin.readObject();
			BigInteger exponent = (BigInteger) oin.readObject();
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			return fact.generatePublic(keySpec);
		} catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException
				| ClassNotFoundException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error reading key from file {}" , new Object[] {filePath, keyFileName, e});
			}
			throw new EncryptionException("Error reading key from file to encrypt data", e);
		}
	}
	
	/**
	 * Creates the file or replaces its content; the directory must already exist or FileWriter
	 * throws IOException, which becomes EncryptionException.
	 */
	private void writeToFile(String fileName, String filePath, String encString) {
		File file = new File(filePath, fileName);
		try (FileWriter fileWriter = new FileWriter(file);) {
			fileWriter.write(encString);
			fileWriter.flush();
		} catch (IOException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error writing encrypted string {}  to file {}" , new Object[] {encString, filePath, fileName});
			}
			throw new EncryptionException("Error writing encrypted string to file", e);
		}
	}

	/**
	 * A non-static inner class, so each instance is tied to an enclosing encryptor; the methods
	 * above create it from inside that instance.
	 */
	public class RSAChunkedEncryptedString {
		private String encryptedString;
		private String characterSetEncoding;
		/**
		 * Byte length of each cipher block in the joined output; 0 when no chunk was encrypted.
		 */
		private Integer encryptedChunkByteArrSize;

		public RSAChunkedEncryptedString (String encryptedString, String characterSetEncoding, Integer encryptedChunkByteArrSize) {
			this.encryptedString = encryptedString;
			this.characterSetEncoding = characterSetEncoding;
			this.encryptedChunkByteArrSize = encryptedChunkByteArrSize;
		}

		public final String getEncryptedString() {
			return encryptedString;
		}

		public final String getCharacterSetEncoding() {
			return characterSetEncoding;
		}

		public final Integer getEncryptedChunkByteArrSize() {
			return encryptedChunkByteArrSize;
		}

		@Override
		public String toString() {
			return "RSAChunkedEncryptedString [encryptedString=" + encryptedString + ", characterSetEncoding="
					+ characterSetEncoding + ", encryptedChunkByteArrSize=" + encryptedChunkByteArrSize + "]";
		}		
	}

}
