/*
 * Checks the splash screen's privacy consent flow. Agreeing stores isAgreedPrivacy, starts the
 * game activity and finishes the splash. Refusing finishes the splash without starting anything or
 * storing consent. startSplash idles the main looper after setup so posted work, such as showing
 * the privacy dialog, has run before the test looks.
 */
package com.sollarix.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sollarix.utils.SDKUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void agreeSavesConsentAndStartsTheGameAndLaterRunsSkipTheQuestion() {
        SplashActivity splash = startSplash();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.sollarix.example.GameActivity", game.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Consent is read back from shared preferences with false as the default, so a missing key
        // fails this check.
        assertTrue(SDKUtils.getSP(splash, "isAgreedPrivacy", false));

        SplashActivity second = startSplash();
        // The latest alert dialog is still the first run's, which shows that the second launch
        // asked no new question once consent was saved.
        assertSame(privacy, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("com.sollarix.example.GameActivity", shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refuseFinishesWithoutStartingTheGame() {
        SplashActivity splash = startSplash();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idled so that the refusal's posted work has run before finishing and preferences are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(SDKUtils.getSP(splash, "isAgreedPrivacy", false));
    }
}
