package com.getui.ai;

/**
 * Unchecked exception that carries one of the numeric codes below alongside its message.
 */
public class AiException extends RuntimeException {


    private static final long serialVersionUID = -8299544925870690387L;

    // sdk 未初始化成功
    public static final int SDK_NOT_INIT_SUCCESS = -10001;
    // sdk重复初始化
    public static final int SDK_INIT_REPEAT = -10002;
    // sdk参数错误
    public static final int SDK_PARAMETER_ERROR = -10003;
    // sdk的appid未找到
    public static final int APPID_NOT_FOUND = -10004;
    // 加载智能体过于频繁
    public static final int LOAD_AGENT_FREQUENCY_LIMITED = -40001;
    // 加载智能体重复请求
    public static final int LOAD_AGENT_REPEAT = -40002;
    // 智能体的id不合法
    public static final int LOAD_AGENT_ID_INVALID = -40004;
    // 连接异常
    public static final int CONNECT_ERROR = -10008;
    // 网络异常
    public static final int ERROR_NETWORK = -30001;
    // socket 超时
    public static final int SOCKET_TIMEOUT = -10010;
    // 请求取消
    public static final int CANCEL = -10011;

    private final int code;
    public AiException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public AiException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    @Override
    public String toString() {
        // For example: "com.getui.ai.AiException: code=-10003, message=context==null".
        return getClass().getName() + ": code=" + code + ", message=" + getLocalizedMessage();
    }

    /**
     * Returns the message text, not the numeric code.
     */
    public String codeToString() {
        return getMessage();
    }

    /**
     * The argument becomes the message, and the code is always SDK_PARAMETER_ERROR.
     */
    public static AiException parameter(String parameter) {
        return new AiException(SDK_PARAMETER_ERROR, parameter);
    }

    public static AiException sdkFailure() {
        return new AiException(SDK_NOT_INIT_SUCCESS, "please make sure sdk init success already!");
    }
}
