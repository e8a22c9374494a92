package org.schabi.newpipe.extractor.downloader;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import java.io.IOException;

/**
 * Stand-in for NewPipe Extractor, which no registry here serves: the app's HTTP client, handed
 * to NewPipe.init.
 */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
