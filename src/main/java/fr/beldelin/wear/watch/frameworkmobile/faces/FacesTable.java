package fr.beldelin.wear.watch.frameworkmobile.faces;

/**
 * The publisher's other faces, the latest one, and the announce (HTML; the Wfs texts are for
 * watches running the newer face format). Empty when the faces could not be loaded.
 */
public class FacesTable {

    public FaceData[] mMine = new FaceData[0];
    public FaceData mLastFace;
    public String announceTitle;
    public String announceTitleWfs;
    public String announceDetail;
    public String announceDetailWfs;
}
