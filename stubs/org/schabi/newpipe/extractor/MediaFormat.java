package org.schabi.newpipe.extractor;

/**
 * Stand-in for NewPipe Extractor, which no registry here serves: a stream's container, with its
 * display name and file suffix, found from its MIME type.
 */
public enum MediaFormat {
    MPEG_4("MPEG-4", "mp4"), WEBM("WebM", "webm"), v3GPP("3GPP", "3gp"), M4A("m4a", "m4a"), WEBMA("WebM", "webm"),
    OPUS("opus", "opus");

    private final String name;
    private final String suffix;

    MediaFormat(String name, String suffix) {
        this.name = name;
        this.suffix = suffix;
    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    /** For example "audio/webm; codecs=\"opus\"" gives OPUS; an unknown type gives null. */
    public static MediaFormat fromMimeType(String mimeType) {
        String type = mimeType.split(";")[0].trim().toLowerCase();
        switch (type) {
            case "video/mp4": return MPEG_4;
            case "video/webm": return WEBM;
            case "video/3gpp": return v3GPP;
            case "audio/mp4": return M4A;
            case "audio/webm": return mimeType.contains("opus") ? OPUS : WEBMA;
            default: return null;
        }
    }
}
