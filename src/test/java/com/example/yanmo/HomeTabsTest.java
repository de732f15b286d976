/*
 * Drives MainActivity's home screen through Robolectric against the test server and checks the 精选
 * category list, the paged 最新 and 免费 lists, and how cover images reach their rows. Each test
 * builds a fresh MainActivity, waits with settle until asynchronous replies have filled a
 * RecyclerView, then reads rows or follows the Intent that a click recorded. Robolectric records
 * started activities and services without running them, so the tests build each one from its
 * intent. addCourses runs before the activity starts, which makes the first page and the load-more
 * page differ.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.service.MainShowDownFileService;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** 首页 under the five bottom tabs: the 精选 categories, the 最新 and 免费 lists, and the covers the lists fetch. */
public class HomeTabsTest extends Browsing {

    @Test
    public void categoryRowOpensThatCategoryWithLoadMoreAndBack() throws Exception {
        // With 10 added to its existing 2, the first page of 10 leaves exactly 2 for one
        // load-more.
        addCourses(10, "13800000003", "3", "5"); // category 3 (少儿动漫) now holds 12
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView categories = main.findViewById(R.id.main_recycler_tab1);
        assertEquals(11, count(categories));
        // Row index 2 arrives as flag 3, so category flags count from 1 while rows count from 0.
        row(categories, 2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainShowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("flag", 0));

        // The recorded intent is replayed into a new MainShowActivity, since Robolectric does not
        // launch it.
        MainShowActivity show = Robolectric.buildActivity(MainShowActivity.class, intent).setup().get();
        RecyclerView grid = show.findViewById(R.id.mainshou_recycler);
        // Only the first page of 10 of the 12 is expected before the pull.
        settle(() -> count(grid) == 10);
        pull(show.findViewById(R.id.smartrefresh), grid, 12);
        show.findViewById(R.id.mainshou_cencel).performClick();
        assertTrue(show.isFinishing());
    }

    @Test
    public void newestAndFreeFillAndAppendTheNextPage() throws Exception {
        // 8 added free courses bring the totals to 12 free and 21 overall, so 4 free and 13 in all
        // were there before.
        addCourses(8, "13800000001", "2", "0"); // 12 free courses, 21 in all
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        for (int id : new int[]{R.id.txt_main, R.id.txt_haoke, R.id.txt_jia, R.id.txt_yigou, R.id.txt_my}) {
            assertTrue(main.findViewById(id).isShown());
        }
        // The five bottom entries are separate views; the TabHost itself holds only the 3 tabs, at
        // indices 0 to 2.
        assertEquals(3, tabs.getTabWidget().getTabCount());
        RecyclerView newest = main.findViewById(R.id.tab2_recycler), free = main.findViewById(R.id.tab3_recycler);
        // Both lists load on start, before their tab is selected, each with its first page of 10.
        settle(() -> count(newest) == 10 && count(free) == 10);
        tabs.setCurrentTab(1);
        // One load-more adds a page of 10, so 最新 stops at 20 even though 21 exist.
        pull(main.findViewById(R.id.tab2_swipe), newest, 20);
        tabs.setCurrentTab(2);
        pull(main.findViewById(R.id.tab3_swipe), free, 12);
        TextView price = row(free, 0).findViewById(R.id.yigou_item_price);
        // A free course's price is shown with two decimals.
        assertEquals("0.00", price.getText().toString());
    }

    @Test
    public void coversComeFromOssIntoFilesImageAndShowInTheirRows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView newest = main.findViewById(R.id.tab2_recycler);
        settle(() -> count(newest) == 10);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        ImageView cover = row(newest, 0).findViewById(R.id.yigou_item_image);
        // The cover arrives asynchronously, so the drawable is awaited before the file under
        // files/image is checked.
        settle(() -> cover.getDrawable() != null);
        assertTrue(new File(main.getFilesDir(), "image/13_fm.jpg").exists());

        // 好课 hands its covers to MainShowDownFileService and shows each once its file is there
        main.findViewById(R.id.txt_haoke).performClick();
        settle(() -> count(main.findViewById(R.id.haoketab_recycler)) == 3);
        RecyclerView authors = main.findViewById(R.id.haoketab_recycler);
        Intent service;
        // Each recorded service intent must be a MainShowDownFileService and is run here with one
        // start command, because Robolectric only records it.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(MainShowDownFileService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(MainShowDownFileService.class, service).create().startCommand(0, 1);
        }
        ImageView first = row(authors, 0).findViewById(R.id.image1);
        settle(() -> first.getDrawable() != null);
        assertTrue(new File(main.getFilesDir(), "image/12_fm.jpg").exists());
    }
}
