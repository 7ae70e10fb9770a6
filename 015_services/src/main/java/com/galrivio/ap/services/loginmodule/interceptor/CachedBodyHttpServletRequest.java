/*
 * Wraps a servlet request and drains its input stream into a byte array in the constructor. Every
 * later getInputStream or getReader call is served from a new stream over that array, so each
 * caller starts at the first byte. getCachedBody exposes the same array.
 */
package com.galrivio.ap.services.loginmodule.interceptor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * Reads the whole request body at once and hands it out again on every read, so the body can be
 * read by a filter and still by the handler.
 */
public class CachedBodyHttpServletRequest extends HttpServletRequestWrapper {

	private final byte[] cachedBody;

	public CachedBodyHttpServletRequest(HttpServletRequest request) throws IOException {
		super(request);
		// The whole body is held in memory for as long as this wrapper lives.
		this.cachedBody = StreamUtils.copyToByteArray(request.getInputStream());
	}

	public byte[] getCachedBody() {
		return cachedBody;
	}

	@Override
	public ServletInputStream getInputStream() {
		// A fresh stream per call keeps readers from sharing a read position.
		ByteArrayInputStream in = new ByteArrayInputStream(cachedBody);
		return new ServletInputStream() {
			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				// Listener-based non-blocking reading is not supported. isReady always reports
				// true because the data is already in memory.
				throw new UnsupportedOperationException();
			}

			@Override
			public int read() {
				return in.read();
			}
		};
	}

	@Override
	public BufferedReader getReader() {
		// The request's declared encoding is used, and UTF-8 when none is set. An unknown encoding
		// name makes Charset.forName throw.
		Charset charset = getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(getCharacterEncoding());
		return new BufferedReader(new InputStreamReader(getInputStream(), charset));
	}
}
