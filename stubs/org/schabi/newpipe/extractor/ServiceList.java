package org.schabi.newpipe.extractor;

/** Stand-in for NewPipe Extractor, which no registry here serves: the supported services. */
public enum ServiceList {
    YouTube
}
