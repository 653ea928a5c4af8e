package com.solvinor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

public class StartTest extends AppTest {

    @Test
    public void splashThenUpdateCheckThenLogin() {
        MainActivity main = start(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Login login = next(main, Login.class);
        assertTrue(main.isFinishing());
    }
}
