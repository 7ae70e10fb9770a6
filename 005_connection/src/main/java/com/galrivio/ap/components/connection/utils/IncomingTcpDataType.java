package com.galrivio.ap.components.connection.utils;

/**
 * An enum denoting the type of incoming (from TCP) data.
 *
 */
public enum IncomingTcpDataType {
  /**
   * Records the payload's type before any conversion to String.
   */
  STRING, CHARBUFFER, IOBUFFER, BYTEARRAY, BYTEBUFFER, MAP_ENTRY, OTHER
}
