/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.base.http;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
    final String url;
    final String method;
    final RequestBody body;
    final Map<String, String> headers;
    final Interceptor cryptInterceptor;
    final String tag;

    private Request(Builder builder) {
        url = builder.url;
        method = builder.method;
        body = builder.body;
        headers = new LinkedHashMap<>(builder.headers);
        cryptInterceptor = builder.cryptInterceptor;
        tag = builder.tag;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public String tag() {
        return tag;
    }

    public Builder newBuilder() {
        Builder builder = new Builder().url(url).method(method).body(body)
                .cryptInterceptor(cryptInterceptor).tag(tag);
        builder.headers.putAll(headers);
        return builder;
    }

    public static final class Builder {
        private String url;
        private String method = "GET";
        private RequestBody body;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Interceptor cryptInterceptor;
        private String tag;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder body(RequestBody body) {
            this.body = body;
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** Runs after the client's own interceptors, just before the exchange. */
        public Builder cryptInterceptor(Interceptor cryptInterceptor) {
            this.cryptInterceptor = cryptInterceptor;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Request build() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new Request(this);
        }
    }
}
