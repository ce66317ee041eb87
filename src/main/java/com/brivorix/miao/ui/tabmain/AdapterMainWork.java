/*
 * Binds conversation rows, each a map of string keys to values, into a ListView. Each row shows a
 * name, the last info, a time, a signature, an avatar, a red new-message point and two one-shot
 * animations. getItemViewType sorts each row into a FragmentMain.MainItemType kind from its
 * username, isread and deviceType entries. Avatars come from the SyncImageLoader held by
 * TWUserCenter: getView shows a cached bitmap, or shows a default picture and queues an async
 * load. The scroll listener pauses loading while the list moves and calls loadVisibleImages when
 * it stops. getView also writes "0" back into a row's animation and process entries, so each "1"
 * starts its animation only once.
 */
package com.brivorix.miao.ui.tabmain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.LogUtil;
import com.brivorix.miao.MiaoException;
import com.brivorix.miao.R;
import com.brivorix.miao.db.DBServices;
import com.brivorix.miao.services.SyncImageLoader;
import com.brivorix.miao.ui.MainWorkActivity;
import com.brivorix.miao.usercenter.TWUserCenter;
import com.brivorix.miao.util.RefreshHandlerUtils;
import com.brivorix.miao.util.SoftinfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterMainWork extends BaseAdapter
{

    /**
     * The constructor replaces a null list with an empty one, so getCount never sees null. The
     * reference is kept as given, so the caller's later changes show after notifyDataSetChanged,
     * and getView writes flag resets into these same maps.
     */
    List<Map<String, Object>> items = null;


    /**
     * The image loader is taken from TWUserCenter's single instance, so pausing or resuming it
     * here acts on that shared loader.
     */
    public AdapterMainWork(Context context, List<Map<String, Object>> items,ListView listView)
    {
        super();
        this.items = items;
        if(this.items == null)
            this.items = new ArrayList<Map<String, Object>>();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.imageLoader = TWUserCenter.getInstance().getImageLoader();
        this.listView = listView;
    }


    /**
     * 从syncImageloader中手动取出缓存图片进行加载
     */
    public void loadVisibleImages() {
        // Example: with 3 rows and a last visible position of 5, lastItem is cut to 2, so the
        // loader gets the range 0..2. The range is set before loading resumes.
        int firstVisibleItem = listView.getFirstVisiblePosition();
        int lastItem = listView.getLastVisiblePosition();
        //最后一页的item可能不够一屏
        if (lastItem >= getCount()) {
            lastItem = getCount()-1;
        }
        imageLoader.setLevelRange(firstVisibleItem,lastItem);
        imageLoader.resumeLoading();
    }


    /**
     * One listener serves every avatar load; it gets back the ViewHolder that getView passes to
     * loadImageAsync.
     */
    SyncImageLoader.OnImageLoadListener imageLoadListener = new AvatarLoadListener(this);

    @Override
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are plain positions, so a row's id changes when rows before it are added or removed.
        return position;
    }

    // 处理滚动停止也要加载
    AbsListView.OnScrollListener scrollListener = new ImageLoadScrollListener(this);


    @Override
    public int getViewTypeCount()
    {
        // There is one view type per MainItemType constant. getItemViewType returns only ordinals,
        // so each type falls in 0..count-1 as BaseAdapter requires.
        return FragmentMain.MainItemType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        //聊天类型

        int viewType = FragmentMain.MainItemType.CHAT.ordinal();



        // Each item must be a HashMap; "username" is null for a sender with no local user row. For
        // other users, "isread" and "deviceType" must be Integers, or the unboxing throws.
        HashMap item = (HashMap) getItem(position);

        // equals is called on serviceUserId, so a row with a null username does not match and goes
        // on to the isread check.
        String username = (String) item.get("username");

        // 秒聊管理员的记录
        if (FragmentMain.serviceUserId.equals(username))
        {
            viewType = FragmentMain.MainItemType.ADMIN.ordinal();
            return viewType;
        }
        else
        {
            // Example: isread 2 and deviceType 1 give NOCHAT while supportIosChat is "NO" and CHAT
            // for any other value; any isread other than 2 gives NOCHAT.
            int isRead = (Integer) item.get("isread");// 标记是否可聊天
            int deviceType = (Integer) item.get("deviceType");
            // isread = 1 的话就是不能聊天的.
            if(isRead == 2 )
                // isread = 2 为可以聊天的
            {
                // 如果isSupportIosChat = NO, 并且对方是ios用户，需要弹出不能聊天的item
                if(MainWorkActivity.supportIosChat.equals("NO") && deviceType == 1)
                    return FragmentMain.MainItemType.NOCHAT.ordinal(); // 不能聊天
                else
                    return viewType; // 正常的聊天
            }
            else
                return FragmentMain.MainItemType.NOCHAT.ordinal(); // 不能聊天

        }
    }

    /**
     * List whose first and last visible positions bound loadVisibleImages.
     */
    private ListView listView;

    LayoutInflater inflater;

    Context context;

    SyncImageLoader imageLoader;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;

        // Rows are recycled. A new row is inflated, its views are found once and its holder is
        // stored as the tag, and later calls reuse that holder. The touch listener is attached
        // only at inflation, so it stays bound to that row's holder.
        if (convertView == null)
        {

            // With a null root, the root layout_ attributes of the item layout are not applied
            // from a parent.
            convertView = inflater.inflate(R.layout.item_mainactivity_fragment_main_list, null);
            holder = new ViewHolder(this);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.info = (TextView) convertView.findViewById(R.id.info);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.animationView = (ImageView) convertView.findViewById(R.id.animation_imageview);
            holder.processView = convertView.findViewById(R.id.process2_fragment_main);
            holder.layout = (RelativeLayout)convertView.findViewById(R.id.mainwork_layout);
            holder.signature = (TextView)convertView.findViewById(R.id.signature);
            holder.redPoint = (ImageView)convertView.findViewById(R.id.red_point);

            // 按下列表项时头像同步显示按下状态
            holder.layout.setOnTouchListener(new PhotoPressTouchListener(this, holder));


            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // name, info and converttime must be present in every row map, since toString is called on
        // them directly.
        holder.name.setText(items.get(position).get("name").toString());
        holder.info.setText(items.get(position).get("info").toString());
        holder.time.setText(items.get(position).get("converttime").toString());

        // 增加个性签名
        if(!TextUtils.isEmpty((CharSequence)items.get(position).get("signature")))
            holder.signature.setText(items.get(position).get("signature").toString());
        else
            holder.signature.setText("");

        // A recycled row may still be pressed, so the photo's pressed state is copied from the
        // layout to match it.
        if(holder.layout.isPressed())
            holder.photo.setPressed(true);
        else
            holder.photo.setPressed(false);


        //  顺带把头像也异步提出出来
        String userHeadPortraitUri = null ;
        // headImageUrl and username are kept only when present and non-empty; otherwise they stay
        // null.
        if( items.get(position).get("headImageUrl") != null
                && !TextUtils.isEmpty(items.get(position).get("headImageUrl").toString()))
            userHeadPortraitUri = items.get(position).get("headImageUrl").toString();
        String username = null;
        if(items.get(position).get("username") != null
                && !TextUtils.isEmpty(items.get(position).get("username").toString()))
            username = items.get(position).get("username").toString();
        // A cached bitmap is shown at once. On a cache miss, the default picture fills the slot
        // while the loader fetches the image. The load is tagged with this position and holder so
        // the listener can update the right views.
        if(!TextUtils.isEmpty(userHeadPortraitUri))
        {
            Bitmap cacheBitmap = TWUserCenter.getInstance().getImageLoader().getCachedBitmap(userHeadPortraitUri);
            if(cacheBitmap != null)
            {
                holder.photo.setImageBitmap(cacheBitmap);

            }
            else
            {
                holder.photo.setImageResource(R.drawable.default_photo);
                imageLoader.loadImageAsync(position,holder,userHeadPortraitUri,imageLoadListener,username);
            }

        }
        else {
            // Without a URL only the default picture is set and no load is queued.
            holder.photo.setImageResource(R.drawable.default_photo);
        }



        // 动画样式

        if(items.get(position).get("animation") != null
                && !TextUtils.isEmpty(items.get(position).get("animation").toString())
                && items.get(position).get("animation").equals("1"))
        {

            holder.animationView.setVisibility(View.VISIBLE);

            // Fades from opaque to clear over 700 ms while moving up by three times its own height
            // (toY -3, relative to itself).
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f ,0.0f );
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,
                    0,
                    Animation.RELATIVE_TO_SELF,
                    0,
                    Animation.RELATIVE_TO_SELF,
                    0,
                    Animation.RELATIVE_TO_SELF,
                    -3);
            translateAnimation.setDuration(700);
            alphaAnimation.setDuration(700);
            // true makes both animations in the set share one interpolator, so the move and the
            // fade keep in step.
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(alphaAnimation);
            holder.animationView.setAnimation(animationSet);
            // 重置animation
            items.get(position).put("animation","0");
            holder.animationView.setVisibility(View.INVISIBLE);

        }


        // 新消息显示红点

        if(items.get(position).get("isnew") != null
                && (int)items.get(position).get("isnew") == 1)
        {
            // Reached only when isnew is present and equals 1; an isnew that is not an Integer
            // would make the cast throw.
            holder.redPoint.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.redPoint.setVisibility(View.INVISIBLE);
        }



        // 进度条加载
        if(items.get(position).get("process") != null
                && !TextUtils.isEmpty(items.get(position).get("process").toString()))
        {
            // sendUserId is handed to the listener, which uses it as the friend id when it writes
            // the push record at the end of the animation.
            final String uid = (String)items.get(position).get("sendUserId");
            if(items.get(position).get("process").equals("1"))
            {
                // Fades out over 500 ms while sliding in from one own width to the left (fromX -1)
                // to its place.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f ,0.0f );
                alphaAnimation.setDuration(500);


                TranslateAnimation translateAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,
                        -1,
                        Animation.RELATIVE_TO_SELF,
                        0,
                        Animation.RELATIVE_TO_SELF,
                        0,
                        Animation.RELATIVE_TO_SELF,
                        0
                );
                translateAnimation.setDuration(500);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(translateAnimation);
                animationSet.addAnimation(alphaAnimation);

                // The listener shows processView when the animation starts. When it ends, the
                // listener hides the view, writes the local push record, refreshes this list and
                // sends a message for FragmentMain.
                animationSet.setAnimationListener(new ProcessAnimationListener(this, holder, uid));
                holder.processView.setAnimation(animationSet);
                // Without this reset, the next getView of this row would attach the animation
                // again.
                items.get(position).put("process","0"); // 重置状态标志位


            }


        }

        return convertView;
    }

    /**
     * The tag is the ViewHolder given to loadImageAsync; a null holder or drawable leaves the row
     * unchanged.
     */
    static class AvatarLoadListener
        implements SyncImageLoader.OnImageLoadListener
    {
        final AdapterMainWork adapter;

        AvatarLoadListener(AdapterMainWork adapter)
        {
            this.adapter = adapter;
        }

        @Override
        public void onImageLoaded(Integer position, Object tag, Drawable drawable)
        {
            ViewHolder holder = (ViewHolder)tag;
            if ((holder == null) || (drawable == null))
                return;
            // The drawable must be a BitmapDrawable, or the cast throws. Setting the bitmap shows
            // it at once, and notifyDataSetChanged then rebinds the visible rows.
            holder.photo.setImageBitmap(((BitmapDrawable)drawable).getBitmap());
            this.adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoadFailed(Integer position, Object tag)
        {
            if ((ViewHolder)tag == null)
                return;
        }
    }

    /**
     * Stops avatar loading while the list moves and reloads the visible range once it settles.
     */
    static class ImageLoadScrollListener
        implements AbsListView.OnScrollListener
    {
        final AdapterMainWork adapter;

        ImageLoadScrollListener(AdapterMainWork adapter)
        {
            this.adapter = adapter;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Idle loads the visible rows. Touch scroll and fling both pause, with the fling case
            // falling through to the pause after the switch.
            switch (scrollState)
            {
            // Any other scroll state leaves the loader as it is.
            default:
                return;
            case SCROLL_STATE_IDLE:
                this.adapter.loadVisibleImages();
                return;
            case SCROLL_STATE_TOUCH_SCROLL:
                this.adapter.imageLoader.pauseLoading();
                return;
            case SCROLL_STATE_FLING:
            }
            this.adapter.imageLoader.pauseLoading();
        }
    }

    /**
     * Mirrors touches on the row layout onto the avatar of the holder it was created with.
     */
    static class PhotoPressTouchListener
        implements View.OnTouchListener
    {
        final AdapterMainWork adapter;
        private final ViewHolder holder;

        PhotoPressTouchListener(AdapterMainWork adapter, ViewHolder holder)
        {
            this.adapter = adapter;
            this.holder = holder;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // Every other action clears the pressed state. Returning false lets the layout still
            // receive its own touch handling.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                this.holder.photo.setPressed(true);
                this.holder.photo.invalidate();
                return false;
            }
            this.holder.photo.setPressed(false);
            this.holder.photo.invalidate();
            return false;
        }
    }

    /**
     * Drives processView for one row and, at the end, updates the push record for friendId.
     */
    static class ProcessAnimationListener
        implements Animation.AnimationListener
    {
        final AdapterMainWork adapter;
        private final ViewHolder holder;
        private final String friendId;

        ProcessAnimationListener(AdapterMainWork adapter, ViewHolder holder, String friendId)
        {
            this.adapter = adapter;
            this.holder = holder;
            this.friendId = friendId;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // The view is visible only while the animation runs; onAnimationStart shows it.
            this.holder.processView.setVisibility(View.INVISIBLE);
            try
            {
                // The current time is recorded for friendId, with the other arguments passed as
                // they stand. A MiaoException is only logged, and the refreshes below still run.
                DBServices.savePushRecord(this.friendId, -1, -1, SoftinfoUtil.getCurrentTime(), null, null, null, null, true, false);
            }
            catch (MiaoException e)
            {
                e.printStackTrace();
                LogUtil.log.e("更新本地数据库出错", e);
            }
            // 刷新整个列表界面
            this.adapter.notifyDataSetChanged();
            // 刷新主界面的红点
            Message message = Message.obtain();
            message.what = -1;
            RefreshHandlerUtils.getInstance().dispatchMessage(message, FragmentMain.class);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            this.holder.processView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views of one inflated row, stored as that row's tag.
     */
    static class ViewHolder
    {
        public ImageView animationView;
        public RelativeLayout layout; // 按下的效果
        public TextView name;
        public TextView info;
        public TextView time;
        public TextView signature;
        public ImageView photo;
        public ImageView redPoint;
        public View processView; // 显示进度的View
        final AdapterMainWork adapter;

        ViewHolder(AdapterMainWork adapter)
        {
            this.adapter = adapter;
        }
    }
}
