package io.github.tortatix.config.springboot.config;

import lombok.Data;

/**
 * 统一响应体
 *
 * @param <T> 响应数据类型
 */
@Data
public class ResultBody<T> {

    /**
     * 响应码，0 表示成功
     */
    private int code;

    /**
     * 响应消息
     */
    private String message;

    /**
     * 响应数据
     */
    private T data;

    /**
     * 成功响应
     * @param data 响应数据
     * @return 包装后的响应体
     */
    public static <T> ResultBody<T> success(T data) {
        ResultBody<T> resultBody = new ResultBody<>();
        resultBody.setCode(0);
        resultBody.setMessage("success");
        resultBody.setData(data);
        return resultBody;
    }
}
