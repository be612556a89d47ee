package fr.beldelin.wear.watch.frameworkmobile.faces;

/**
 * One of the publisher's faces: its store package id and its image file name.
 */
public class FaceData {

    private final String mLink;
    private final String mImage;

    public FaceData(String link, String image) {
        mLink = link;
        mImage = image;
    }

    /**
     * The face's package id on the store.
     */
    public String getLink() {
        return mLink;
    }

    /**
     * The image file name, relative to the faces folder of the publisher's site.
     */
    public String getImage() {
        return mImage;
    }
}
