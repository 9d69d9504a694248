/*
 * Runs the example end to end under Robolectric. It starts SdkServer, grants the permissions, and
 * builds DemoGameActivity with the server's URL. Robolectric records activity starts instead of
 * performing them, so the test takes the intent the SDK started and builds StartActivity from it.
 * It then idles the main looper and prints every shown TextView on that screen.
 */
package com.bramebex.demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramebex.sdk.ui.activity.StartActivity;
import com.bramebex.server.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the example under Robolectric (Android's host here) against the server stand-in: the
 * player allows the two permissions the SDK asks for, the demo game starts, and this prints each
 * U8 result (the U8 stand-in prints them) and the texts of the login screen the SDK shows.
 * Run: mvn -q test -Dtest=DemoHost
 */
@RunWith(RobolectricTestRunner.class)
public class DemoHost {

    @Test
    public void run() throws Exception {
        SdkServer server = SdkServer.start();
        // This runs before the game is built, because DemoGameActivity.onCreate calls login
        // straight away.
        server.useAsSdkServer();
        // The grants are also made before setup(), so they are already in place while onCreate
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), DemoGameActivity.class)
                .putExtra("u8_server_url", server.u8Url());
        // setup() drives create, start and resume, so login has already run by the time get()
        // returns.
        Activity game = Robolectric.buildActivity(DemoGameActivity.class, start).setup().get();
        // This is the intent recorded from the SDK's startActivity call during login.
        Intent login = shadowOf(game).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(StartActivity.class, login).setup().get();
        // Runs the tasks queued on the main thread so the screen has settled before it is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("[SDK] shows " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the view tree depth first. Each shown TextView, including subclasses such as Button or
     * EditText, is printed as its id entry name, its text and its hint in parentheses when there
     * is one.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId())
                    + ": " + text.getText() + hint);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Only group children are visited; a TextView branch stops at the view itself.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
