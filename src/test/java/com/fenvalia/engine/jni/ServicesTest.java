/*
 * Calls the engine's static service entry points for HTTP transfers, message boxes, sharing and
 * asset listing the way the engine does. It then checks what a local server received, which
 * dialogs showed and which intents started. Calls that block on UI work run through engineThread
 * while finish and await keep the main looper turning. Transfer and directory handles are plain
 * ints that stop working once closed.
 */
package com.fenvalia.engine.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenvalia.host.GameCase;
import com.fenvalia.host.LocalServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** HTTP, message boxes, sharing and asset listing, called as the engine calls them. */
public class ServicesTest extends GameCase {
    /**
     * Every exported attachment and screenshot is handed out under this content URI prefix.
     */
    private static final String PROVIDER = "content://com.fenvalia.puzzle.fenvalia.provider/exports/";

    @Test
    public void httpTransfersKeepStatusHeadersAndBody() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.answer(200, "text/plain", "hello");
            // The space in the path goes out as %20, and the header splits on its first colon
            // only, so the value keeps "puzzle: one"; status 3 with no polling means the transfer
            // has ended when initGet returns.
            int get = CPJNIHTTP.initGet(server.url() + "a b/c?x=1", new String[]{"X-Game: puzzle: one"});
            assertEquals(3, CPJNIHTTP.getTransferStatus(get));
            assertEquals(200, CPJNIHTTP.getHTTPStatusCode(get));
            assertTrue(Arrays.asList(CPJNIHTTP.getResponseHeaders(get)).contains("X-served-by: local"));
            assertEquals("hello", new String(CPJNIHTTP.getData(get), "UTF-8"));
            assertEquals(5, CPJNIHTTP.getBytesDownloaded(get));
            assertEquals(5, CPJNIHTTP.getEstimatedBytesTotal(get));
            assertEquals("GET /a%20b/c?x=1 ", server.requests.get(0));
            assertEquals("puzzle: one", server.lastHeaders.getFirst("X-Game"));
            CPJNIHTTP.close(get);
            // After close the handle maps to no transfer, so any query on it throws.
            assertThrows(NullPointerException.class, () -> CPJNIHTTP.getTransferStatus(get));

            int post = CPJNIHTTP.initPost(server.url() + "scores", null, "42".getBytes("UTF-8"));
            assertEquals(3, CPJNIHTTP.getTransferStatus(post));
            assertEquals("POST /scores 42", server.requests.get(1));
            // Drops the trailing slash from the server URL; the request still goes to path /.
            String bare = server.url().substring(0, server.url().length() - 1);
            assertEquals(3, CPJNIHTTP.getTransferStatus(CPJNIHTTP.initGet(bare, null)));
            assertEquals("GET / ", server.requests.get(2));
            // A URL that cannot be opened gives status 0, and its handle can still be closed.
            int malformed = CPJNIHTTP.initGet("nowhere://host/path", null);
            assertEquals(0, CPJNIHTTP.getTransferStatus(malformed));
            CPJNIHTTP.close(malformed);

            // A 404 also gives status 0 but keeps the status code and body readable.
            server.answer(404, "text/plain", "missing");
            int missing = CPJNIHTTP.initGet(server.url() + "none", null);
            assertEquals(0, CPJNIHTTP.getTransferStatus(missing));
            assertEquals(404, CPJNIHTTP.getHTTPStatusCode(missing));
            assertEquals("missing", new String(CPJNIHTTP.getData(missing), "UTF-8"));
        }
    }

    @Test
    public void messageBoxesShowOneAtATime() throws Exception {
        // Of two boxes queued back to back, only the first shows; the second appears after it is
        // dismissed.
        CPJNIMessageBox.showMessageBox("First", "one", false);
        CPJNIMessageBox.showMessageBox("Second", "two", false);
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        assertEquals("First", shadowOf(first).getTitle());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        // Runs four passes: positive, negative and neutral return 1, 2 and 3, and on the last pass
        // the game is paused instead, which returns 0.
        for (int i = 0; i <= buttons.length; i++) {
            AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
            FutureTask<Integer> box = engineThread(() -> CPJNIMessageBox.showConfirmationBox("Sure?", "m", "Yes", "No", "Later"));
            // Waits for a new dialog, since the previous pass's box is still the latest one.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
            if (i < buttons.length) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
            } else {
                game.pause();
            }
            assertEquals(i < buttons.length ? i + 1 : 0, (int) finish(box));
        }
        game.resume();
    }

    @Test
    public void sharingWritesExportsAndStartsIntents() throws Exception {
        File exports = new File(activity.getExternalCacheDir(), "exports");
        // A file left in exports must be gone after composing, so composing clears the folder
        // first.
        File stale = new File(exports, "old.txt");
        FileUtils.writeStringToFile(stale, "old", "UTF-8");
        assertTrue(finish(engineThread(() -> CPJNISharing.composeEmail("Subject", "Body", "a@example.org",
                new String[]{"1,2"}, new String[]{"save.csv"}, "text/csv"))));
        assertFalse(stale.exists());
        assertEquals("1,2", FileUtils.readFileToString(new File(exports, "save.csv"), "UTF-8"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("text/csv", mail.getType());
        assertArrayEquals(new String[]{"a@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse(PROVIDER + "save.csv")), attached);

        // With no attachments the mail falls back to text/plain.
        assertTrue(finish(engineThread(() -> CPJNISharing.composeEmail("Subject", "Body", "a@example.org", null, null, null))));
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());

        assertTrue(finish(engineThread(() -> CPJNISharing.shareOnSocial("S", "Look", null, new int[8], 16, 2, 2))));
        // The pixel array becomes a non-empty .jpg in exports, and the started intent wraps the
        // image share in EXTRA_INTENT.
        Intent image = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        assertEquals("Look", image.getStringExtra(Intent.EXTRA_TEXT));
        Uri screenshot = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(screenshot.toString().startsWith(PROVIDER) && screenshot.toString().endsWith(".jpg"));
        assertTrue(new File(exports, screenshot.getLastPathSegment()).length() > 0);

        // With a link and no pixels the share is text/plain, with the link as text and the message
        // as subject.
        assertTrue(finish(engineThread(() -> CPJNISharing.shareOnSocial("S", "Look", "https://example.org/", null, 0, 0, 0))));
        Intent link = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", link.getType());
        assertEquals("https://example.org/", link.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Look", link.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void assetDirectoriesAreListed() {
        CPJNIDirectory directories = new CPJNIDirectory(activity.getAssets());
        // Handles are given out in sequence, so the second open is the first plus one.
        int root = directories.opendir(".");
        int sounds = directories.opendir("sounds");
        assertEquals(root + 1, sounds);
        assertTrue(startsOneEntry(directories, root, "sounds"));
        assertEquals("click.wav", directories.readdir(sounds));
        assertEquals("tone.ogg", directories.readdir(sounds));
        // Past the last entry readdir gives null, and rewinddir starts the listing over.
        assertNull(directories.readdir(sounds));
        directories.rewinddir(sounds);
        assertEquals("click.wav", directories.readdir(sounds));
        directories.closedir(sounds);
        assertThrows(NullPointerException.class, () -> directories.readdir(sounds));
    }

    /** Robolectric lists the asset root as full paths, a device as names: either starts with the name. */
    private static boolean startsOneEntry(CPJNIDirectory directories, int directory, String name) {
        // Reads until null and stops at the first match, so a true result leaves the listing
        // partly read.
        for (String entry = directories.readdir(directory); entry != null; entry = directories.readdir(directory)) {
            if (entry.startsWith(name)) return true;
        }
        return false;
    }

    /** Runs a call on a thread of its own, as the engine calls these services. */
    private static <T> FutureTask<T> engineThread(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    /** Lets the UI thread run until the call returns, and gives its result. */
    private static <T> T finish(FutureTask<T> task) throws Exception {
        // Blocking on get would stall the main looper that the call may wait on, so await polls
        // until the task is done and get then returns at once.
        await(task::isDone);
        return task.get();
    }
}
