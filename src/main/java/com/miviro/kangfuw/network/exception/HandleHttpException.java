/*
 * Maps any request failure to a ResponseException with user-facing text. It checks for HTTP errors
 * first, then JSON parse errors, then I/O errors, and otherwise falls back to the throwable's own
 * message.
 */
package com.miviro.kangfuw.network.exception;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * 把请求中的异常转换为带提示信息的 ResponseException
 */
public class HandleHttpException {

    public static ResponseException handleException(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            // Example: a 500 reply with body {"msg":"x"} yields "x"; an empty, non-JSON or
            // msg-less body keeps this code-based text.
            String msg = "服务器错误（" + httpException.code() + "）";
            try {
                // The error body can be read only once; a null body or JSON that is not an object
                // throws and is caught below.
                JsonObject body = JsonParser.parseString(httpException.response().errorBody().string()).getAsJsonObject();
                if (body.has("msg")) {
                    msg = body.get("msg").getAsString();
                }
            } catch (Exception ignored) {
                // 错误体不是 JSON 时使用默认提示
            }
            return new ResponseException(e, msg);
        }
        if (e instanceof JsonParseException) {
            return new ResponseException(e, "数据解析错误");
        }
        if (e instanceof IOException) {
            return new ResponseException(e, "网络连接失败，请检查网络");
        }
        return new ResponseException(e, e.getMessage() == null ? "未知错误" : e.getMessage());
    }

    public static class ResponseException extends Exception {
        public String msg;

        public ResponseException(Throwable cause, String msg) {
            super(msg, cause);
            this.msg = msg;
        }
    }
}
