/*
 * Opens a course page from its category grid and checks what it shows and does for a reader, what
 * it offers the owner, and what it leaves behind when closed. Each step clicks a view and then
 * settles, running the main looper's clock until the view or toast changes, because the page
 * answers through posted and delayed work. openCourse4 gives the first two tests the same page,
 * already loaded.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** The course page: what it shows, like, follow, share, saving an image, and the owner's 编辑. */
public class DetailTest extends Browsing {

    /** Opens 国画山水 (王老师's, 29.90, bought once) from its category grid. */
    private DetailActivity openCourse4() {
        // Flag 8 opens the category grid whose first row is course 4; clicking that row's image
        // starts DetailActivity with the row's extras.
        Intent grid = new Intent().putExtra("flag", 8);
        MainShowActivity show = Robolectric.buildActivity(MainShowActivity.class, grid).setup().get();
        RecyclerView list = show.findViewById(R.id.mainshou_recycler);
        row(list, 0).findViewById(R.id.item_image).performClick();
        Intent intent = shadowOf(show).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // The sold count "已售:1" showing marks that the page has loaded the course.
        settle(() -> text(detail, R.id.tv_detail_number).equals("已售:1"));
        return detail;
    }

    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Drawables are compared by constant state, since each getDrawable call returns a new object.
     */
    private static boolean shows(ImageView view, int drawable) {
        return view.getDrawable().getConstantState().equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    @Test
    public void pageShowsTheCourseAndLikesFollowsSharesAndSaves() {
        login("13900000004", "小明妈妈");
        DetailActivity detail = openCourse4();
        assertEquals("王老师", text(detail, R.id.tv_detail_name));
        // A reader who does not own the course gets no 编辑.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_detail_change).getVisibility());

        ImageView like = detail.findViewById(R.id.detail_zan);
        // Each click flips the like icon, first to zan_end, then back to zan_start_2.
        like.performClick();
        settle(() -> shows(like, R.drawable.zan_end));
        like.performClick();
        settle(() -> shows(like, R.drawable.zan_start_2));

        TextView follow = detail.findViewById(R.id.detail_attention);
        // Waits for the follow state to load before clicking, so the first click follows instead
        // of racing the load.
        settle(() -> follow.getText().toString().equals("关注"));
        follow.performClick();
        settle(() -> follow.getText().toString().equals("已关注"));
        follow.performClick();
        settle(() -> follow.getText().toString().equals("关注"));

        detail.findViewById(R.id.tv_share).performClick();
        // String.valueOf turns a missing toast into "null", so startsWith does not throw while
        // waiting.
        settle(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("分享失败"));

        // The preview image must first be downloaded to files/image/4_yugao before a long click
        // can save it.
        settle(() -> new File(detail.getFilesDir(), "image/4_yugao").exists());
        detail.findViewById(R.id.image_yugao).performLongClick();
        settle(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
        // and the thread that saved it ends
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().startsWith(DetailActivity.class.getName() + "$"))));
        // The saved image goes through the content resolver into external images.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(detail.getContentResolver()).getInsertStatements().get(0).getUri());
        // by now the page's own reload of the course (onResume) has answered too
        assertEquals("29.90", text(detail, R.id.tv_price_detail));
        assertEquals("皴法与留白，临摹一幅小品山水", text(detail, R.id.tv_detail_jianjie));
    }

    @Test
    public void ownerSeesEditWhichOpensChangeKJ() {
        // For the owner 编辑 shows, and clicking it starts ChangeKJActivity.
        login("13800000002", "王老师");
        DetailActivity detail = openCourse4();
        View edit = detail.findViewById(R.id.tv_detail_change);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        assertEquals(ChangeKJActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closedPageStopsWaitingForItsPictures() {
        login("13900000004", "小明妈妈");
        // Built straight from a row's intent for course 2 and closed at once, while its pictures
        // may still be pending.
        ActivityController<DetailActivity> page = Robolectric.buildActivity(DetailActivity.class,
                EditCourseTest.detailIntent("13800000001", EditCourseTest.course2())).setup();
        page.pause().stop().destroy();
        // Reads the private handler field and calls hasMessagesOrCallbacks by reflection; false
        // means closing removed every pending poll.
        Handler polling = ReflectionHelpers.getField(page.get(), "handler");
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(polling, "hasMessagesOrCallbacks"));
    }
}
