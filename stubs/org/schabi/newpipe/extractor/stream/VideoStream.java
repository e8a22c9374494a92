package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * Stand-in for NewPipe Extractor, which no registry here serves: a video stream, with or without
 * audio.
 */
public class VideoStream extends Stream {
    private final String resolution;
    private final boolean videoOnly;

    VideoStream(String content, MediaFormat format, String resolution, boolean videoOnly) {
        super(content, format);
        this.resolution = resolution;
        this.videoOnly = videoOnly;
    }

    public String getResolution() {
        return resolution;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }
}
