/*
 * Adapts the NewPipe extractor's Downloader to OkHttp. execute() copies the method, every header
 * value and the body into an OkHttp request, runs it synchronously, reads the whole body as a
 * string and wraps everything in the extractor's Response, together with the final URL after
 * redirects.
 */
package tech.taltato.media;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public class NewPipeOkHttpDownloader extends Downloader {
    private final OkHttpClient client;

    /**
     * Default client, with 20 s connect and 30 s read timeouts.
     */
    public NewPipeOkHttpDownloader() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * Uses the supplied client as is, with its own timeouts and redirect settings.
     */
    public NewPipeOkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response execute(Request request) throws IOException, ReCaptchaException {
        String method = request.httpMethod();
        String url = request.url();
        Map<String, List<String>> headers = request.headers();
        byte[] dataToSend = request.dataToSend();

        Headers.Builder headersBuilder = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Each value is added separately, so a header name with several values is sent
                // several times.
                for (String value : entry.getValue()) {
                    headersBuilder.add(entry.getKey(), value);
                }
            }
        }

        okhttp3.Request.Builder okReqBuilder = new okhttp3.Request.Builder()
                .url(url)
                .headers(headersBuilder.build());

        RequestBody body = null;
        if (dataToSend != null) {
            // With a null media type the body adds no Content-Type, so any content type must come
            // from the request headers.
            body = RequestBody.create(dataToSend, null);
        }

        if ("POST".equalsIgnoreCase(method)) {
            // OkHttp rejects a POST without a body, so an empty one is supplied when there is no
            // data.
            okReqBuilder.post(body == null ? RequestBody.create(new byte[0], null) : body);
        } else if ("HEAD".equalsIgnoreCase(method)) {
            okReqBuilder.head();
        } else {
            // Every other method, including a null one, is sent as GET, and any data is not
            // attached.
            okReqBuilder.get();
        }

        // This blocks, and network failures propagate as IOException.
        okhttp3.Response okResponse = client.newCall(okReqBuilder.build()).execute();
        int responseCode = okResponse.code();
        String responseMessage = okResponse.message();
        Headers retrievedHeaders = okResponse.headers();
        Map<String, List<String>> headersMap = new HashMap<>(retrievedHeaders.toMultimap());

        ResponseBody responseBody = okResponse.body();
        // string() reads the whole body into memory and closes it. A missing body gives "".
        String responseBodyString = responseBody != null ? responseBody.string() : "";

        return new Response(
                responseCode,
                responseMessage,
                headersMap,
                responseBodyString,
                okResponse.request().url().toString()
        );
    }
}
