package org.schabi.newpipe.extractor.stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for NewPipe Extractor, which no registry here serves. getInfo fetches the watch page
 * through the Downloader given to NewPipe.init and reads its ytInitialPlayerResponse JSON:
 * videoDetails for the title, author and thumbnails, streamingData.formats for streams with
 * audio, and streamingData.adaptiveFormats for video-only and audio streams.
 */
public class StreamInfo {
    private String name = "";
    private String uploaderName = "";
    private final List<Image> thumbnails = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    public static StreamInfo getInfo(ServiceList service, String url) throws IOException, ReCaptchaException {
        Response response = NewPipe.getDownloader().execute(new Request("GET", url, new HashMap<>(), null));
        if (response.responseCode() >= 400) {
            throw new IOException("Extraction failed: HTTP " + response.responseCode() + " for " + url);
        }
        String page = response.responseBody();
        int marker = page.indexOf("ytInitialPlayerResponse");
        int start = marker < 0 ? -1 : page.indexOf('{', marker);
        if (start < 0) throw new IOException("Extraction failed: no player response in " + url);
        try {
            // Player JSON that is malformed or not an object ends as IOException here, whereas the
            // library reports parsing failures as its own ExtractionException.
            return fromPlayerResponse((JSONObject) new JSONTokener(page.substring(start)).nextValue());
        } catch (JSONException | ClassCastException e) {
            throw new IOException("Extraction failed: " + e.getMessage(), e);
        }
    }

    private static StreamInfo fromPlayerResponse(JSONObject player) throws JSONException {
        StreamInfo info = new StreamInfo();
        JSONObject details = player.optJSONObject("videoDetails");
        if (details != null) {
            info.name = details.optString("title");
            info.uploaderName = details.optString("author");
            JSONObject thumbnail = details.optJSONObject("thumbnail");
            JSONArray thumbs = thumbnail != null ? thumbnail.optJSONArray("thumbnails") : null;
            for (int i = 0; thumbs != null && i < thumbs.length(); i++) {
                info.thumbnails.add(new Image(thumbs.getJSONObject(i).optString("url")));
            }
        }
        JSONObject streaming = player.optJSONObject("streamingData");
        if (streaming == null) return info;
        JSONArray formats = streaming.optJSONArray("formats");
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject f = formats.getJSONObject(i);
            // Only each format's plain "url" is read, so a format given under signatureCipher gets
            // an empty URL, where the library deciphers it.
            info.videoStreams.add(new VideoStream(f.optString("url"), format(f), f.optString("qualityLabel", null), false));
        }
        JSONArray adaptive = streaming.optJSONArray("adaptiveFormats");
        for (int i = 0; adaptive != null && i < adaptive.length(); i++) {
            JSONObject f = adaptive.getJSONObject(i);
            String mime = f.optString("mimeType");
            if (mime.startsWith("audio/")) {
                info.audioStreams.add(new AudioStream(f.optString("url"), format(f)));
            } else if (mime.startsWith("video/")) {
                info.videoOnlyStreams.add(new VideoStream(f.optString("url"), format(f), f.optString("qualityLabel", null), true));
            }
        }
        return info;
    }

    private static MediaFormat format(JSONObject f) {
        return MediaFormat.fromMimeType(f.optString("mimeType"));
    }

    public String getName() {
        return name;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
