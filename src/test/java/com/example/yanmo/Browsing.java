package com.example.yanmo;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ActivityCollector;
import com.example.yanmo.utils.ApiUtils;
import com.example.yanmo.utils.OssClient;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the browsing tests share: seed users, more courses, a clock that moves, the footer pull.
 * Images decode as on a phone (a half-written cover fails to decode instead of throwing).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class Browsing extends StandInTest {

    /** Logs a seed user in as MainActivity's restore does. */
    static User login(String username, String name) {
        User user = new User(null, username, null, name, "header/" + username + ".jpg", null, null);
        ActivityCollector.getInstance().setUser(user);
        return user;
    }

    /** Adds n courses of owner through the backend's insCour, in category age at price. */
    static void addCourses(int n, String owner, String age, String price) throws Exception {
        for (int i = 0; i < n; i++) ApiUtils.getCourServicr().insCour("加课" + i, "加的课" + i, price, age, owner).execute();
    }

    /** Like waitUntil, but the main looper's clock moves too, so delayed posts and animations run. */
    static void settle(BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Pulls the footer once it is back at rest and waits until the list holds count rows. */
    static void pull(SmartRefreshLayout footer, RecyclerView list, int count) {
        settle(() -> footer.getState() == RefreshState.None);
        footer.autoLoadMore();
        settle(() -> list.getAdapter().getItemCount() == count);
    }

    /** Row i of the list once it is laid out. */
    static View row(RecyclerView list, int i) {
        settle(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** A new row of adapter, made as a list makes one. */
    static <VH extends RecyclerView.ViewHolder> VH newRow(RecyclerView.Adapter<VH> adapter) {
        return adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
    }

    /** The file an ImageView shows (set by setImageURI and decoded), or null. */
    static Uri shown(View image) {
        return ReflectionHelpers.getField((ImageView) image, "mUri");
    }

    /** Saves course kid's cover from OSS into files/image/, as the download does, and returns it. */
    static File cover(String kid) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "image/" + kid + "_fm.jpg");
        file.getParentFile().mkdirs();
        try (InputStream in = new java.net.URL(OssClient.ENDPOINT + "/meiyi-ym/image/" + kid + "_fm.jpg").openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

    static int count(RecyclerView list) {
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }
}
