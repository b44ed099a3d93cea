package com.galtevex.media;

public class ImageSpec {

    /**
     * Which of the vault's encrypted copies a grid shows: the preview (at most 612 px) or the
     * 150 px thumbnail.
     */
    public enum ImageType {
        PREVIEW, THUMBNAIL
    }
}
