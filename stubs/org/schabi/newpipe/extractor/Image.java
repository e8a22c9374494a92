package org.schabi.newpipe.extractor;

/** Stand-in for NewPipe Extractor, which no registry here serves: one thumbnail. */
public class Image {
    private final String url;

    public Image(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
