/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.base.http;

import java.io.IOException;

public interface Interceptor {

    Response intercept(Chain chain) throws IOException;

    interface Chain {
        Request request();

        Response proceed(Request request) throws IOException;
    }
}
