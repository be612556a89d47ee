package fr.beldelin.wear.watch.frameworkmobile.faces;

public interface FacesListener {
    /**
     * Called from a worker thread, also when loading failed (with an empty table).
     */
    void onFacesLoaded(FacesTable table);
}
