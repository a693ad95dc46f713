package co.garlador.garlador;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class HeaderInterceptor implements cq {

    /**
     * A repeated key keeps the last value, and HashMap does not keep header order.
     */
    private final Map<String, String> headers;

    /**
     * The constructor is private, so instances come only from Builder.
     */
    private HeaderInterceptor() {
        headers = new HashMap<>();
    }

    @Override public cx fab(cq.fab chain) throws IOException {
        cv original = chain.fab();
        cv.fab requestBuilder = original.epic();

        for(Map.Entry<String, String> header : headers.entrySet()) {
            requestBuilder.fab(header.getKey(), header.getValue());
        }

        cv request = requestBuilder.lit();
        return chain.fab(request);
    }

    public static class Builder {
        private final HeaderInterceptor interceptor;

        public Builder() {
            interceptor = new HeaderInterceptor();
        }

        /**
         * Writes straight into the built interceptor's map, so calls after build() still change
         * it.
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
