/*
 * Edits a course as its owner through ChangeKJActivity, then checks what the backend and the
 * storage server hold. A Gallery content provider serves the test's own bytes as picked images.
 * The helpers must run in order: answer takes the storage permission request, then pick delivers
 * the Uri to the picker started after it. Course extras are built as the lists build them, so
 * DetailActivity and ChangeKJActivity read the same map. After saving, the tests reopen screens or
 * poll the backend until the new price, description, category and cover appear.
 */
package com.example.yanmo;

import static com.example.yanmo.WalletTest.logIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.yanmo.pojo.User;
import com.example.yanmo.utils.ApiUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Editing one's own course from 编辑 on its detail screen. Real image decoding, as lists show covers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditCourseTest extends StandInTest {

    /** The gallery/file picker's content provider: each Uri content://gallery/<name> is a file of the test's. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every test in the class and never cleared, so a name put twice maps to the
         * latest file.
         */
        static final HashMap<String, File> FILES = new HashMap<>();

        static Uri put(String name, byte[] data) throws Exception {
            // The name becomes the temp file's suffix, so it keeps its extension, e.g.
            // "cover.jpg".
            File f = File.createTempFile("pick", name);
            Files.write(f.toPath(), data);
            FILES.put(name, f);
            // The Uri's last segment is the map key that query and openFile look up.
            return Uri.parse("content://gallery/" + name);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A one-row cursor with the file's path under DATA, for code that resolves a picked
            // Uri to a file path.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{FILES.get(uri.getLastPathSegment()).getPath()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Opens read-only; a deleted or unknown file fails here and surfaces as
                // IllegalStateException, which the second test relies on for a pick that cannot be
                // read.
                return ParcelFileDescriptor.open(FILES.get(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Only query and openFile serve data; the other methods answer nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Hands the picked Uri to the activity's last startActivityForResult. */
    static void pick(Activity activity, Uri uri) {
        // getNextStartedActivityForResult consumes the request, so once answer has taken the
        // permission request, this one is the picker.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Answers the poster button's storage permission request as this app's phone does: denied. */
    static void answer(ChangeKJActivity change) {
        // the request is the last thing started: no gallery opened before the answer
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(change).getNextStartedActivityForResult().intent.getAction());
        // Checks which permission was asked, then answers denied for request code 0; the picker
        // still opens afterwards, as the later pick shows.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(change).getLastRequestedPermission().requestedPermissions[0]);
        change.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
    }

    /** The extras a list row gives DetailActivity (and 编辑 gives ChangeKJActivity): the owner and the course map. */
    static Intent detailIntent(String owner, HashMap<String, String> course) {
        // The course map nested twice: an outer list whose one element is a list holding the map.
        // The owner's JSON sets only the username.
        List<HashMap<String, String>> inner = new ArrayList<>();
        inner.add(course);
        ArrayList outer = new ArrayList();
        outer.add(inner);
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("user", new Gson().toJson(new User(null, owner, null, null, null, null, null)))
                .putParcelableArrayListExtra("courmap", outer);
    }

    static DetailActivity detail(String owner, HashMap<String, String> course) {
        return Robolectric.buildActivity(DetailActivity.class, detailIntent(owner, course)).setup().get();
    }

    /** 素描基础 as the seed data has it. */
    static HashMap<String, String> course2() {
        // Keys as the course JSON has them: kid, file path, cover path, description, price and
        // category for course 2.
        HashMap<String, String> course = new HashMap<>();
        course.put("kid", "2");
        course.put("kjurl", "file/2_素描基础.pdf");
        course.put("fmurl", "image/2_fm.jpg");
        course.put("kjexplain", "线条、明暗与几何体写生");
        course.put("price", "19.90");
        course.put("age", "5");
        return course;
    }

    @Test
    public void editingSavesDescriptionPriceAndCategoryAndPutsTheCover() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        logIn("13800000001");
        HashMap<String, String> course = course2();
        DetailActivity detail = detail("13800000001", course);
        detail.findViewById(R.id.tv_detail_change).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        ChangeKJActivity change = Robolectric.buildActivity(ChangeKJActivity.class, next).setup().get();
        // The shown name is kjurl's last segment without its kid prefix: "file/2_素描基础.pdf" gives
        // "素描基础.pdf".
        assertEquals("素描基础.pdf", ((TextView) change.findViewById(R.id.change_kjname)).getText().toString());

        byte[] cover = "the new cover".getBytes();
        // The poster button asks for storage permission first; answer denies it, and pick hands
        // over the new cover.
        change.findViewById(R.id.btn_upimage1).performClick();
        answer(change);
        pick(change, Gallery.put("cover.jpg", cover));
        ((EditText) change.findViewById(R.id.ed_change_jj)).setText("明暗, 透视.");
        ((EditText) change.findViewById(R.id.ed_change_price)).setText("25");
        ((Spinner) change.findViewById(R.id.fenlei_spinner)).setSelection(9);
        // Saving asks for confirmation in an AlertDialog; its positive button runs the save, and
        // the page finishes when that is done.
        change.findViewById(R.id.btn_upload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(change::isFinishing);
        // put into lmc-yanmo, read by every reader from meiyi-ym
        waitUntil(() -> server.getObject("lmc-yanmo", "image/2_fm.jpg") != null);
        // The bucket the readers use holds exactly the picked bytes.
        assertArrayEquals(cover, server.getObject("meiyi-ym", "image/2_fm.jpg"));

        // opened again: the new price and description from the server
        DetailActivity again = detail("13800000001", course);
        TextView price = again.findViewById(R.id.tv_price_detail), text = again.findViewById(R.id.tv_detail_jianjie);
        // Prices come back with two decimals, so 25 reads "25.00", and the ASCII comma and period
        // in the description come back full-width.
        waitUntil(() -> price.getText().toString().equals("25.00"));
        assertEquals("明暗， 透视。", text.getText().toString());
        // and under its new category, 硬笔书法课程 (10), beside 漫画人物
        Intent category = new Intent(again, MainShowActivity.class).putExtra("flag", 10);
        RecyclerView list = Robolectric.buildActivity(MainShowActivity.class, category).setup().get().findViewById(R.id.mainshou_recycler);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());

        // a later edit of the price alone opens on that category and keeps it
        course.put("age", "10");
        // The local map now carries age 10, as a fresh fetch would, so the spinner opens on 硬笔书法课程
        // and a price-only save keeps that category.
        DetailActivity edited = detail("13800000001", course);
        edited.findViewById(R.id.tv_detail_change).performClick();
        ChangeKJActivity priceOnly = Robolectric.buildActivity(ChangeKJActivity.class, shadowOf(edited).getNextStartedActivity()).setup().get();
        assertEquals("硬笔书法课程", ((Spinner) priceOnly.findViewById(R.id.fenlei_spinner)).getSelectedItem());
        ((EditText) priceOnly.findViewById(R.id.ed_change_price)).setText("30");
        priceOnly.findViewById(R.id.btn_upload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No screen shows this change, so it polls the backend item until its price reads 30.00;
        // an IO failure fails the test.
        waitUntil(() -> {
            try {
                return ApiUtils.getPurchaseService().selItemBykjid("2").execute().body().getData().toString().contains("price=30.00");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // Category 10 still holds two courses after the price-only save.
        RecyclerView kept = Robolectric.buildActivity(MainShowActivity.class, category).setup().get().findViewById(R.id.mainshou_recycler);
        waitUntil(() -> kept.getAdapter() != null);
        assertEquals(2, kept.getAdapter().getItemCount());
    }

    @Test
    public void aPickedCoverThatCannotBeOpenedLeavesTheCacheAndSavesThePrice() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        logIn("13800000001");
        // Opened straight on ChangeKJActivity, with an old cover first cached at
        // files/image/2_fm.jpg, the path the readers load from.
        ChangeKJActivity change = Robolectric.buildActivity(ChangeKJActivity.class, detailIntent("13800000001", course2())).setup().get();
        File cached = new File(change.getFilesDir(), "image/2_fm.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "the old cover".getBytes());
        change.findViewById(R.id.btn_upimage1).performClick();
        answer(change);
        pick(change, Gallery.put("gone.jpg", "a cover".getBytes()));
        // Deleting the file after the pick makes opening the Uri fail during the save.
        Gallery.FILES.get("gone.jpg").delete();
        ((EditText) change.findViewById(R.id.ed_change_price)).setText("21");
        change.findViewById(R.id.btn_upload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(change::isFinishing);
        // no empty cover left in the cache: the readers fetch it again
        assertFalse(cached.exists());
        // The price still saves: 21 reaches the backend as 21.00.
        waitUntil(() -> {
            try {
                return ApiUtils.getPurchaseService().selItemBykjid("2").execute().body().getData().toString().contains("price=21.00");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
