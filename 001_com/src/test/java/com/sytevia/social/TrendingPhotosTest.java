package com.sytevia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.ui30.PhotoListActivity;
import com.sytevia.ui30.PhotoViewerActivity;
import com.sytevia.ui30.ShareInfoEditActivity;

/**
 * Trending photos (card 5454, made on the device from the list the trending setting points at):
 * the list, a photo opened, liked, commented on and shared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrendingPhotosTest {

    @Test
    public void thePhotosOfTheListAreShownAndOneIsLikedCommentedOnAndShared() throws Exception {
        String images = AppRun.backend().getBaseUrl() + "/images/trending/";
        putTrendingList("{\"taskIconURL\":\"" + images + "red-kite.png\",\"photoIds\":["
                + photo(images, "red-kite", "Red kite", "Over the ridge", "fb-photo-77") + ","
                + photo(images, "old-bridge", "Old bridge", "Stone and moss", "fb-photo-78") + ","
                + photo(images, "salt-flats", "Salt flats", "White to the horizon", "fb-photo-79") + "]}");
        AppRun.login("photos@example.com", "Secret123");
        PhotoListActivity list = (PhotoListActivity) SocialSteps.openCard(5454);
        AppRun.screenshot(list, "trending-list");
        assertEquals(3, shownPhotos(list.findViewById(R.id.activity_top_photo_list)));

        ((ViewGroup) ((ListView) list.findViewById(R.id.activity_top_photo_list)).getChildAt(1))
                .findViewById(R.id.item_top_photo_pic1).performClick();
        PhotoViewerActivity viewer = (PhotoViewerActivity) AppRun.next(5000);
        AppRun.settle(1000);
        AppRun.screenshot(viewer, "trending-photo");
        assertTrue(AppRun.texts(viewer).get(0).equals("Red kite\nOver the ridge"));
        View page = ((ViewPager) viewer.findViewById(R.id.activity_image_viewer_view_pager)).getChildAt(0);

        // Liking asks for Facebook first (the sign-in stand-in's screen); a second tap unlikes.
        AppRun.facebookUser("5001", "photos@example.com");
        page.findViewById(R.id.item_image_view_like_btn).performClick();
        AppRun.next(5000);
        assertTrue(AppRun.waitUntil(() -> SocialSteps.received().contains("facebook like fb-photo-77: "), 10000));
        page.findViewById(R.id.item_image_view_like_btn).performClick();
        assertTrue(AppRun.waitUntil(() -> SocialSteps.received().contains("facebook unlike fb-photo-77: "), 10000));

        page.findViewById(R.id.item_image_view_comments_btn).performClick();
        Activity editor = AppRun.next(5000);
        if (!(editor instanceof ShareInfoEditActivity)) {
            editor = AppRun.next(5000); // after Facebook's screen for the publishing permission
        }
        EditText comment = editor.findViewById(R.id.activity_share_info_edit_input_edit);
        comment.setText("   ");
        editor.findViewById(R.id.common_title_right_txt).performClick();
        assertEquals("Message should not be empty!", ShadowToast.getTextOfLatestToast());
        comment.setText("Lovely light on the kite");
        editor.findViewById(R.id.common_title_right_txt).performClick();
        assertTrue(AppRun.waitUntil(editor::isFinishing, 10000));
        List<String> received = SocialSteps.received();
        assertEquals(received.toString(), 3, received.size());
        assertEquals("facebook comment fb-photo-77: Lovely light on the kite", received.get(2));

        // Sharing offers the installed apps that take an image and hands the chosen one the photo.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.ComposeActivity";
        mail.activityInfo.nonLocalizedLabel = "Mail";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        shadowOf(viewer.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), mail);
        page.findViewById(R.id.item_image_view_share_btn).performClick();
        AppRun.settle(500);
        DialogFragment picker = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("action_picker");
        AppRun.screenshot(picker.getDialog().getWindow().getDecorView(), "trending-share");
        GridView apps = (GridView) ((ViewGroup) picker.getView()).getChildAt(0);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.mail.ComposeActivity", shared.getComponent().getClassName());
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), new File(stream.getPath()).length() > 0);
    }

    static String photo(String images, String name, String title, String caption, String facebookId) {
        return "{\"title\":\"" + title + "\",\"caption\":\"" + caption + "\",\"src\":\"" + images + name + ".png\","
                + "\"thumb\":\"" + images + name + ".png?size=150\",\"FBObjId\":\"" + facebookId + "\",\"liked\":false}";
    }

    /** Stores the list in the image store where the trending setting points, as the list's publisher would. */
    static void putTrendingList(String json) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
                .getString(R.string.trending_url)).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Content-Type", "application/json");
        put.setDoOutput(true);
        put.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());
    }

    /** How many photo tiles the list shows. */
    private static int shownPhotos(ListView list) {
        int n = 0;
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.item_top_photo_pic1, R.id.item_top_photo_pic2, R.id.item_top_photo_pic3,
                    R.id.item_top_photo_pic4, R.id.item_top_photo_pic5}) {
                ImageView tile = list.getChildAt(i).findViewById(id);
                if (tile.isShown() && tile.getDrawable() != null) {
                    n++;
                }
            }
        }
        return n;
    }
}
