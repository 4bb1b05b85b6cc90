/*
 * Runtime exception that carries an integer error code next to its message, so SDK callers can
 * branch on the code rather than the text; two static factories build the parameter-error and
 * not-initialized cases.
 */
package com.getui.ai;

public class AiException extends RuntimeException {
  private static final long serialVersionUID = -8299544925870690387L;

  /**
   * The shown codes are all negative and fall into ranges by their ten-thousands digit: -1xxxx,
   * -3xxxx, -4xxxx and -5xxxx.
   */
  public static final int SDK_NOT_INIT_SUCCESS = -10001;
  public static final int SDK_INIT_REPEAT = -10002;
  public static final int SDK_PARAMETER_ERROR = -10003;
  public static final int APPID_NOT_FOUND = -10004;
  public static final int LOAD_AGENT_FREQUENCY_LIMITED = -40001;
  public static final int LOAD_AGENT_REPEAT = -40002;
  public static final int LOAD_AGENT_ID_INVALID = -40004;
  public static final int CONNECT_ERROR = -10008;
  public static final int ERROR_NETWORK = -30001;
  public static final int USERID_LENGTH_GREATER_THAN_100 = -50001;
  public static final int SOCKET_TIMEOUT = -10010;
  public static final int CANCEL = -10011;

  private final int code;

  public AiException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public AiException(int code, String message) {
    super(message);
    this.code = code;
  }

  @Override
  public String toString() {
    // Puts the code into the text, e.g. code -10003 with message "context==null" prints as "<class
    // name>: code=-10003, message=context==null".
    String name = getClass().getName();
    String message = getLocalizedMessage();
    return name + ": code=" + code + ", message=" + message;
  }

  public String codeToString() {
    return getMessage();
  }

  public static AiException parameter(String message) {
    return new AiException(SDK_PARAMETER_ERROR, message);
  }

  public static AiException sdkFailure() {
    return new AiException(SDK_NOT_INIT_SUCCESS, "please make sure sdk init success already!");
  }
}
