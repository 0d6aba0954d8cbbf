/*
 * Starts the game activity QSMY as a returning user reaches it: it clears the first-start flag,
 * runs the Permission gate, and replays the intent the gate started.
 */
package cc.solrelor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the game as the launcher does once the agreement has been given. */
public final class GameLaunch {
    private GameLaunch() {
    }

    public static ActivityController<QSMY> start() {
        // commit() writes synchronously, so the gate built on the next line already sees the
        // agreement as given.
        RuntimeEnvironment.getApplication().getSharedPreferences("firstStart", 0).edit().putBoolean("firstStart", false).commit();
        Permission gate = Robolectric.buildActivity(Permission.class).setup().get();
        Intent next = shadowOf(gate).getNextStartedActivity();
        return Robolectric.buildActivity(QSMY.class, next).setup();
    }
}
