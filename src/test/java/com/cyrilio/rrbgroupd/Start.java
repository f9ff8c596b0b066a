/*
 * Runs MainActivity under Robolectric through its full start-up, draws the activity's decor view
 * into a bitmap and writes it out as a PNG. Before that it installs a signing certificate, read
 * from the test resources, into the device's record of the package. This comes first so the
 * certificate is already there when setup drives the activity's lifecycle.
 */
package com.cyrilio.rrbgroupd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command: runs MainActivity on the Robolectric device as a launcher would and saves a picture
 * of its window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Gives the installed app a signing certificate made here, as the device's package manager would. */
    static void installCertificate() throws IOException {
        byte[] certificate = Start.class.getResourceAsStream("/test-cert.der").readAllBytes();
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(certificate)});
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
    }

    @Test
    public void start() throws IOException {
        installCertificate();
        // setup makes the activity visible, so the decor view is attached and laid out; a zero
        // width or height would make createBitmap throw.
        View window = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and a missing target folder makes this
        // throw FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
