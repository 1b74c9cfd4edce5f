package com.soltatro.android.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.soltatro.android.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: installs the host's part, launches MainActivity in Robolectric as the
 * launcher would, prints the texts on its first screen, saves a screenshot of it and prints the
 * backend stand-in's outbox.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        Host.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.until(() -> true);
        View root = activity.getWindow().getDecorView();
        System.out.println("Texts on the first screen:");
        for (String text : Host.texts(root)) System.out.println("  " + text);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = System.getProperty("screenshot", "start.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + file);
        System.out.println("Backend outbox: " + Backend.outbox());
    }
}
