/*
 * Lists the ESB client's error codes, each pairing a code string with a Chinese description;
 * ISenderImpl logs one and throws EsbRuntimeException with it. Each constant is one shared
 * instance, so the setters change its code or message for every user in the JVM.
 */
package com.caltelix.aviation.esb.esbEnum;

public enum  ErrorCodeEnum {

    E_1000("1000","配置文件未找到异常"),
    E_1001("1001","appID或appKey参数为空"),
    E_1002("1002", "Token获取异常"),
    E_1003("1003", "配置获取异常"),
    E_1004("1004", "MQ连接异常"),
    E_1005("1005", "服务编码或数据类型参数为空"),
    E_1006("1006", "服务访问权限异常"),
    E_1007("1007", "服务连接超时异常"),
    E_1008("1008", "数据发送异常"),
    E_1009("1009", "服务状态异常"),
    E_1010("1010", "数据大小超出限制异常"),
    E_1011("1011", "服务请求异常"),
    E_1012("1012","认证地址或数据接收器为空");



    private String errorCode;

    private String message;

    ErrorCodeEnum(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Prints both fields; ISenderImpl logs this form before throwing.
     */
    @Override
    public String toString() {
        return "ErrorCodeEnum{" +
                "errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
