/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.base.http;

import com.getui.gtc.base.log.Logger;

import java.io.IOException;

/** Logs each request's method, url and tag, and the response code or the failure. */
public final class LoggerInterceptor implements Interceptor {
    private final Logger logger;

    public LoggerInterceptor(Logger logger) {
        this.logger = logger;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String name = request.method() + " " + request.url() + " (" + request.tag() + ")";
        logger.d("--> " + name);
        try {
            Response response = chain.proceed(request);
            logger.d("<-- " + response.code() + " " + name);
            return response;
        } catch (IOException | RuntimeException e) {
            logger.w("<-- failed " + name, e);
            throw e;
        }
    }
}
