/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.base.http;

import java.nio.charset.StandardCharsets;

public final class RequestBody {
    final MediaType contentType;
    final byte[] content;

    private RequestBody(MediaType contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public static RequestBody create(MediaType contentType, String content) {
        return new RequestBody(contentType, content.getBytes(StandardCharsets.UTF_8));
    }
}
