/*
 * OkHttp interceptor that stamps a fixed set of headers on every request passing through it. The
 * Builder fills the header map of the one instance it creates and build returns that same
 * instance. intercept copies each entry onto a rebuilt request before proceeding down the chain.
 */
package co.garlador.garlador;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class HeaderInterceptor implements Interceptor {

    private final Map<String, String> headers;

    private HeaderInterceptor() {
        headers = new HashMap<>();
    }

    @Override public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder requestBuilder = original.newBuilder();

        for(Map.Entry<String, String> header : headers.entrySet()) {
            // Request.Builder.header replaces any value already set under that name, so these
            // headers override the caller's.
            requestBuilder.header(header.getKey(), header.getValue());
        }

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    public static class Builder {
        private final HeaderInterceptor interceptor;

        public Builder() {
            interceptor = new HeaderInterceptor();
        }

        /**
         * A repeated key overwrites the earlier value. Because build returns the same instance,
         * headers added after build still reach that interceptor.
         */
        public Builder addHeader(String headerKey, String value) {
            interceptor.headers.put(headerKey, value);
            return this;
        }

        public HeaderInterceptor build() {
            return interceptor;
        }
    }
}
