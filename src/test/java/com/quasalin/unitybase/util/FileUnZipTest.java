/*
 * Robolectric tests of FileUnZip, which unpacks a zip on a shared thread pool and reports to a
 * listener: start, progress for each entry, then success or error. Events are recorded as strings
 * in order. awaitEnd idles the main looper and polls until the last event is neither start nor
 * publish. The methods run in name order because closeZipThread shuts the shared pool and later
 * unzips are rejected. The test that closes it therefore has to sort after every other.
 */
package com.quasalin.unitybase.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// The pool is shared and closeZipThread ends it, so the test that closes it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class FileUnZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    /**
     * Each callback appends one line, so a run reads like "start 3, publish 1/3, ..., success 3".
     */
    private final FileUnZip.OnUnZIPListener listener = new FileUnZip.OnUnZIPListener() {
        public void onStart(int n) { events.add("start " + n); }
        public void onPublish(int i, int n) { events.add("publish " + i + "/" + n); }
        public void onSuccess(int n) { events.add("success " + n); }
        public void onError(String strError) { events.add("error " + strError); }
    };

    /**
     * Builds a zip with the given entry names. Names ending in "/" are stored as empty folder
     * entries; the others hold "data of " plus their name.
     */
    private File zip(String... entries) throws Exception {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(("data of " + name).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    private void awaitEnd() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            // Runs anything posted to the main thread, where the listener may be called.
            shadowOf(Looper.getMainLooper()).idle();
            // An empty list, or a start or publish as the last event, means the run is still
            // going.
            if (!events.isEmpty() && !events.get(events.size() - 1).startsWith("publish")
                    && !events.get(events.size() - 1).startsWith("start")) return;
            Thread.sleep(10);
        }
        fail("no end: " + events);
    }

    @Test
    public void entryOutsideTheFolderGivesAnError() throws Exception {
        File out = tmp.newFolder("out");
        // The constructor taking both paths starts unzipping at once; no unZipFile call follows.
        new FileUnZip(zip("ok.txt", "../evil.txt").getPath(), out.getPath(), listener);
        awaitEnd();
        // ok.txt is written and published. "../evil.txt" would land outside out, so the run stops
        // with an error naming it and no success.
        assertEquals("[start 2, publish 1/2, error Invalid zip entry: ../evil.txt]", events.toString());
        // Nothing was written one folder up.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void unzipReportsDoneOfTotalThenCloseEndsThePool() throws Exception {
        // The output folder and its parent do not exist yet; they must be made during the unzip.
        File out = new File(tmp.getRoot(), "new/out");
        new FileUnZip(listener).unZipFile(zip("a.txt", "dir/", "dir/说明.txt").getPath(), out.getPath());
        awaitEnd();
        // The folder entry counts like a file: three entries give start 3 and publish 1/3 through
        // 3/3.
        assertEquals("[start 3, publish 1/3, publish 2/3, publish 3/3, success 3]", events.toString());
        // A non-ASCII name in a nested folder must be written with its content intact.
        assertEquals("data of dir/说明.txt",
                new String(Files.readAllBytes(new File(out, "dir/说明.txt").toPath()), StandardCharsets.UTF_8));

        FileUnZip.closeZipThread();
        try {
            // Once the pool is closed, unZipFile itself throws RejectedExecutionException when
            // handing over the new job.
            new FileUnZip(listener).unZipFile(zip("c.txt").getPath(), out.getPath());
            fail("the pool is closed");
        } catch (RejectedExecutionException expected) {
        }
    }
}
