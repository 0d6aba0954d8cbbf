/*
 * Plays videos through QsmyHelper in the running game and follows the MediaPlayer and
 * QsmyVideoView the game creates. A create listener records each player shadow in creation order,
 * and play finds the one QsmyVideoView in the window and fires its surface callbacks as the system
 * would. The main looper is advanced by hand, so playback time passes only when a test says so.
 * The game learns that a video ended from an OnVideoPlayFinished line under the game log tag,
 * which finished counts.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import cc.solrelor.GameLaunch;
import cc.solrelor.QSMY;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QsmyVideoViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the create listener registered in start; index 0 is the first player the game
     * made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    private ActivityController<QSMY> start() {
        // Registered before the game starts, so no player goes unrecorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return GameLaunch.start();
    }

    private static int finished() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            n += "OnVideoPlayFinished".equals(item.msg) ? 1 : 0;
        }
        return n;
    }

    /**
     * Collects every QsmyVideoView depth-first; the loop condition stops at views that are not
     * groups.
     */
    private static List<QsmyVideoView> videos(View view) {
        List<QsmyVideoView> out = new ArrayList<>();
        if (view instanceof QsmyVideoView) {
            out.add((QsmyVideoView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(videos(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    // The game asks for a video; the system then creates the view's surface.
    private static void play(Activity activity, String name) {
        QsmyHelper.playVideo(name);
        // Zero ms runs only the work already due, which is enough for the view to be added.
        idle(0);
        List<QsmyVideoView> views = videos(activity.getWindow().getDecorView());
        assertEquals(1, views.size());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(views.get(0)).getFakeSurfaceHolder();
        // Iterates over a copy in case a callback adds or removes callbacks while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private File video(String name) throws Exception {
        File file = tmp.newFile(name);
        // Robolectric's player can only prepare a source with registered media info: here a 1000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(1000, 0));
        return file;
    }

    @Test
    public void fileByAbsolutePathPlaysToItsEndAndPausesWithTheGame() throws Exception {
        ActivityController<QSMY> game = start();
        play(game.get(), video("intro.mp4").getPath());
        assertEquals(State.STARTED, players.get(0).getState());
        // 400 ms of the 1000 ms clip play before the pause, and 2 s paused adds nothing; after
        // resuming, 500 ms reaches 900 ms without a finish, and 200 ms more passes the end.
        idle(400);
        game.pause();
        assertEquals(State.PAUSED, players.get(0).getState());
        idle(2000);
        assertEquals(0, finished());
        game.resume();
        assertEquals(State.STARTED, players.get(0).getState());
        idle(500);
        assertEquals(0, finished());
        idle(200);
        assertEquals(1, finished());
        assertEquals(State.END, players.get(0).getState());
    }

    @Test
    public void missingFileOrUnknownNameTellsTheGameAtOnce() {
        ActivityController<QSMY> game = start();
        // A missing absolute file, a bare name and a missing asset each report the end at once,
        // and none of them creates a player.
        play(game.get(), tmp.getRoot().getPath() + "/none.mp4");
        assertEquals(1, finished());
        play(game.get(), "intro.mp4");
        assertEquals(2, finished());
        play(game.get(), "assets/none.mp4");
        assertEquals(3, finished());
        assertTrue(players.isEmpty());
    }

    @Test
    public void assetIsPlayedFromTheApk() throws Exception {
        ActivityController<QSMY> game = start();
        // The app ships no video: add a package with one, stored as openFd needs.
        File apk = new File(tmp.getRoot(), "video.apk");
        ZipEntry entry = new ZipEntry("assets/movie/op.mp4");
        // openFd needs an uncompressed entry, and a stored entry must declare its size and CRC up
        // front, both zero for an empty file.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(0);
        entry.setCrc(0);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(entry);
        }
        // Adds the package to the activity's asset paths through addAssetPath, called by
        // reflection, so assets/movie/op.mp4 resolves.
        ReflectionHelpers.callInstanceMethod(game.get().getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        // An asset has no file path to register media info under, so every source gets the 1000 ms
        // info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));

        play(game.get(), "assets/movie/op.mp4");
        assertEquals(State.STARTED, players.get(0).getState());
        assertEquals(0, finished());
        // 1100 ms covers the whole 1000 ms clip.
        idle(1100);
        assertEquals(1, finished());
    }

    @Test
    public void secondVideoReplacesFirstAndFinishRemovesIt() throws Exception {
        ActivityController<QSMY> game = start();
        play(game.get(), video("a.mp4").getPath());
        play(game.get(), video("b.mp4").getPath());
        // Starting a second video ends the first player.
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());

        // A forced finish removes the view and ends the player, and the game is not told a video
        // finished, even 2 s later.
        QsmyHelper.finishVideoEnforce();
        idle(0);
        assertTrue(videos(game.get().getWindow().getDecorView()).isEmpty());
        assertEquals(State.END, players.get(1).getState());
        idle(2000);
        assertEquals(0, finished());
    }
}
