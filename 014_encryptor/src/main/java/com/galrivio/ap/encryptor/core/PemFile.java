package com.galrivio.ap.encryptor.core;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.Key;
import java.util.Base64;

/**
 * A key in PEM form: the Base64 of its standard encoding (X.509 for public keys, PKCS#8 for
 * private keys) in 64-character lines between BEGIN and END lines naming the description.
 */
public class PemFile {

	private final Key key;
	private final String description;

	public PemFile(Key key, String description) {
		this.key = key;
		this.description = description;
	}

	/** Writes the PEM text to the file, replacing an existing one. */
	public void write(String filename) throws IOException {
		try (Writer writer = new FileWriter(filename)) {
			writer.write("-----BEGIN " + description + "-----\n");
			writer.write(Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key.getEncoded()));
			writer.write("\n-----END " + description + "-----\n");
		}
	}
}
