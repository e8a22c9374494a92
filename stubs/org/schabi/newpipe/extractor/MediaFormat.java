package org.schabi.newpipe.extractor;

/**
 * Stand-in for NewPipe Extractor, which no registry here serves: a stream's container, named from
 * its MIME type.
 */
public enum MediaFormat {
    MPEG_4("mp4"), WEBM("webm"), v3GPP("3gp"), M4A("m4a"), WEBMA("webma"), OPUS("opus");

    private final String name;

    MediaFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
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
