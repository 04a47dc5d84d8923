/*
 * Launches whatever activity the manifest names as launcher, with the local audio server running,
 * and checks its list against Activity000.PAGES. Each entry is bound through the adapter directly,
 * and its title is printed and compared with the first element of the matching PAGES row. The
 * decor view is then drawn into a bitmap with native graphics and written as a PNG under target/,
 * whose path is printed.
 */
package com.mivorio.dev873048.app1064954;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with the audio server stand-in behind it: launches the manifest's launcher
 * activity, prints the entries it lists and writes its screen to target/activity_000.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AudioServer server = AudioServer.start(new File("stubs/audio-server"));
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity carrying the launcher category, so the
        // test follows the manifest instead of naming an activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, which gives the decor view a size to draw at.
        Activity root = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        RecyclerView list = (RecyclerView) root.findViewById(R.id.recycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> entries = list.getAdapter();
        System.out.println("Launcher: " + launcher.getSimpleName() + " - " + root.getTitle());
        assertEquals(Activity000.PAGES.length, entries.getItemCount());
        for (int i = 0; i < entries.getItemCount(); i++) {
            // Creating and binding each holder through the adapter reaches every entry, including
            // ones that would lie off screen in a layout.
            RecyclerView.ViewHolder row = entries.createViewHolder(list, entries.getItemViewType(i));
            entries.bindViewHolder(row, i);
            String title = ((TextView) row.itemView).getText().toString();
            System.out.println("  " + title);
            // PAGES[i][0] is an Object holding the title's string resource id, hence the cast.
            assertEquals(root.getString((Integer) Activity000.PAGES[i][0]), title);
        }

        View screen = root.getWindow().getDecorView();
        // createBitmap needs a non-zero size, which the visible window gives; the NATIVE graphics
        // mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/activity_000.png");
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        server.stop();
    }
}
