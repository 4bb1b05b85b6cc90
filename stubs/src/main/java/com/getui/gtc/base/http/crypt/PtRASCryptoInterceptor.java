/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves. The maker's
 * encryption of the body is not rebuilt: it needs the real service's private key. This stand-in
 * names the key id on the request in a header and sends the body as it is.
 */
package com.getui.gtc.base.http.crypt;

import com.getui.gtc.base.http.Interceptor;
import com.getui.gtc.base.http.Response;

import java.io.IOException;

public final class PtRASCryptoInterceptor implements Interceptor {
    public static final String KEY_ID_HEADER = "X-Crypt-Key-Id";

    private final String keyId;

    /** The public key would encrypt the body; this stand-in leaves the body as it is. */
    public PtRASCryptoInterceptor(String keyId, String publicKey) {
        this.keyId = keyId;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header(KEY_ID_HEADER, keyId).build());
    }
}
