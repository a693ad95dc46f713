/*
 * Logs how long each OkHttp request takes, labelled with its host, encoded path and query.
 */
package co.garlador.garlador;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

class TimingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The measured time covers chain.proceed, including any later interceptors.
        long startTime = System.nanoTime();
        Response response = chain.proceed(request);
        String url = buildUrl(request);
        Logger.logTiming(url, startTime);
        return response;
    }

    private String buildUrl(Request request) {
        final HttpUrl url = request.url();
        // The label leaves out the port and the fragment.
        StringBuilder sb = new StringBuilder("http");
        sb.append(url.host()).append(url.encodedPath());
        String query = url.query();

        if (query != null) {
            sb.append("?");
            sb.append(query);
        }

        return sb.toString();
    }
}
