package co.garlador.garlador;

import java.io.IOException;

/**
 * Logs how long each request takes, keyed by its URL. If proceed throws, nothing is logged.
 */
class TimingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.getRequest();
        long startTime = System.nanoTime();
        Response response = chain.proceed(request);
        String url = buildUrl(request);
        Logger.logTiming(url, startTime);
        return response;
    }

    private String buildUrl(Request request) {
        final Url url = request.getUrl();
        // The key is "http" plus host and path, with "?query" added only when a query exists.
        StringBuilder sb = new StringBuilder("http");
        sb.append(url.getHostAndPath());
        String query = url.getQuery();

        if (query != null) {
            sb.append("?");
            sb.append(query);
        }

        return sb.toString();
    }
}
