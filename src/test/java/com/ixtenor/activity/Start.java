/*
 * Runs the app through up to three screens in one test. Each step acts only when the current
 * screen is the activity it expects, so an unexpected screen skips the later steps and is the one
 * printed and saved. Both the screen after login and the connect flow come from Host, which stands
 * in for the system.
 */
package com.ixtenor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtenor.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app from its manifest's launcher under Robolectric, with Robolectric as the Android host:
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Duser=NAME] [-Dconnect]
 * With a user name it enters it on the login screen and follows to the screen that the app opens; with
 * -Dconnect it then taps the state image and follows the connect as the system would.
 * It prints the visible texts of each screen and saves the last one as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ActivityController<? extends Activity> screen = Host.launch();
        String user = System.getProperty("user");
        // A user name is ignored unless the launcher opened LoginActivity.
        if (user != null && screen.get() instanceof LoginActivity) {
            print(screen.get());
            ((TextView) screen.get().findViewById(R.id.user_name)).setText(user);
            screen.get().findViewById(R.id.login_btn).performClick();
            // The app must already have recorded the next activity start: a null from nextStarted
            // makes Host.start fail.
            screen = Host.start(Host.nextStarted());
        }
        // The instanceof check here is what makes the unchecked cast below hold.
        if (System.getProperty("connect") != null && screen.get() instanceof DemoActivity) {
            print(screen.get());
            screen.get().findViewById(R.id.img_state).performClick();
            Host.startVpn((ActivityController<DemoActivity>) screen);
            // 60 rounds of 50 ms give about three seconds for the connection to progress and its
            // UI updates to run.
            for (int i = 0; i < 60; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        Activity activity = screen.get();
        print(activity);
        View root = activity.getWindow().getDecorView();
        // The size comes from the layout done in setup(). A zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode on the class makes this draw real pixels.
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or this
        // throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
