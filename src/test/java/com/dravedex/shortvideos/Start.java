/*
 * Launches MainActivity under Robolectric as the launcher does, after giving the package a
 * signature taken from the JDK's trusted certificate store. The start test then prints the visible
 * view tree once the splash has passed. MainActivityTest and WebFileChainTest reuse launch(), so
 * their tests meet the same signature.
 */
package com.dravedex.shortvideos;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher would, with Robolectric standing in for the device,
 * and prints what the screen shows once the splash is over: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Installs a real certificate that is not the maker's, as every device has one, and launches MainActivity. */
    static MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            // A null password loads the store without checking its integrity, which is enough to
            // read certificates.
            keyStore.load(in, null);
        }
        // Whichever alias the store lists first is used, and its encoded form becomes the package
        // signature below.
        byte[] certificate = keyStore.getCertificate(keyStore.aliases().nextElement()).getEncoded();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = launch();
        // Three seconds of looper time take the screen past the splash before printing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("The screen shows:");
        print(activity.findViewById(android.R.id.content), "");
    }

    static void print(View view, String indent) {
        // Views that are not VISIBLE are skipped with their whole subtree, so the print matches
        // what is on screen.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only IDs above 0xffffff carry a package byte and have a resource name, so NO_ID (-1) and
        // generated IDs print without one.
        String id = view.getId() > 0xffffff ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
