package com.galrivio.ap.components.connection.utils;

public class Constants {

  public static final String OBJECT_DATA_START_TAG = "<objectdata>";
  public static final String OBJECT_DATA_END_TAG = "</objectdata>";
  public static final String HEARTBEAT_DATA_START_TAG = "<heartbeatdata>";
  public static final String HEARTBEAT_DATA_END_TAG = "</heartbeatdata>";
  public static final String TCP_SERVER_CONNECTED_STATUS_MESSAGE = "<TCP-SERVER-CONNECTION-ESTABLISHED>";
  public static final String TCP_SERVER_DISCONNECTED_STATUS_MESSAGE = "<TCP-SERVER-CONNECTION-CLOSED>";

  /** STX character for specifying beginning of a packet. */
  public static final char STX = '\u0002';
  /** ETX or end-of-text character for specifying end of a packet. */
  public static final char ETX = '\u0003';

  /** Defines the default TCP backlog size */
  public static final int DEFAULT_TCP_BACKLOG_SIZE = 1000;
  /** Default value for IO threads. */
  public static final int DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors() * 2;
  /** The default size of read buffer. */
  public static final int DEFAULT_READ_BUFFER_SIZE = 50000;
  /** Default port to run the TCP server on*/
  public static final int DEFAULT_TCP_SERVER_PORT = 2008;

  private Constants() {
  }
}
