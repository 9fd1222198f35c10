package com.sytevia.social;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.sytevia.AppRun;
import com.sytevia.R;
import com.sytevia.account.PermissionManager;
import com.sytevia.ui30.PhotoListActivity;
import com.sytevia.ui30.PhotoViewerActivity;

/**
 * A trending photo from Instagram: liking it asks for Instagram first. A class of its own, so that
 * its run starts without the trending card of another test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstagramPhotoTest {

    @Test
    public void likingAnInstagramPhotoConnectsInstagramFirst() throws Exception {
        String images = AppRun.backend().getBaseUrl() + "/images/trending/";
        TrendingPhotosTest.putTrendingList("{\"taskIconURL\":\"" + images + "red-kite.png\",\"photoIds\":["
                + TrendingPhotosTest.photo(images, "red-kite", "Red kite", "Over the ridge", "x").replace("FBObjId", "InstagramObjId") + "]}");
        AppRun.login("instagram@example.com", "Secret123");
        PhotoListActivity list = (PhotoListActivity) SocialSteps.openCard(5454);
        ((ViewGroup) ((ListView) list.findViewById(R.id.activity_top_photo_list)).getChildAt(1))
                .findViewById(R.id.item_top_photo_pic1).performClick();
        PhotoViewerActivity viewer = (PhotoViewerActivity) AppRun.next(5000);
        AppRun.settle(1000);
        View page = ((ViewPager) viewer.findViewById(R.id.activity_image_viewer_view_pager)).getChildAt(0);

        Bundle account = new Bundle();
        account.putString("token", "ig-token");
        account.putString("id", "ig-7");
        SocialAuthAdapter.setAccount(SocialAuthAdapter.Provider.INSTAGRAM, account);
        page.findViewById(R.id.item_image_view_like_btn).performClick();
        assertTrue(AppRun.waitUntil(() -> SocialSteps.received().contains("instagram like x: "), 10000));
        assertTrue(PermissionManager.getInstance().isConnected("Instagram"));
    }
}
