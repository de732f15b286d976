/*
 * Checks the 好课 tab and an author's course page, and one row of HaokeRecyclerAdapter binding its
 * images. The first test moves MainActivity and HaokeItemRecyclerActivity through clicks, settles
 * and footer pulls against the backend. The second builds the adapter directly and binds a single
 * row twice, to check which cover it ends up showing.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.HaokeRecyclerAdapter;
import com.example.yanmo.pojo.HaoKeItemPoJo;
import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** 好课: one row per author with up to three courses; a row opens that author's courses. */
public class HaoKeTest extends Browsing {

    @Test
    public void authorRowOpensTheirCoursesWithLoadMoreOnlyWhenLoggedIn() throws Exception {
        // Eight more courses give this author enough for three covers in the row and more than one
        // page.
        addCourses(8, "13800000001", "2", "5"); // 林老师 now has 13
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_haoke).performClick();
        // The tab lists three authors, one row each.
        settle(() -> count(main.findViewById(R.id.haoketab_recycler)) == 3);
        View first = row(main.findViewById(R.id.haoketab_recycler), 0);
        assertEquals("林老师", ((TextView) first.findViewById(R.id.haoke_item_name)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.image3).getVisibility());

        // Logged out, clicking the row only toasts and opens nothing.
        first.performClick();
        assertEquals("暂未登录，请前往登录！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        login("13900000004", "小明妈妈");
        first.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HaokeItemRecyclerActivity.class.getName(), intent.getComponent().getClassName());
        HaokeItemRecyclerActivity courses = Robolectric.buildActivity(HaokeItemRecyclerActivity.class, intent).setup().get();
        assertEquals("林老师", ((TextView) courses.findViewById(R.id.tv_username)).getText().toString());
        RecyclerView list = courses.findViewById(R.id.haoke_item_recycler);
        // Pages hold 10: the first load shows 10, and one pull adds the remaining 3 for 13.
        settle(() -> count(list) == 10);
        SmartRefreshLayout more = courses.findViewById(R.id.haoke_item_smart);
        pull(more, list, 13);
        // a page that came back empty is asked for again: once there are 21, the 21st shows
        settle(() -> more.getState() == RefreshState.None);
        more.autoLoadMore();
        settle(() -> more.getState() == RefreshState.LoadFinish); // page 3 is empty
        addCourses(8, "13800000001", "2", "5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the footer springs back
        // After 8 more there are 21 courses, so asking for page 3 again returns one course and the
        // list reaches 14.
        pull(more, list, 14);
    }

    @Test
    public void aRowBoundAgainKeepsItsOwnCoverWhenTheOldOneArrives() throws Exception {
        ArrayList<HaoKeItemPoJo> authors = new ArrayList<>();
        for (String kid : new String[]{"1", "4"})
            authors.add(new Gson().fromJson("{\"user\":{\"name\":\"n\"},\"list\":[{\"kid\":\"" + kid
                    + "\",\"kjurl\":\"file/" + kid + "_t.pdf\",\"fmurl\":\"image/" + kid + "_fm.jpg\"}]}", HaoKeItemPoJo.class));
        // Course 4's cover is saved locally first, so binding to author 2 can show that file at
        // once; course 1's cover is saved only after both binds.
        File own = cover("4");
        HaokeRecyclerAdapter adapter = new HaokeRecyclerAdapter(authors);
        HaokeRecyclerAdapter.ViewHodler row = newRow(adapter);
        adapter.onBindViewHolder(row, 0); // course 1's cover is not here yet
        adapter.onBindViewHolder(row, 1); // scrolled: the row now shows author 2
        cover("1");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // When course 1's late cover arrives, image1 must still show course 4's file, the one for
        // the author the row holds now.
        assertEquals(Uri.fromFile(own), shown(row.itemView.findViewById(R.id.image1)));
    }
}
