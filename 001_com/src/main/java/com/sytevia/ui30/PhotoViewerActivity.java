/*
 * Shows the photos of one task in a swipeable pager, one TopPhotoFragment per photo, with like,
 * comment, share and save actions on each page. onCreate takes the full-screen flag, page index
 * and task id from the launch extras or the saved bundle, then requests the data service with the
 * activity as its callback. callback(int, Object) loads the task, turns its "photoIds" payload
 * into photoInfos and only then installs the pager adapter, because each page reads its own map
 * out of photoInfos. Pages register with the activity while attached, so setScreenMode can tell
 * each of them to slide its footer out or back in. A successful like flips the page's "liked"
 * entry and saves the task through the data service.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.customcontrols.EdoShareFragment;
import com.sytevia.customcontrols.HackyViewPager;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.customcontrols.TipsDialogFragment;
import com.sytevia.op.EdoLikeFbObject;
import com.sytevia.op.EdoLikeInstagramObj;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewerActivity extends BaseActivity implements IEdoDataCallback, ViewPager.OnPageChangeListener{
    static final String TAG = PhotoViewerActivity.class.getSimpleName();
    /**
     * One map per photo (keys such as "src", "title", "caption", "liked", "FBObjId",
     * "InstagramObjId"). It is null until callback fills it, and pages index into it by their
     * pager position.
     */
    ArrayList<? extends Parcelable> photoInfos;
    /**
     * A single loading dialog shared by all pages: a page shows it before sending a like request
     * and likeCallBack dismisses it.
     */
    EdoDialogFragment progressDialog;
    /**
     * Loaded by taskId in callback and passed back to updateTask after a like succeeds.
     */
    Task task;
    String taskId;
    HackyViewPager mViewPager;
    AQuery aquery;
    IEdoDataService dataService;
    /**
     * The pages attached right now. It is created on the first register call and walked by
     * setScreenMode.
     */
    HashSet<TopPhotoFragment> fragments;
    /**
     * True while footers are hidden. Back press and single taps turn it off, and zooming in turns
     * it on.
     */
    boolean fullScreen;
    public static final String PHOTO_INDEX="index";
    /**
     * Position of the selected page. onPageSelected keeps it current and onSaveInstanceState
     * stores it, so recreation reopens the same photo.
     */
    int index;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In landscape the title bar is dropped and the window goes full screen.
        // requestWindowFeature has to run before setContentView below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Following the sensor lets a rotation recreate the activity, and the saved bundle then
        // brings back the mode, page and task.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setContentView(R.layout.activity_image_viewer);

        Bundle extras = null;
        // A first launch reads the Intent extras. A recreation reads the bundle written by
        // onSaveInstanceState, which holds the same three keys.
        if(savedInstanceState == null) {
            extras = getIntent().getExtras();
        }else {
            extras = savedInstanceState;
        }
        if(extras != null) {
            fullScreen=extras.getBoolean("fullScreen");
            index=extras.getInt(PHOTO_INDEX);
            taskId=extras.getString("TASK_ID");
            // The dialog is only created here; nothing shows it until a like is requested.
            progressDialog = EdoDialogFragment.loading(null, null);
            // The activity passes itself as the callback; callback below treats its data argument
            // as the service and builds the pager from there.
            EdoApplication.getDataService(this);
        }else {
            // With neither extras nor saved state, no service is requested from here, so the pager
            // is never set up.
            EdoLog.e(TAG, "task_id is null");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys match the ones onCreate reads back.
        outState.putBoolean("fullScreen", fullScreen);
        outState.putInt(PHOTO_INDEX, index);
        outState.putString("TASK_ID", taskId);
    }

    @Override
    public void onBackPressed() {
        // The first back press in full screen only brings the footers back; the next one leaves
        // the activity.
        if(fullScreen){
            setScreenMode(false);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void callback(int result, Object data) {
        try {
            // Any failure here (the cast, a missing task, a parse error) is only printed.
            // photoInfos then keeps its old value, null on a first run, which gives the pager zero
            // pages.
            dataService=(IEdoDataService)data;
            task=dataService.getTaskById(taskId);
            aquery=new AQuery(this);
            // "photoIds" may arrive as JSON text or as a list that is already parsed. For example,
            // the text "[{\"src\":\"…\"}]" becomes a one-element list holding a HashMap, which is
            // the type each page casts its element to.
            Object obj=task.payload.get("photoIds");            
            if(obj instanceof String){
                String jsonString = obj.toString();
                EdoLog.d(TAG, "JSON:"+jsonString);
                // The raw cast lets a list of plain maps sit in the field typed as a list of
                // Parcelable.
                photoInfos=(ArrayList)EdoUtilities.jsonMapper().readValue(jsonString, new TypeReference<ArrayList<HashMap<String,Object>>>(){});
            }else{
                // A payload that is already a list is used as is, so its maps are the payload's
                // own objects and later edits to them change the task directly.
                photoInfos=(ArrayList)obj;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        // This runs outside the try, so the pager is created even when loading failed.
        mViewPager = (HackyViewPager)findViewById(R.id.activity_image_viewer_view_pager);
        mViewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        // Restores the saved or requested page. It has to run after setAdapter, which supplies the
        // page count.
        mViewPager.setCurrentItem(index);
        mViewPager.setOnPageChangeListener(this);

    }


    /**
     * The state adapter destroys off-screen pages and recreates them from their arguments as the
     * user swipes. That is why pages attach and detach over time and register and unregister with
     * the activity.
     */
    class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position travels to the page; the page looks up its data in photoInfos.
            return TopPhotoFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return (photoInfos == null) ? 0 : photoInfos.size();
        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps index in step with swipes so a saved state reopens this page.
        index=position;
    }

    public void register(TopPhotoFragment fragment){
        // The set is built lazily because pages can attach before any mode change.
        if(fragments==null){
            fragments=new HashSet<TopPhotoFragment>();
        }
        fragments.add(fragment);
    }

    public void unregister(TopPhotoFragment fragment){
        fragments.remove(fragment);
    }

    interface OnScreenModeChanged{
        void onScreenModeChanged(int currentPosition,boolean fullScreen);
    }

    /**
     * Does nothing when the mode is unchanged. The flag is stored even before the pager or any
     * page exists, and pages created later read it in onCreateView to choose footer visibility.
     * The current position is passed so only the visible page animates.
     */
    public void setScreenMode(boolean fs){
        if(fullScreen!=fs){
            fullScreen=fs;
            if(mViewPager==null||fragments==null){
                return;
            }
            int currentPosition=mViewPager.getCurrentItem();
            for(TopPhotoFragment f: fragments){
                f.onScreenModeChanged(currentPosition,fullScreen);
            }
        }
    }

    /**
     * One pager page: it shows one photo with a title or caption overlay and a footer holding
     * close, like, comment and share buttons. It implements DialogInterface so it can be handed to
     * the tips dialog as the dismiss callback.
     */
    public static class TopPhotoFragment extends Fragment implements PhotoViewAttacher.OnViewTapListener, OnScreenModeChanged, View.OnClickListener,PhotoViewAttacher.OnMatrixChangedListener, View.OnLongClickListener, DialogInterface{
        /**
         * The keys are tried in this order and the first one present sets the account. An item
         * holding both keys is treated as "FBObjId".
         */
        static String[] ACCOUNTS = new String[]{"FBObjId","InstagramObjId"};
        HashMap<String, Object> item;
        String accountType;
        String accountId;
        PhotoViewerActivity activity;
        PhotoView photoView;
        ObjectAnimator animationForTitle;
        /**
         * Starts from the item's "liked" entry and flips only after a successful like request.
         */
        boolean liked;
        int index;
        AQuery aquery;
        TextView txtTitle;
        ImageButton btnLike;
        ImageButton btnComments;
        View footer;
        /**
         * Footer height and resting Y are captured once and then give the hidden position (Y plus
         * height) and the shown position.
         */
        int footerHeight;
        float footerOriginalY;
        String src;
        boolean changing;
        /**
         * Gates the like, comment and share actions; see the cache comment in onCreateView.
         */
        boolean loaded;
        /**
         * Footer geometry is measured on the first mode change, when layout has already given the
         * footer its size.
         */
        boolean isFirst=true;
        /**
         * The position goes in the arguments so a page the framework recreates still knows which
         * photo it shows.
         */
        public static final TopPhotoFragment newInstance(int index){
            TopPhotoFragment fragment=new TopPhotoFragment();
            Bundle bundle=new Bundle();
            bundle.putInt(PHOTO_INDEX, index);
            fragment.setArguments(bundle);
            return fragment;
        }
        @Override
        public void onAttach(Activity act) {
            super.onAttach(act);
            // The host must be a PhotoViewerActivity. Registering here lets the host reach this
            // page for mode changes until onDetach.
            this.activity=(PhotoViewerActivity) act;
            activity.register(this);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            activity.unregister(this);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            aquery=new AQuery(getActivity());
            Bundle bundle = getArguments();
            if(bundle != null){
                index=bundle.getInt(PhotoViewerActivity.PHOTO_INDEX);
            }            
            // Requires photoInfos to be filled and to contain this position. The map is stored by
            // reference, so edits made through item land in the host's list.
            item=(HashMap<String,Object>)activity.photoInfos.get(index);
            // accountId and accountType stay null when no key in ACCOUNTS is present; like and
            // comment then refuse the action.
            for(String accountKey : ACCOUNTS){
                Object obj = item.get(accountKey);
                if(obj != null){
                    accountId=obj.toString();
                    accountType=accountKey;
                    break;
                }
            }            
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root=inflater.inflate(R.layout.item_image_viewer, null);            
            txtTitle=(TextView)root.findViewById(R.id.item_image_viewer_title_txt);
            txtTitle.setOnClickListener(this);
            // Tapping the title fades it out over 300 ms; dismiss reverses the fade when the tips
            // dialog closes.
            animationForTitle=ObjectAnimator.ofFloat(txtTitle, "alpha", 1.0f,0.0f).setDuration(300);
            View progressbar=root.findViewById(R.id.item_image_view_progressbar);
            footer=root.findViewById(R.id.item_image_viewer_footer);
            footer.findViewById(R.id.item_image_view_close_btn).setOnClickListener(this);
            btnLike=(ImageButton)footer.findViewById(R.id.item_image_view_like_btn);
            btnLike.setOnClickListener(this);
            btnComments=(ImageButton)footer.findViewById(R.id.item_image_view_comments_btn);
            btnComments.setOnClickListener(this);
            footer.findViewById(R.id.item_image_view_share_btn).setOnClickListener(this);
            // Builds HTML with a bold title, a line break and then the caption. For title "Sunset"
            // and caption "Beach" it gives "<strong>Sunset</strong><br/>Beach". The caption is
            // added without escaping, so markup inside it is rendered by Html.fromHtml.
            StringBuilder sb=new StringBuilder();
            Object obj=item.get("title");
            if(obj!=null&&!TextUtils.isEmpty(obj.toString())){
                sb.append("<strong>").append(item.get("title")).append("</strong><br/>");
            }
            obj=item.get("caption");
            if(obj!=null&&!TextUtils.isEmpty(obj.toString())){
                sb.append(item.get("caption"));
            }
            txtTitle.setText(Html.fromHtml(sb.toString()));   
            photoView=(PhotoView)root.findViewById(R.id.item_image_viewer_photoview);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoView.setOnViewTapListener(this);
            photoView.setOnMatrixChangeListener(this);
            // Long press offers to save the cached photo to the gallery.
            photoView.setOnLongClickListener(this);
            obj=item.get("src");
            if(obj!=null&&!TextUtils.isEmpty(obj.toString())){
                src=obj.toString();
                // A cached file counts as loaded at once. Otherwise loaded turns true only when
                // the download returns HTTP 200. A failed download shows the fallback image but
                // leaves like, comment and share refused.
                File cacheFile=AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), src);
                if(cacheFile.exists()){
                    // The image is decoded straight from the cached file, with no network request.
                    aquery.id(photoView).progress(progressbar).image(cacheFile,0);
                    loaded=true;
                }else{
                    BitmapAjaxCallback callback=new BitmapAjaxCallback(){
                        protected void callback(String url, android.widget.ImageView iv, Bitmap bm, AjaxStatus status) {
                            if(status.getCode()==200){
                                loaded=true;                        
                            }                        
                            // The parent callback still runs for every status, so the bitmap or
                            // the fallback image ends up in the view.
                            super.callback(url, iv, bm, status);
                        };
                    };
                    // File caching keeps a copy in the cache directory, which share and long-press
                    // look up by the same src.
                    callback.fileCache(true).memCache(true).url(src).fallback(R.drawable.no_photo);
                    aquery.id(photoView).progress(progressbar).image(callback);
                }
            }  
            // A page created while the host is in full screen starts with its footer hidden; later
            // changes go through onScreenModeChanged.
            if(activity.fullScreen){
                footer.setVisibility(View.INVISIBLE);
            }else{
                footer.setVisibility(View.VISIBLE);
            }
            // "liked" may be a Boolean or text. Boolean.parseBoolean gives true only for "true" in
            // any case, so "1" or "yes" reads as false.
            Object likedObj=item.get("liked");
            if(likedObj!=null){
                if(likedObj instanceof Boolean){
                    liked=(Boolean)likedObj;
                }else{
                    try{
                        liked=Boolean.parseBoolean(likedObj.toString());
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            bindOperations();
            return root;
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only RESULT_OK from the comment editor, started with request code 100, shows a
            // confirmation; other results are silent.
            if(resultCode==Activity.RESULT_OK){
                EdoDialogHelper.toast(R.string.done);
            }
        }
        @Override
        public void onClick(final View v) {
            final int id = v.getId();
            if (id == R.id.item_image_view_close_btn) {
                // Close finishes the whole viewer, not just this page.
                getActivity().finish();
            } else if(id==R.id.item_image_view_like_btn){
                if(!loaded){
                    EdoDialogHelper.toast("Unable to like the image.");
                }else if(item!=null&&!TextUtils.isEmpty(accountId)){
                    if("FBObjId".equals(accountType)){
                        HashMap<String,Object> map=new HashMap<String, Object>();
                        map.put("objectId", item.get("FBObjId"));
                        map.put("index", index);
                        if(liked){
                            map.put("Unlike",true);
                        }else{
                            map.put("Unlike", false);
                        }
                        activity.progressDialog.show(getFragmentManager(), "loading");
                        EdoLikeFbObject action=new EdoLikeFbObject(getActivity(), map, likeCallBack);
                        action.execute();
                    }else if("InstagramObjId".equals(accountType)){
                        HashMap<String,Object> map=new HashMap<String, Object>();
                        map.put("objectId", item.get("InstagramObjId"));
                        map.put("index", index);
                        if(liked){
                            map.put("Unlike",true);
                        }else{
                            map.put("Unlike", false);
                        }
                        activity.progressDialog.show(getFragmentManager(), "loading");
                        EdoLikeInstagramObj action=new EdoLikeInstagramObj(getActivity(), map, likeCallBack);
                        action.execute();
                    }
                }else{
                    EdoDialogHelper.toast("Invalid parameter!");
                }
            }
            else if(id==R.id.item_image_view_comments_btn){
                if(!loaded){
                    EdoDialogHelper.toast("Unable to add comments for the image.");
                }else{
                    // The account key picks the type code and the permission name passed to
                    // PermissionManager. Both stay at 0 and null when there is no account, and
                    // objId then stays null.
                    Object objId=null;
                    int type=0;
                    String perName=null;
                    if(item!=null&&!TextUtils.isEmpty(accountId)){
                        if("FBObjId".equals(accountType)){
                            objId=item.get("FBObjId");
                            type=2;
                            perName="Facebook|publish_stream";
                        }else if("InstagramObjId".equals(accountType)){
                            objId=item.get("InstagramObjId");
                            type=36;
                            perName="Instagram";
                        }
                    }
                    if(objId!=null){
                        PermissionManager pm = PermissionManager.getInstance();
                        boolean connected = pm.isConnected(perName);
                        final Intent intent=new Intent(getActivity(),ShareInfoEditActivity.class);
                        intent.putExtra("type", type);
                        intent.putExtra("objectId", objId.toString());
                        // When already connected the editor opens at once. Otherwise the connect
                        // result decides: 0 opens it, -2 does nothing, and any other value shows a
                        // failure toast.
                        if(connected){
                            startActivityForResult(intent, 100);
                        }else{
                            pm.connect(perName, getActivity(), new EdoPermissionCallback() {

                                @Override
                                public void callback(int result, HashMap<String, Object> extras) {
                                    if(result == 0){
                                        startActivityForResult(intent,100);
                                    }else if(result!=-2){
                                        EdoDialogHelper.toast("Failed to get persmissions");
                                    }
                                }
                            });
                        }
                    }else{
                        EdoLog.e(TAG, "Ojbect id is null");
                    }
                }
            }
            else if(id==R.id.item_image_view_share_btn){
                if(!loaded){
                    EdoDialogHelper.toast("Unable to share the image.");
                }else{
                    final File oldFile=AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), src);
                    if(!oldFile.exists()){
                        EdoDialogHelper.toast("Unable to share the image.");
                    }else{
                        final File newFile=new File(AQUtility.getTempDir(),String.format("Sytevia_%s.png", oldFile.getName()));
                        EdoIOUtilities.copyFile(AQUtility.getContext(), oldFile, newFile);
                        newFile.setReadable(true, false);
                        try {
                            EdoShareFragment fragment=new EdoShareFragment();
                            Bundle bundle=new Bundle();
                            bundle.putString("title", "Share image via");
                            bundle.putString("minetype", "image/*");
                            fragment.setArguments(bundle);
                            // The picker passes the chosen Intent back as data, and this callback
                            // fills in its MIME type, stream URI and subject.
                            fragment.setCallback(new IEdoDataCallback() {

                                @Override
                                public void callback(int result, Object data) {
                                    Intent intent=(Intent)data;
                                    intent.setType("image/*");
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+newFile.getAbsolutePath()));
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing image");
                                }
                            });
                            fragment.show(getFragmentManager(), "action_picker");
                        } catch (ActivityNotFoundException e) {
                            // An ActivityNotFoundException is reported and shown as a toast
                            // instead of being thrown.
                            EdoReporting.logError(PhotoViewerActivity.TAG, e.getMessage());
                            EdoDialogHelper.toast("Unable to share image!");
                        }
                    }
                }
            }else if(id==R.id.item_image_viewer_title_txt){
                // Fades out the title and shows the full title and caption in a tips dialog; null
                // entries are passed as null, not as the text "null".
                animationForTitle.start();
                Object title=item.get("title");
                Object caption=item.get("caption");
                TipsDialogFragment fragment=TipsDialogFragment.showTips(title==null?null:title.toString(), caption==null?null:caption.toString());
                fragment.setOnDismissCallback(this);
                fragment.show(getActivity().getSupportFragmentManager());
            }
        }

        /**
         * Reuses the IconDrawable kept in the like button's tag, so repeated calls recolour one
         * drawable instead of creating new ones. "FBObjId" pages show the like icon blue when
         * liked, "InstagramObjId" pages show a red heart, and both show white when not liked. For
         * "InstagramObjId", the comment button is hidden unless the config value
         * "enableInstagramComment" is "true" in any case or "1". Other account types leave the
         * buttons as inflated.
         */
        void bindOperations(){
            if("FBObjId".equals(accountType)){
                IconDrawable icon=null;
                Object tag = btnLike.getTag();
                if(tag!=null&&tag instanceof IconDrawable){
                    icon=(IconDrawable)tag;
                }else{
                    icon=new IconDrawable(activity.getResources(), R.drawable.top_photo_like, Color.WHITE);
                    btnLike.setTag(icon);
                    btnLike.setImageDrawable(icon);
                }
                if(liked){
                    icon.setColor(getResources().getColor(R.color.edo_blue));
                }else{
                    icon.setColor(Color.WHITE);
                }
            }else if("InstagramObjId".equals(accountType)){
                String config=EdoConfig.getInstance().getConfigString("enableInstagramComment");                
                if(!"true".equalsIgnoreCase(config)&&!"1".equals(config)){
                    btnComments.setVisibility(View.GONE);
                }
                IconDrawable icon=null;
                Object tag = btnLike.getTag();
                if(tag!=null&&tag instanceof IconDrawable){
                    icon=(IconDrawable)tag;
                }else{
                    icon=new IconDrawable(activity.getResources(), R.drawable.heart, Color.WHITE);
                    btnLike.setTag(icon);
                    btnLike.setImageDrawable(icon);
                }
                if(liked){
                    icon.setColor(Color.RED);
                }else{
                    icon.setColor(Color.WHITE);
                }
            }
        }
        @Override
        public void onViewTap(View view, float x, float y) {
            // At normal zoom a tap toggles full screen; otherwise it resets the zoom
            float scale=photoView.getScale();
            // The tolerance is 0.1: at scale 1.05 the tap toggles full screen, at scale 2.0 it
            // animates back to 1.0.
            if(Math.abs(scale-1)<0.1){
                activity.setScreenMode(!activity.fullScreen);
            }else{
                photoView.setScale(1.0f,true);
            }
        }
        @Override
        public void onPhotoDoubleTap(View view, float x, float y) {
            Log.i(TAG,"onPhotoDoubleTap x="+x+";y="+y);
        }
        @Override
        public void onMatrixChanged(RectF rect) {
            // Near 1x the pager may take horizontal drags and turn the page. When zoomed, for
            // example at 1.5, the pager stops intercepting so drags pan the photo, and full screen
            // is forced.
            if(Math.abs(photoView.getScale()-1)<0.1){
                activity.mViewPager.setInterceptTouch(true);
            }else{
                activity.mViewPager.setInterceptTouch(false);
                activity.setScreenMode(true);
            }
        }
        @Override
        public void onScreenModeChanged(int currentPosition, boolean fullScreen) {
            if(isFirst){
                isFirst=false;
                footerHeight=footer.getHeight();
                footerOriginalY=footer.getY();
            }
            // Hiding moves the footer down by its own height, so resting Y 1000 and height 120
            // give 1120. Only the current page animates over 300 ms; the other pages jump there
            // directly.
            if(activity.fullScreen){
                if(currentPosition==index){
                    ViewPropertyAnimator.animate(footer).y(footerOriginalY+footerHeight).setDuration(300).start();
                }else{
                    footer.setY(footerOriginalY+footerHeight);
                }
            }else{
                if(currentPosition==index){
                    // The footer slides from the hidden Y back to its resting Y. It is made
                    // visible when the animation starts, because pages created in full screen were
                    // inflated with an invisible footer.
                    ObjectAnimator animator=ObjectAnimator.ofFloat(footer, "y", footerOriginalY+footerHeight,footerOriginalY).setDuration(300);
                    animator.addListener(new AnimatorListenerAdapter() {
                        public void onAnimationStart(Animator animation) {
                            footer.setVisibility(View.VISIBLE);
                        }
                    });
                    animator.start();
                }else{
                    footer.setY(footerOriginalY);
                    footer.setVisibility(View.VISIBLE);
                }
            }
        }



        @Override
        public void cancel() {
            
        }

        @Override
        public void dismiss() {
            // Runs when the tips dialog closes and fades the title back in.
            animationForTitle.reverse();
            
        }
        @Override
        public boolean onLongClick(View v) {
            // The gallery offer appears only when the photo is in the file cache. The press counts
            // as handled either way, so the tap listener sees nothing more from it.
            final File cacheFile=AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), src);
            if(cacheFile.exists()){
                EdoDialogFragment dialog=EdoDialogFragment.confirm("Save Photo to Gallery", null, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            // The gallery title is "Sytevia-" plus a short date. Any failure is
                            // only logged.
                            MediaStore.Images.Media.insertImage(activity.getContentResolver(), cacheFile.getAbsolutePath(),"Sytevia-"+EdoUtilities.dateShortString(System.currentTimeMillis()),"Sytevia top photos: "+src);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, null);
                dialog.show(getFragmentManager(), "alert");
            }
            return true;
        }
        /**
         * Runs when a like or unlike request finishes. The progress dialog closes on both
         * outcomes. On result 0 the page flips liked, writes it into item, saves the task and
         * recolours the like icon. When photoIds was a list, item belongs to the task payload, so
         * the saved task carries the new state. A failure shows the returned message, or a generic
         * failure text when there is none.
         */
        EdoOpHelperCallback likeCallBack = new EdoOpHelperCallback() {

            @Override
            public void callback(int requestId, int resultCode, String message,
                    HashMap<String, Object> result) {
                EdoLog.i(TAG, "likeFbObject result=" + resultCode);
                activity.progressDialog.dismiss();
                if (resultCode == 0) {
                    liked=!liked;
                    item.put("liked", liked);
                    activity.dataService.updateTask(activity.task, false);
                    bindOperations();
                } else {
                    if (TextUtils.isEmpty(message)) {
                        EdoDialogHelper.toast(R.string.fail);
                    } else {
                        EdoDialogHelper.toast(message);
                    }
                }
            }

        };

    }

}
