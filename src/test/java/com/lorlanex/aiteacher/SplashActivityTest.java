package com.lorlanex.aiteacher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void loggedOutShowsVersionThenOpensLogin() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals("Version 1.0.1", ((TextView) splash.findViewById(R.id.splashVersionText)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedInOpensBoard() {
        new UserSession(RuntimeEnvironment.getApplication()).saveLogin("1", "9000000001", "pw", "", "Asha", 1);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));

        assertEquals(BoardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
