/*
 * Runs the real activity under Robolectric with native graphics, so drawing its window produces
 * actual pixels rather than an empty bitmap. The SDK has to be initialised first, under the same
 * key the intent later carries, or the screen would find no manager with data for that key. After
 * the activity is set up, the main looper is drained so queued UI work is finished before the
 * window is drawn.
 */
package com.volcengine.rc.test;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.volcengine.rc.VEConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host app's part. It initialises the SDK under a key, opens the debug screen
 * for that key and saves what it shows to target/VERCTestActivity.png.
 * Run with: mvn test -Dtest=VERCTestActivityExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VERCTestActivityExample {

    @Test
    public void openScreen() throws Exception {
        VEConfigManager.InitArgs initArgs = new VEConfigManager.InitArgs();
        initArgs.deviceId = "example-device";
        initArgs.channel = "beta";
        // The store is given as a file: URI relative to the working directory, which the stub's
        // VERCData opens with URL.openStream.
        initArgs.storeUrl = new File("stubs/store.json").toURI().toString();
        VEConfigManager.obtainManager("example").init(RuntimeEnvironment.getApplication(), initArgs);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VERCTestActivity.class)
                .putExtra(VERCTestActivity.SDK_KEY, "example");
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view is laid out and has a size.
        VERCTestActivity activity = Robolectric.buildActivity(VERCTestActivity.class, intent).setup().get();
        // Work posted to the main looper, such as showing the sheet, runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/VERCTestActivity.png");
        // FileOutputStream fails if the target directory is absent; try-with-resources closes the
        // stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
