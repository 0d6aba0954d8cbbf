/*
 * Robolectric tests of the in-game update dialog (UpadateGame), with the APK served by a local
 * HTTP server. setUp hands the app DownloadService's binder for bindService, launches the game and
 * starts the server on a free loopback port. serve records each request's Range header and answers
 * from a fixed 64 KiB payload. The tests set notFound or stall before a click to make the next
 * responses fail or stop halfway. They then poll with waitFor, which also runs the main looper,
 * until a button text or an installer intent shows up. Finally they compare the saved file and the
 * recorded ranges.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cc.solrelor.GameLaunch;
import cc.solrelor.downloader.service.DownloadService;
import cc.solrelor.downloader.service.ServiceManager;
import cc.solrelor.qinsmoon.R;

/** The game offers an update, the APK comes from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class UpadateGameTest {
    /**
     * The fixed seed 9 fills the payload with the same bytes on every run, so the file on disk can
     * be compared byte for byte with what the server wrote.
     */
    private static final byte[] APK = new byte[64 * 1024];

    static {
        new Random(9).nextBytes(APK);
    }

    /**
     * Handlers add to this list on server threads while the test thread reads it, hence the
     * copy-on-write list. String.valueOf turns a missing header into the text "null".
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();   // Range of each request ("null": none)
    /**
     * A stalled response waits on this latch for up to 10 s. A latch never resets, so once counted
     * down it lets every later wait through at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile int notFound;       // so many next requests get 404
    /**
     * The response that uses the flag clears it, so only one response per setting stalls.
     */
    private volatile boolean stall;      // next response sends half the file, then stops
    private ExecutorService executor;
    private HttpServer server;
    private String url;
    private Application app;
    private Activity game;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // the system's part of bindService: the service's own binder
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        // a dialog of an earlier test may have left the binding in place
        ServiceManager.getInstance(app).disConnectService();
        // The launched activity supplies the NotificationManager and the context in which the
        // first test inflates the download notification.
        game = GameLaunch.start().get();

        executor = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port, which is read back for url. A backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool starts new threads as needed, so a handler blocked on release does not
        // keep the next request from being served.
        server.setExecutor(executor);
        server.start();
        // The context "/" matches every path and query, so url + "?other" also reaches serve.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/qsmy.apk";
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a stalled handler return. stop(0) does not wait for open
        // exchanges, and shutdownNow interrupts any thread still busy.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        // The range is recorded before the 404 check, so failed requests are counted too. With
        // notFound = 3, the list holds four entries.
        ranges.add(String.valueOf(range));
        if (notFound > 0) {
            notFound--;
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // All non-digits are dropped from the header, so "bytes=32768-" gives from = 32768. The
        // 206 response then declares 65536 - 32768 = 32768 bytes and sends the second half.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        ex.sendResponseHeaders(range == null ? 200 : 206, APK.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            if (stall) {
                stall = false;
                // A stalled response declares the full remaining length but writes only the first
                // half. The flush gets those bytes to the client, so the progress can reach 50 %.
                out.write(APK, 0, APK.length / 2);
                out.flush();
                // When the wait ends, the return closes the body through try-with-resources, and
                // the response ends shorter than declared.
                release.await(10, TimeUnit.SECONDS);
                return;
            }
            out.write(APK, from, APK.length - from);
        } catch (IOException | InterruptedException e) {
            // the client stopped reading, or the stalled response ends short
        }
    }

    /**
     * Download threads post their UI updates to the main looper, so button texts change only after
     * this runs the tasks queued so far.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The download runs on its own threads: wait, with the main looper idling, at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!done.getAsBoolean()) {
            // The deadline is checked only while the condition is still false, so a condition met
            // late but in time still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Drains every started activity and keeps the last one whose type is UpadateGame.InstallType.
     * Because the queue is emptied, each later call sees only new launches.
     */
    private Intent waitInstaller() throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (UpadateGame.InstallType.equals(i.getType())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The dialog appears through the main looper, so the looper is run before the latest dialog is
     * read.
     */
    private UpadateGame offer(String content) {
        QsmyHelper.showUpadateDialog(content, url);
        idle();
        return (UpadateGame) ShadowDialog.getLatestDialog();
    }

    private static Button button(UpadateGame dialog, int id) {
        return (Button) dialog.findViewById(id);
    }

    /**
     * Formats the progress button's text resource with p, e.g. percent(50) for half the payload.
     */
    private String percent(int p) {
        return app.getString(R.string.upadategame_upadating_btn, p);
    }

    /** Confirms with a response that stops halfway; returns the progress button once it shows 50 %. */
    private Button confirmStalled(UpadateGame dialog) throws InterruptedException {
        // The flag is set before the click, so the very first request is the one that stalls.
        stall = true;
        button(dialog, R.id.upadategame_comfirm_btn).performClick();
        Button upadating = button(dialog, R.id.upadategame_upadating_btn);
        waitFor(() -> percent(50).equals(upadating.getText().toString()));
        return upadating;
    }

    @Test
    public void confirmDownloadsAndInstallsAndRetryDeletesAndDownloadsAgain() throws Exception {
        UpadateGame dialog = offer("新版本");
        assertEquals("新版本", ((TextView) dialog.findViewById(R.id.upadategame_content_text)).getText().toString());
        Button upadating = button(dialog, R.id.upadategame_upadating_btn);
        List<String> texts = new ArrayList<>();
        // Records every text the progress button shows, so the first and the last state can be
        // checked as well as one passed on the way.
        upadating.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });

        button(dialog, R.id.upadategame_comfirm_btn).performClick();
        Intent installer = waitInstaller();

        assertEquals(app.getString(R.string.downloadConnecting), texts.get(0));
        assertTrue(texts.contains(percent(99)));
        assertEquals(app.getString(R.string.installNow), texts.get(texts.size() - 1));
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        File apk = new File(installer.getData().getPath());
        // The file is saved under the external storage directory, in the folder named by
        // UpadateGame.Downloads.
        assertEquals(new File(Environment.getExternalStorageDirectory(), UpadateGame.Downloads), apk.getParentFile());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        NotificationManager nm = game.getSystemService(NotificationManager.class);
        // Notification 0's RemoteViews are inflated into a throwaway FrameLayout so its text view
        // can be read.
        View notice = shadowOf(nm).getNotification(0).contentView.apply(game, new FrameLayout(game));
        assertEquals(app.getString(R.string.downloadedNotification), ((TextView) notice.findViewById(R.id.tv)).getText().toString());
        Button retry = button(dialog, R.id.upadategame_installfailretry_btn);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // delete and retry: the file is gone, so the second request asks for all of it
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertFalse(apk.exists());
        assertEquals(apk.getPath(), waitInstaller().getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // Both downloads started from an empty file, so neither request carried a Range header.
        assertEquals(List.of("null", "null"), ranges);
    }

    @Test
    public void tapPausesAndTapAgainContinuesWithTheRest() throws Exception {
        UpadateGame dialog = offer("新版本");
        Button upadating = confirmStalled(dialog);

        // The first tap pauses the stalled download and the second resumes it from the 32768 bytes
        // already on disk.
        upadating.performClick();
        upadating.performClick();
        Intent installer = waitInstaller();

        // The resumed request asks for "bytes=32768-", the half that the stalled response
        // delivered.
        assertEquals(List.of("null", "bytes=" + APK.length / 2 + "-"), ranges);
        assertArrayEquals(APK, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));

        // Offered again once downloaded: confirm installs the file that is there, and so does a tap.
        dialog.dismiss();
        dialog = offer("新版本");
        button(dialog, R.id.upadategame_comfirm_btn).performClick();
        assertEquals(installer.getData(), waitInstaller().getData());
        button(dialog, R.id.upadategame_upadating_btn).performClick();
        assertEquals(installer.getData(), waitInstaller().getData());
        // Still two requests: neither the confirm button nor the progress button downloaded again
        // once the file was complete.
        assertEquals(2, ranges.size());
    }

    @Test
    public void resumingAnotherDownloadLeavesTheRunningOneReporting() throws Exception {
        Button upadating = confirmStalled(offer("新版本"));
        // A second task is resumed while the first one is stalled. The wait at the end passes only
        // if the first dialog's button still reaches the install-now text.
        ServiceManager.getInstance(app).continueTask(url + "?other");
        release.countDown();
        server.stop(0);   // the stalled response ends, and so does the running download
        String done = app.getString(R.string.installNow);
        waitFor(() -> done.equals(upadating.getText().toString()));
    }

    @Test
    public void missingFileOffersRetryAndTheTapRetries() throws Exception {
        notFound = 3;   // three failures in a row leave no download slot taken
        UpadateGame dialog = offer("新版本");
        button(dialog, R.id.upadategame_comfirm_btn).performClick();
        Button upadating = button(dialog, R.id.upadategame_upadating_btn);
        String failed = app.getString(R.string.downloadFailRetry);
        // Each pass waits for the failure text and then taps to retry. The third tap makes the
        // fourth request, which is the first that is not a 404.
        for (int i = 0; i < 3; i++) {
            waitFor(() -> failed.equals(upadating.getText().toString()));
            upadating.performClick();
        }
        assertEquals(app.getString(R.string.mUpadatingFileNoExist), ShadowToast.getTextOfLatestToast());
        Intent installer = waitInstaller();

        // Four requests, none with a range, since a 404 saves no bytes to resume from.
        assertEquals(List.of("null", "null", "null", "null"), ranges);
        assertArrayEquals(APK, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
    }

    @Test
    public void playLinkOpensOutsideAndCancelClosesTheDialog() {
        String play = "https://play.google.com/store/apps/details?id=cc.solrelor.qinsmoon";
        QsmyHelper.showUpadateDialog("新版本", play);
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(play, view.getDataString());
        // A Play Store address is opened as a view intent, and no update dialog is shown for it.
        assertNull(ShadowDialog.getLatestDialog());

        UpadateGame dialog = offer("新版本");
        // The count is taken first, so the check below shows that cancelling unbinds exactly one
        // service connection and leaves no receiver for the download action.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        button(dialog, R.id.upadategame_cancel_btn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("cc.solrelor.downloader.receiver")));
    }
}
