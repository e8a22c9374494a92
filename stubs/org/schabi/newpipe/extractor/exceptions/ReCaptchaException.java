package org.schabi.newpipe.extractor.exceptions;

/** Stand-in for NewPipe Extractor, which no registry here serves: the site asked for a captcha. */
public class ReCaptchaException extends Exception {
    public ReCaptchaException(String message) {
        super(message);
    }
}
