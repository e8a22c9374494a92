package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** Stand-in for NewPipe Extractor, which no registry here serves: an audio-only stream. */
public class AudioStream extends Stream {
    AudioStream(String content, MediaFormat format) {
        super(content, format);
    }
}
