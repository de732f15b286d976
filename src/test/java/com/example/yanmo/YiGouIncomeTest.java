/*
 * Covers the purchased (yigou) tab of MainActivity, the income page reached from settings, and two
 * adapters bound by hand. The first test adds purchases through PurchaseService. It then checks
 * the first page of ten, a load-more that brings the eleventh row, and a pull-to-refresh that puts
 * a later-dated purchase on top and goes back to ten rows. The hand-bound tests bind one
 * ViewHolder twice to check that a reply for the row's earlier position does not overwrite the
 * newer binding. text reads a row through the layout manager, and later moves the main looper's
 * clock on, so conditions that depend on posted or delayed work can come true inside waitUntil.
 */
package com.example.yanmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.adapter.IncomeDetailAdapter;
import com.example.yanmo.adapter.YigouAdapter;
import com.example.yanmo.mapper.PurchaseService;
import com.example.yanmo.pojo.Purchase;
import com.example.yanmo.utils.ApiUtils;
import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The 已购 tab and the income page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YiGouIncomeTest extends Browsing {

    /**
     * Returns null while the layout manager is missing or the row is not laid out, so the
     * literal.equals(text(...)) checks simply stay false until the row appears.
     */
    static String text(RecyclerView list, int row, int id) {
        View item = list.getLayoutManager() == null ? null : list.getLayoutManager().findViewByPosition(row);
        return item == null ? null : ((TextView) item.findViewById(id)).getText().toString();
    }

    /** Idles the main looper with its clock moved on, for animations and the 2 s cover polling. */
    static boolean later(boolean condition) {
        // The condition is evaluated by the caller before this idle runs, so each check sees the
        // state that the previous call's 300 ms advance left.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return condition;
    }

    @Test
    public void yiGouListsPurchasesRefreshesAndLoadsMore() throws Exception {
        BuyTest.login("13900000004");
        PurchaseService purchases = ApiUtils.getPurchaseService();
        // Adds eight purchases for this user, each with order number "o" plus the course id and
        // dated 2024-01-01. execute() is Retrofit's synchronous call, so they are stored before
        // the screen is opened.
        for (String kid : new String[]{"2", "5", "6", "7", "8", "9", "10", "11"})
            purchases.insPurchase(kid, "13900000004", "o" + kid, Date.valueOf("2024-01-01")).execute();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.txt_yigou).performClick();
        // Runs the tab switch that the click posted.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.yigou_recycler);
        // newest first: course 3, bought 2024-04-13
        waitUntil(() -> "十种小动物的简笔画步骤".equals(text(list, 0, R.id.yigou_item_jianjie)));
        // The first page holds ten rows, although the user now has eleven purchases; the load-more
        // below brings the eleventh.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("林老师", text(list, 0, R.id.yigou_item_name));
        assertEquals("0.00", text(list, 0, R.id.yigou_item_price));
        ImageView cover = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.yigou_item_image);
        // The cover arrives off the main thread, and later advances the clock so its delayed
        // polling gets the chance to show it.
        waitUntil(() -> later(cover.getDrawable() != null));

        SmartRefreshLayout smart = activity.findViewById(R.id.yigou_smart);
        smart.autoLoadMore();
        waitUntil(() -> later(list.getAdapter().getItemCount() == 11));

        purchases.insPurchase("13", "13900000004", "o13", Date.valueOf("2024-06-02")).execute();
        // The refresh is started only after load-more has settled back to RefreshState.None.
        waitUntil(() -> later(smart.getState() == RefreshState.None));
        smart.autoRefresh();
        // Dated 2024-06-02, course 13 is now the newest purchase and heads the list. The refresh
        // replaces the rows with a first page of ten again.
        waitUntil(() -> later("吹塑纸版画的刻与印".equals(text(list, 0, R.id.yigou_item_jianjie))));
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void yiGouLoggedOutShowsTheToast() {
        // No login is made in this test, and the tab is expected to answer with the not-logged-in
        // toast.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.txt_yigou).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("暂未登录，请前往登录！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomeListsOrdersOnMyCoursesOrTheEmptyView() {
        BuyTest.login("13800000001");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_income).performClick();
        // Settings only records the start of the income screen, which is then built from that
        // intent.
        IncomeDetailActivity income = Robolectric.buildActivity(IncomeDetailActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        RecyclerView list = income.findViewById(R.id.income_recycler);
        // newest order first: course 2, bought by 13800000002 on 2024-05-01
        waitUntil(() -> "2_素描基础.pdf".equals(text(list, 0, R.id.tv_income_title)));
        // There are four orders on 13800000001's courses. The first row shows the order number and
        // the course price behind their labels.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("订单号：2024050110000000020001", text(list, 0, R.id.tv_income_order_no));
        assertEquals("¥19.90", text(list, 0, R.id.tv_income_price));
        ImageView cover = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.iv_income_item);
        waitUntil(() -> cover.getDrawable() != null);

        // 13800000003 has sold nothing, so the freshly built screen is expected to show its empty
        // view instead of rows.
        BuyTest.login("13800000003");
        IncomeDetailActivity none = Robolectric.buildActivity(IncomeDetailActivity.class).setup().get();
        waitUntil(() -> none.findViewById(R.id.tv_income_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aYiGouRowBoundAgainIgnoresTheOldRowsLateReply() throws Exception {
        List<Purchase> bought = new ArrayList<>();
        // Gson fills only kjid from the JSON, leaving the other fields of each Purchase null.
        for (String kid : new String[]{"1", "4"}) bought.add(new Gson().fromJson("{\"kjid\":\"" + kid + "\"}", Purchase.class));
        YigouAdapter adapter = new YigouAdapter(bought);
        YigouAdapter.ViewHodler row = newRow(adapter);
        TextView text = row.itemView.findViewById(R.id.yigou_item_jianjie);
        adapter.onBindViewHolder(row, 0);
        // Binding starts course 1's fetch. The loop waits, for up to 10 s, until that reply has
        // been posted to the still-idle main looper.
        long end = System.currentTimeMillis() + 10000; // course 1's reply waits on the main thread
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
        // The same holder is bound to position 1 while course 1's reply is still queued, as after
        // a quick scroll.
        adapter.onBindViewHolder(row, 1); // scrolled before course 1's reply was handled
        // Runs only course 1's queued reply; the row must not take course 1's description from it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotEquals("认识水彩颜料与笔触，画一幅小风景", text.getText().toString());
        // Course 4's own reply then gives the row its text.
        waitUntil(() -> "皴法与留白，临摹一幅小品山水".equals(text.getText().toString()));
    }

    @Test
    public void aYiGouCoverThatCannotBeFetchedShowsTheToast() {
        YigouAdapter adapter = new YigouAdapter(new ArrayList<>());
        // No object is stored under image/99_fm.jpg, so the fetch fails and the adapter shows its
        // image-download failure toast.
        adapter.getFM("image/99_fm.jpg", newRow(adapter));
        waitUntil(() -> "下载图片失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void incomeRowBoundAgainKeepsItsOwnCoverWhenTheOldOneArrives() throws Exception {
        List<HashMap<String, String>> orders = new ArrayList<>();
        for (String kid : new String[]{"1", "4"}) {
            HashMap<String, String> order = new HashMap<>();
            // Each order carries only two keys, the course file and its cover.
            order.put("kjurl", "file/" + kid + "_t.pdf");
            order.put("fmurl", "image/" + kid + "_fm.jpg");
            orders.add(order);
        }
        // own is the file the row must end up showing for course 4.
        File own = cover("4");
        IncomeDetailAdapter adapter = new IncomeDetailAdapter(orders);
        IncomeDetailAdapter.ViewHolder row = newRow(adapter);
        adapter.onBindViewHolder(row, 0); // course 1's cover is being downloaded
        adapter.onBindViewHolder(row, 1); // scrolled: the row now shows course 4
        // Course 1's cover lands beside course 4's, so once it exists the stale download has
        // finished.
        File old = new File(own.getParentFile(), "1_fm.jpg");
        waitUntil(old::exists);
        // The pause and the idle let any update posted by that stale download run before the
        // check.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.fromFile(own), shown(row.itemView.findViewById(R.id.iv_income_item)));
    }
}
