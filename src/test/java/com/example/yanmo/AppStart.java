package com.example.yanmo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.OssClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

/**
 * The start command (README): the stand-in server on port 8080, then MainActivity through the
 * real Application, manifest and resources; what the screen shows goes to target/screen/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart extends StandInTest {

    @Override
    public void startServer() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        server = StandInServer.start(8080);
        ApiUtils.BASE_URL = "http://127.0.0.1:8080/";
        OssClient.ENDPOINT = "http://127.0.0.1:8080";
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView newest = activity.findViewById(R.id.tab2_recycler);
        waitUntil(() -> newest.getAdapter() != null && newest.getAdapter().getItemCount() > 0);
        // the 最新 tab: the newest courses, with their covers from OSS
        ((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // the paused looper's clock moves only when told, so delayed posts (the cover pollers) run
        long settle = System.currentTimeMillis() + 3000;
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return System.currentTimeMillis() > settle;
        });
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen saved to " + out.getAbsolutePath());
    }
}
