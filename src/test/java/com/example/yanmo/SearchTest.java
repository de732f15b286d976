/*
 * Tests SearchActivity as opened from three tabs of MainActivity, each searching a different set:
 * courses on 首页, the user's purchases on 已购, and authors on 好课. open clicks a tab and then its
 * search button and replays the recorded intent. submit sets the SearchView query with submit set
 * to true and waits either for a row count or, when rows is negative, for a toast. Load-more
 * through the SmartRefreshLayout continues the current query, starts over when a new query is
 * submitted, and does not list a course twice. The last test binds one adapter row twice and
 * checks that the cover arriving late for the first binding does not replace the second.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.SearchAdapter;
import com.example.yanmo.pojo.Courseware;
import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Search from 首页 (courses), 已购 (the user's purchases) and 好课 (authors with their courses). */
public class SearchTest extends Browsing {

    /**
     * The search button is looked up only once it exists, because it appears after the tab click
     * has been handled.
     */
    private SearchActivity open(MainActivity main, int tab, int button) {
        main.findViewById(tab).performClick();
        settle(() -> main.findViewById(button) != null);
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Types the query and submits it, then waits for the reply. */
    private RecyclerView submit(SearchActivity search, String query, int rows) {
        // Cleared so that a negative row count waits for this query's toast rather than an earlier
        // one.
        ShadowToast.reset();
        ((SearchView) search.findViewById(R.id.main_searchactivity)).setQuery(query, true);
        RecyclerView list = search.findViewById(R.id.coursearch_recycler);
        // A negative rows value means no match is expected, so the wait ends on a toast instead of
        // a row count.
        settle(() -> rows < 0 ? ShadowToast.getTextOfLatestToast() != null : count(list) == rows);
        return list;
    }

    private static String text(RecyclerView list, int id) {
        return ((TextView) row(list, 0).findViewById(id)).getText().toString();
    }

    @Test
    public void submittedQueriesListTheMatchesOfEachEntry() throws Exception {
        // The 12 added courses give the 加课 query below a first page of 10 and a load-more of 2.
        addCourses(12, "13800000003", "1", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchActivity courses = open(main, R.id.txt_main, R.id.main_search);
        assertEquals("水彩入门", text(submit(courses, "水彩", 1), R.id.tv_coursearch_title));
        submit(courses, "火星", -1);
        assertEquals("未找到相关课件", ShadowToast.getTextOfLatestToast());
        // after more pages of one query, the next query starts from its first page
        SmartRefreshLayout more = courses.findViewById(R.id.coursearch_smart);
        // Taken before the pull so that the footer's closing time can be measured against 20000
        // ms.
        long pulled = SystemClock.uptimeMillis();
        pull(more, submit(courses, "加课", 10), 12);
        settle(() -> more.getState() == RefreshState.None);
        assertTrue(SystemClock.uptimeMillis() - pulled < 20000); // the footer closes with the reply
        // Submitting right after 12 rows of 加课 yields a single row, so a new query starts again
        // from its first page.
        RecyclerView found = submit(courses, "国画山水", 1);
        assertEquals("国画山水", text(found, R.id.tv_coursearch_title));
        // once 国画 runs out, 山水 finds 国画山水 again, which is not listed twice
        settle(() -> more.getState() == RefreshState.None);
        // Loading more for 国画山水 reaches 山水, which finds the same course again; LoadFinish with 1
        // row shows it was not added twice.
        more.autoLoadMore();
        settle(() -> more.getState() == RefreshState.LoadFinish);
        assertEquals(1, count(found));
        pull(more, submit(courses, "水彩国画", 1), 2); // 水彩入门, then 国画山水 from 国画

        SearchActivity bought = open(main, R.id.txt_yigou, R.id.yigou_search);
        // Without a logged-in user, 已购 answers with a toast instead of results.
        submit(bought, "国画", -1);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        login("13900000004", "小明妈妈"); // bought 水彩入门, 国画山水, 儿童简笔画
        assertEquals("国画山水", text(submit(bought, "国画", 1), R.id.tv_coursearch_title));
        // 国画 fills the first page with 国画山水; the load-more adds 水彩入门 from 水彩.
        pull(bought.findViewById(R.id.coursearch_smart), submit(bought, "国画水彩", 1), 2); // and 水彩入门
        submit(bought, "素描", -1); // 素描基础 is on sale but not hers
        assertEquals("未找到相关课件", ShadowToast.getTextOfLatestToast());

        SearchActivity authors = open(main, R.id.txt_haoke, R.id.haoke_search);
        found = submit(authors, "王老师", 1);
        assertEquals("王老师", text(found, R.id.haoke_item_name));
        // The load-more takes the count from 1 to 3.
        pull(authors.findViewById(R.id.coursearch_smart), found, 3); // 老 adds 林老师 and 陈老师
    }

    @Test
    public void aRowBoundAgainKeepsItsOwnCoverWhenTheOldOneArrives() throws Exception {
        // Two Courseware items, 1 and 4, each parsed from JSON with only kid, kjurl and fmurl set.
        List<Courseware> found = new ArrayList<>();
        for (String kid : new String[]{"1", "4"})
            found.add(new Gson().fromJson("{\"kid\":\"" + kid + "\",\"kjurl\":\"file/" + kid
                    + "_t.pdf\",\"fmurl\":\"image/" + kid + "_fm.jpg\"}", Courseware.class));
        // Only course 4's cover exists when the row is bound; course 1's is created later.
        File own = cover("4");
        SearchAdapter adapter = new SearchAdapter(found);
        SearchAdapter.ViewHodler row = newRow(adapter);
        adapter.onBindViewHolder(row, 0); // course 1's cover is not here yet
        adapter.onBindViewHolder(row, 1); // scrolled: the row now shows course 4
        // Three seconds of looper time let both bindings start their cover loads before course 1's
        // file appears.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        cover("1");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The row must still show course 4's file, not the course 1 cover that arrived after the
        // row was bound again.
        assertEquals(Uri.fromFile(own), shown(row.itemView.findViewById(R.id.iv_search_cour_item)));
    }
}
