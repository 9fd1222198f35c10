package com.sytevia;

import static org.junit.Assert.assertEquals;

import java.util.List;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytevia.ui30.FirstTimeStaticActivity;
import com.sytevia.ui30.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserIsRoutedFromTheSplashToTheIntro() {
        List<Activity> screens = StartApp.start();
        assertEquals(2, screens.size());
        assertEquals(SplashActivity.class, screens.get(0).getClass());
        assertEquals(FirstTimeStaticActivity.class, screens.get(1).getClass());
    }
}
