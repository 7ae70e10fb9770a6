package com.galrivio.ap.components.connection.socket.tcp.server.model;

import com.galrivio.ap.components.connection.utils.IncomingTcpDataType;

/**
 * This object is a data object for holding information about incoming data.
 *
 */
public class IncomingDataObject {

  /**
   * Only one payload field is filled: the String constructors set dataString and leave dataObject
   * null, and the Object constructor does the reverse.
   */
  private String dataString;
  private Object dataObject;
  private String ipAddress;
  private int port;
  private int socketPort;
  private IncomingTcpDataType dataType;

  /**
   * This constructor is for instantiating the object when the incoming data is of
   * String type.
   *
   * @param data         A string representation of the incoming data whose nature has to be identified.
   * @param ipAddr       The IP address of the TCP client.
   * @param port         The port number that the TCP client is sending its messages to
   * @param originalDataType The original data type of this String-converted payload.
   */
  @Deprecated
  public IncomingDataObject(String data, String ipAddr, int port, IncomingTcpDataType originalDataType) {
    // socketPort stays 0 here until setSocketPort is called.
    this.dataString = data;
    this.ipAddress = ipAddr;
    this.port = port;
    this.dataType = originalDataType;
  }

  /**
   * This version of constructor allows for setting the port value specified in TCP server endpoint URI
   * as part of the incoming data object.
   *
   * @param data         A string representation of the incoming data.
   * @param ipAddr       The IP address of the TCP client.
   * @param port         The port number that the TCP client is sending its messages to
   * @param socketPort   The port number of the TCP server override to the server endpoint URI.
   * @param originalDataType The original data type of this String-converted payload.
   */
  public IncomingDataObject(String data, String ipAddr, int port, int socketPort, IncomingTcpDataType originalDataType) {
    this.dataString = data;
    this.ipAddress = ipAddr;
    this.port = port;
    this.socketPort = socketPort;
    this.dataType = originalDataType;
  }

  /**
   * This constructor is for instantiating the object when the incoming data is of non-String type.
   *
   * @param dataObject  An instance of incoming data of Object type.
   * @param originalDataType The original data type of this Object payload.
   */
  public IncomingDataObject(Object dataObject, IncomingTcpDataType originalDataType) {
    // No client address is recorded here, so getIpAddress returns null and getPort and
    // getSocketPort return 0.
    this.dataObject = dataObject;
    this.dataType = originalDataType;
  }


  public final String getDataString() {
    return dataString;
  }

  public final Object getDataObject() {
    return this.dataObject;
  }

  public final String getIpAddress() {
    return ipAddress;
  }

  public final int getPort() {
    return port;
  }

  public final IncomingTcpDataType getDataType() {
    return dataType;
  }

  public int getSocketPort() {
    return socketPort;
  }

  /**
   * socketPort is the only field that can change after construction.
   */
  public void setSocketPort(int socketPort) {
    this.socketPort = socketPort;
  }

  /**
   * dataObject is left out, so an Object payload prints as dataString=null with no sign of its
   * content.
   */
  @Override
  public final String toString() {
    return "IncomingDataObject [dataString=" + dataString + ", ipAddress=" + ipAddress + ", port=" + port
      + " socketPort=" + socketPort + ", dataType=" + dataType + "]";
  }
}
