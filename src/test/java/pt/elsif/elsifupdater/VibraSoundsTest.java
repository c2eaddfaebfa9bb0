/*
 * Robolectric tests of VibraSounds.Play_Fail: with both alert flags on it must start the falha
 * sound at full volume and vibrate, and with both off it must do neither. Every MediaPlayer
 * created is captured through a shadow create listener. The flags are static, so tearDown sets
 * them back to 1 so that later tests see the default.
 */
package pt.elsif.elsifupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VibraSoundsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Shadows of each MediaPlayer made during the test, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    private void playFail() {
        // O anfitrião: o MediaPlayer do Robolectric só conhece o som registado aqui
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + ctx.getPackageName() + "/" + R.raw.falha),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        VibraSounds.Play_Fail(ctx);
    }

    @After
    public void tearDown() {
        VibraSounds.TocaSonsAlerta = 1;
        VibraSounds.VibraAlerta = 1;
    }

    @Test
    public void playsFalhaAndVibrates() {
        playFail();
        // Only the first player is checked; STARTED means start was reached, not just prepare.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(1.0f, players.get(0).getLeftVolume(), 0);
        assertEquals(1.0f, players.get(0).getRightVolume(), 0);
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration asked for lasts 1000 ms.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void staysQuietWhenTheFlagsAreOff() {
        VibraSounds.TocaSonsAlerta = 0;
        VibraSounds.VibraAlerta = 0;
        playFail();
        // With the sound flag off no player is even created, not merely left unstarted.
        assertTrue(players.isEmpty());
        assertFalse(shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
