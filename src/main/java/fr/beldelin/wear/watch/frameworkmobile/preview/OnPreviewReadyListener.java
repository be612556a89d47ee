/*
 * Callback that WatchFacePreviewView calls once the face preview has its first real size.
 */
package fr.beldelin.wear.watch.frameworkmobile.preview;

public interface OnPreviewReadyListener {
    /**
     * The preview has its size and shows the face.
     */
    void onPreviewReady();
}
