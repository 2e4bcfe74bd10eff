/*
 * Copies the tunnel certificate from the assets into the app's files folder on first use, and lets
 * callers stop the SSL tunnel through SSLHelper.
 */
package com.ixtenor.model;

import android.content.Context;

import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OurUtility {

    /** The SSL tunnel's certificate, shipped in the assets and read from the files folder. */
    public static final String CERTIFICATE = "tunnel.crt";

    public static void checkAndExtract(Context context) throws IOException {
        File file = new File(context.getFilesDir(), CERTIFICATE);
        // An existing file is kept as it is, so a changed asset is not copied over it again.
        if (file.exists()) {
            return;
        }
        try (InputStream in = context.getAssets().open(CERTIFICATE); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            // Copies in chunks of up to 4096 bytes until read reports the end of the stream; both
            // streams are closed by try-with-resources, even on failure.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Ends the running SSL tunnel, if any, so that its local port is free again. */
    public static void stop() {
        SSLHelper.stop();
    }
}
