/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.base.http;

import java.nio.charset.StandardCharsets;

public final class Response {
    private final int code;
    private final ResponseBody body;

    Response(int code, byte[] body) {
        this.code = code;
        this.body = new ResponseBody(body);
    }

    public int code() {
        return code;
    }

    public ResponseBody body() {
        return body;
    }

    public static final class ResponseBody {
        private final byte[] bytes;

        ResponseBody(byte[] bytes) {
            this.bytes = bytes;
        }

        public String string() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
