/*
 * Backs a friend ListView whose row 0 is a fixed "新的喵友" entry and whose rows 1..n show the users,
 * with the user at index i on row i+1. buildIndex maps each uppercase initial to the index of the
 * first user in its run, and is rebuilt whenever the list changes through setUsers or a filter
 * publish. A user row shows a letter header when its initial differs from the previous user's.
 * Photos come from the shared SyncImageLoader: cache hits are set at once, and misses load
 * asynchronously with the row position as their level. The scroll listener pauses loading while
 * the list moves and limits it to the visible rows once the list is idle.
 */
package com.brivorix.miao.ui.tabfriend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivorix.miao.R;
import com.brivorix.miao.model.LocalMiaoUser;
import com.brivorix.miao.services.SyncImageLoader;
import com.brivorix.miao.services.SyncImageLoader.OnImageLoadListener;
import com.brivorix.miao.usercenter.TWUserCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 好友适配器
 */
public class FriendListAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;

    /**
     * The list that rows 1..n show; publishResults replaces it with the filter output.
     */
    List<LocalMiaoUser> users;
    /**
     * Shared empty list that stands in wherever a null user list is given.
     */
    private List<LocalMiaoUser> emptyList = new ArrayList<LocalMiaoUser>();
    List<LocalMiaoUser> filteredUsers;
    /**
     * Keys are an uppercase initial, or "" for users with no index letter, and values are indexes
     * into users, so the list row is one higher.
     */
    private HashMap<String, Integer> letterPositions;

    private PersionFilter filter;

    /**
     * Scratch values that getView overwrites for each user row; they carry nothing from one row to
     * the next.
     */
    String prevInitial;
    String currInitial;
    private ListView listView;

    SyncImageLoader imageLoader;

    /**
     * value may be null: users then falls back to emptyList, but filteredUsers keeps value as
     * given. The index is built immediately, so getLetterPositions is usable right after
     * construction.
     */
    public FriendListAdapter(Context context, List<LocalMiaoUser> value, ListView listView) {
        inflater = LayoutInflater.from(context);
        this.users = value;
        if (users == null) {
            this.users = emptyList;
        }
        this.filteredUsers = value;
        letterPositions = new HashMap<String, Integer>();
        prevInitial = "a";
        currInitial = "a";
        imageLoader = TWUserCenter.getInstance().getImageLoader();
        this.listView = listView;
        buildIndex();
    }

    /**
     * Only the first user of each run of equal initials is recorded, and a later run of the same
     * letter overwrites the earlier entry. Example: index letters "amy", "Ann", "bob" give A at 0
     * and B at 2.
     */
    private void buildIndex() {
        String prevletter = "";
        letterPositions.clear();

        for (int i = 0; i < users.size(); i++) {
            String letter = "";
            if (!TextUtils.isEmpty(users.get(i).getIndexLetter())) {
                letter = "" + users.get(i).getIndexLetter().toUpperCase().charAt(0);
            }
            if (!prevletter.equals(letter)) {
                letterPositions.put(letter, i);
                prevletter = letter;
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it bypass buildIndex.
     */
    public List<LocalMiaoUser> getUsers() {
        if (users == null) {
            users = emptyList;
        }
        return users;
    }

    /**
     * Keeps the filter searching the new full list on later queries. It does not call
     * notifyDataSetChanged.
     */
    public void setUsers(List<LocalMiaoUser> users) {
        this.users = users;
        if (users == null) {
            this.users = emptyList;
        }
        if (filter != null) {
            filter.sourceUsers = this.users;    // the filter works on the full list
        }
        buildIndex();
    }

    public HashMap<String, Integer> getLetterPositions() {
        return letterPositions;
    }

    /**
     * The list may report a last position past the adapter, so it is clamped. Example: with 19
     * users getCount is 20, so a reported 0..24 becomes the range 0..19. These positions include
     * the entry row, which matches the level that getView passes to the loader.
     */
    public void loadVisibleImages() {
        int firstPos = listView.getFirstVisiblePosition();
        int lastPos = listView.getLastVisiblePosition();

        if (lastPos >= getCount()) {
            lastPos = getCount() - 1;
        }
        imageLoader.setLevelRange(firstPos, lastPos);
        imageLoader.resumeLoading();
    }

    @Override
    public int getCount() {
        if (users == null) {
            users = emptyList;
        }
        // An empty list still yields one row, the entry row.
        return users.size() + 1;        // 首行为“新的喵友”入口
    }

    @Override
    public Filter getFilter() {
        // Created on first use with the users list of that moment; setUsers later repoints its
        // source.
        if (filter == null)
            filter = new PersionFilter(users);
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // Row 0 has no user; row p maps to users[p-1].
        return (position == 0) ? null : users.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the index into users, so the entry row gets -1.
        return position - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows reuse the holder stored in the view's tag, so only new rows inflate and
        // look up their child views.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_fragment_friend_info, null);
            holder = new ViewHolder();
            holder.alphaView = (TextView) convertView.findViewById(R.id.alpha);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.photoView.setTag(position);    // the row a late photo must still belong to
        // Hides the header for the entry row, because a recycled user row may still be showing
        // one.
        if (position == 0) {
            holder.photoView.setImageResource(R.drawable.add_friend_icon);
            holder.alphaView.setVisibility(View.GONE);
            holder.nameView.setText("新的喵友");
        }
        // Row 0 is handled above, and the size check keeps the user lookups below within bounds.
        if (position > 0 && users.size() > 0) {
            // The first user is compared with "&", so it gets a header unless its initial is "&".
            // Example: Amy(a), Ann(a), Bob(b) show A on row 1, nothing on row 2 and B on row 3.
            if (position > 1) {
                currInitial = users.get(position - 1).getIndexLetter();
                prevInitial = users.get(position - 2).getIndexLetter();
            } else {
                currInitial = users.get(position - 1).getIndexLetter();
                prevInitial = "&";
            }

            LocalMiaoUser u = users.get(position - 1);
            currInitial = u.getIndexLetter();
            holder.nameView.setText(u.getDisplayName());

            // A missing or empty initial on either side hides the header rather than comparing.
            if (prevInitial != null && currInitial != null && prevInitial.length() > 0 && currInitial.length() > 0) {
                if (prevInitial.toUpperCase().charAt(0) != currInitial.toUpperCase().charAt(0)) {
                    holder.alphaView.setVisibility(View.VISIBLE);
                    holder.alphaView.setText(String.valueOf(currInitial.toUpperCase().charAt(0)));
                } else {
                    holder.alphaView.setVisibility(View.GONE);
                }
            } else {
                holder.alphaView.setVisibility(View.GONE);
            }

            // The head image URL is the key for both the photo cache and the load. On a cache
            // miss the default photo shows until the listener sets the bitmap on this holder, if it
            // still shows this row. The row position is passed as the level that setLevelRange
            // filters on.
            if (!TextUtils.isEmpty(u.getAvatarUrl())) {
                Bitmap bitmap = TWUserCenter.getInstance().getImageLoader().getCachedBitmap(u.getAvatarUrl());
                if (bitmap != null) {
                    holder.photoView.setImageBitmap(bitmap);
                } else {
                    holder.photoView.setImageResource(R.drawable.default_photo);
                    imageLoader.loadImageAsync(position, holder, u.getAvatarUrl(), imageLoadListener, u.getName());
                }
            } else {
                holder.photoView.setImageResource(R.drawable.default_photo);
            }
        }
        return convertView;
    }

    /**
     * A late result is applied only if the holder's photo tag still equals the level it was
     * requested with. Example: a load started for row 5 whose view now shows row 12 has tag 12, so
     * it is dropped. The drawable is cast to BitmapDrawable.
     */
    OnImageLoadListener imageLoadListener = new OnImageLoadListener() {

        @Override
        public void onLoadFailed(Integer level, Object data) {
            ViewHolder holder = (ViewHolder) data;
        }

        @Override
        public void onImageLoaded(Integer level, Object data, Drawable drawable) {
            ViewHolder holder = (ViewHolder) data;
            if (holder != null && drawable != null && level.equals(holder.photoView.getTag())) {
                holder.photoView.setImageBitmap(((BitmapDrawable) drawable).getBitmap());
            }
        }
    };

    /**
     * Touch scrolling and flinging pause the loader; going idle resumes it for the visible range
     * only.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    loadVisibleImages();
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    imageLoader.pauseLoading();
                    break;
                case SCROLL_STATE_FLING:
                    imageLoader.pauseLoading();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Kept in each row view's tag, and also handed to the loader as the data returned to
     * imageLoadListener.
     */
    class ViewHolder {
        TextView alphaView;
        ImageView photoView;
        TextView nameView;
    }


    /**
     * 过滤好友信息.
     */
    class PersionFilter extends Filter {
        /**
         * The full list that searches run against; set by the constructor and by setUsers.
         */
        List<LocalMiaoUser> sourceUsers;

        public PersionFilter(List sourceUsers) {
            super();
            this.sourceUsers = sourceUsers;
        }

        /**
         * Runs on the Filter's worker thread. An empty key returns the source list itself.
         * Otherwise a user matches when the key is a case-sensitive substring of name, email,
         * nickname, sort key or avatar URL; for example "Li" matches "Lily" but "li" does not.
         * With a null source, results.values stays null.
         */
        @Override
        protected FilterResults performFiltering(CharSequence key) {
            FilterResults results = new FilterResults();

            if (null != sourceUsers) {
                if (key == null || key.length() == 0) {
                    results.values = sourceUsers;
                    results.count = sourceUsers.size();
                    filteredUsers = sourceUsers;
                } else {
                    ArrayList<LocalMiaoUser> newUsers = new ArrayList<LocalMiaoUser>();
                    for (int i = 0; i < sourceUsers.size(); i++) {
                        LocalMiaoUser u = sourceUsers.get(i);
                        if (u.getName().contains(key.toString())
                                || u.getEmail().contains(key.toString())
                                || u.getNickname().contains(key.toString())
                                || u.getSortKey().contains(key.toString())
                                || (u.getAvatarUrl() != null && u.getAvatarUrl().contains(key.toString()))) {
                            newUsers.add(u);
                        }
                    }
                    filteredUsers = newUsers;
                    results.values = newUsers;
                    results.count = newUsers.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence key, FilterResults results) {
            users = (List<LocalMiaoUser>) results.values;
            buildIndex();
            notifyDataSetChanged();
        }

    }

}
