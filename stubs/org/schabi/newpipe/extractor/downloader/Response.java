package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/** Stand-in for NewPipe Extractor, which no registry here serves: one HTTP response. */
public class Response {
    private final int responseCode;
    private final String responseBody;
    private final String latestUrl;

    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
                    String responseBody, String latestUrl) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
        this.latestUrl = latestUrl;
    }

    public int responseCode() {
        return responseCode;
    }

    public String responseBody() {
        return responseBody;
    }

    /** The URL after any redirects. */
    public String latestUrl() {
        return latestUrl;
    }
}
