/*
 * Holds a parser object, checked at construction to implement IParser, and a list of data keys
 * that callers set and read. The @PostConstruct check throws if the parser is still null.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.broker;

import com.galrivio.ap.dataacquisitionandcontrol.api.parser.IParser;

import java.util.List;

import javax.annotation.PostConstruct;

public class DataAccessBroker {
	private Object parser = null;
	private List<String> retriveDataKeys = null;

	@SuppressWarnings("unused")
	private DataAccessBroker() {
	}

	public DataAccessBroker(Object parser) {
		// A null argument also fails this instanceof test and throws.
		if (parser instanceof IParser) {
			this.parser = parser;
		} else {
			throw new IllegalStateException();
		}
	}

	public void setRetriveDataKeys(List<String> keys) {
		this.retriveDataKeys = keys;
	}

	public List<String> getRetriveDataKeys() {
		return this.retriveDataKeys;
	}

	@PostConstruct
	protected final void validateInitialization() {
		if (this.parser == null) {
			throw new IllegalStateException();
		}
	}
}
