/*
 * Checks what a FacesLoader hands its listener when loading from a server fails: an empty table
 * with no announce title, rather than no call or a null table.
 */
package fr.beldelin.wear.watch.frameworkmobile.faces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fr.beldelin.wear.watch.feisar.MobileApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.FacesServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileApplication.class)
public class FacesLoaderTest {

    /**
     * Capacity one, because each test expects a single table per request.
     */
    private final BlockingQueue<FacesTable> mLoaded = new ArrayBlockingQueue<>(1);

    private FacesTable load() throws InterruptedException {
        FacesLoader loader = new FacesLoader();
        loader.setFacesListener(mLoaded::add);
        loader.requestFaces();
        // Waits at most 10 seconds; a null result means the listener was never called, and the
        // assertions then fail with a NullPointerException.
        return mLoaded.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Captured before any test changes the property, so tearDown can restore it.
     */
    private final String mFolder = System.getProperty(FacesLoader.PROPERTY_SERVER, "");

    @After
    public void tearDown() {
        System.setProperty(FacesLoader.PROPERTY_SERVER, mFolder);
    }

    @Test
    public void listenerHearsAnEmptyTableOnFailure() throws Exception {
        // A server for a folder that does not exist, so every load from it fails.
        FacesServer server = new FacesServer("/standin/missing/");
        System.setProperty(FacesLoader.PROPERTY_SERVER, server.getUrl());
        try {
            FacesTable table = load();

            // Failure still yields a table, empty rather than null.
            assertEquals(0, table.mMine.length);
            assertNull(table.announceTitle);
        } finally {
            server.stop();
        }
    }
}
