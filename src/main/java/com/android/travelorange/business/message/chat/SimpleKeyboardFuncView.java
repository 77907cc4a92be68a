/*
 * Builds the paged function menu shown in a chat screen. init fills menuList with icon, key and
 * label entries chosen by conversation type, and resetMenus hands them to the ViewPager as pages
 * of eight. Each page is a four-column GridView backed by an AppsAdapter that always reports eight
 * cells and leaves unused cells invisible. The page indicator is reset to the page count and
 * follows page selection. Taps on a filled cell call the registered OnFuncClickListener with the
 * entry's key and its cell index on that page; the listener field is read at click time, so it can
 * be set before or after init.
 */
package com.android.travelorange.business.message.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.travelorange.Candy;
import com.android.travelorange.view.IndicatorView;
import com.garbelor.guide.question.R;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The app menu view.
 */

public class SimpleKeyboardFuncView extends RelativeLayout {

    /**
     * Entries for all pages in display order; page p shows indices p*8 to p*8+7. It is cleared and
     * refilled by init and read by the pager adapter whenever a page is built.
     */
    protected final List<AppBean> menuList = new ArrayList<>();

    protected View view;

    protected ViewPager pager;

    protected IndicatorView vIndicator;

    /**
     * Read at click time; when it is null, taps on menu cells do nothing.
     */
    protected OnFuncClickListener listener;

    public SimpleKeyboardFuncView(Context context) {
        this(context, null);
    }

    public SimpleKeyboardFuncView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing this as the root attaches the inflated layout to this view, so view is this
        // layout itself and the two lookups below search the inflated children.
        view = LayoutInflater.from(context).inflate(R.layout.simple_keyboard_func_view, this);
        pager = view.findViewById(R.id.vAppMenus);
        vIndicator = view.findViewById(R.id.vIndicator);
    }

    public void setOnFuncClickListener(@NonNull OnFuncClickListener cb) {
        this.listener = cb;
    }

    /**
     * Only GROUP and PRIVATE conversations rebuild the menu; any other type leaves menuList and
     * the pager adapter as they were, which is no adapter at all if init was never called before.
     */
    public void init(Conversation.ConversationType type, boolean isGroupOwner) {
        if(type == Conversation.ConversationType.GROUP) {
            menuList.clear();
            menuList.add(new AppBean(R.drawable.chat_func_album_selector, "album", "图片"));
            menuList.add(new AppBean(R.drawable.chat_func_camera_selector, "camera", "拍照"));
            menuList.add(new AppBean(R.drawable.chat_func_remind_selector, "remind", "安全提醒"));
            menuList.add(new AppBean(R.drawable.chat_func_notification_selector, "notification", "行程通知"));
            menuList.add(new AppBean(R.drawable.chat_func_location_selector, "location", "查看定位"));
            menuList.add(new AppBean(R.drawable.chat_func_vote_selector, "vote", "调整行程"));
            menuList.add(new AppBean(R.drawable.chat_func_finish_selector, "finish", "结束团"));
            menuList.add(new AppBean(R.drawable.chat_func_raffle_selector, "raffle", "抽奖"));
            // The extra entry makes nine items for a group owner, which spills onto a second page
            // (eight plus one), while other group members get exactly one full page.
            if (isGroupOwner) {
                menuList.add(new AppBean(R.drawable.chat_func_assign_selector, "assign", "导游转团"));
            }
            resetMenus();
        } else if(type == Conversation.ConversationType.PRIVATE) {
            menuList.clear();
            menuList.add(new AppBean(R.drawable.chat_func_album_selector, "album", "图片"));
            menuList.add(new AppBean(R.drawable.chat_func_camera_selector, "camera", "拍照"));

            resetMenus();
        }
    }

    /**
     * Installs a fresh adapter, so pages are rebuilt from the current menuList, then resets the
     * indicator to the new page count starting at page 0.
     */
    private void resetMenus() {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Ceiling of size/8: 2 entries give (2-1)/8+1 = 1 page, 8 give 1, 9 give (9-1)/8+1
                // = 2, and an empty list gives 0 pages.
                return menuList.size() <= 0 ? 0 : ((menuList.size() - 1) / 8 + 1);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view itself as its key, so identity comparison
                // is enough.
                return view == object;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // The key object is the GridView added in instantiateItem, so it can be removed
                // directly.
                container.removeView((View) object);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Each page is a new GridView whose size and margins come from dp values converted
                // by Candy.INSTANCE.convertDpToPx; spacing is zero and the selector is
                // transparent, so pressed cells show no highlight.
                GridView vAppMenu = new GridView(container.getContext());

                FrameLayout.LayoutParams lpGv = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Candy.INSTANCE.convertDpToPx(209));
                lpGv.gravity = 15;
                int leftRight = Candy.INSTANCE.convertDpToPx(18);
                int topBottom = Candy.INSTANCE.convertDpToPx(10);
                lpGv.setMargins(leftRight, topBottom, leftRight, topBottom);

                vAppMenu.setHorizontalSpacing(0);
                vAppMenu.setVerticalSpacing(0);
                vAppMenu.setNumColumns(4);
                vAppMenu.setSelector(android.R.color.transparent);
                vAppMenu.setLayoutParams(lpGv);

                AppsAdapter adapter = new AppsAdapter();
                vAppMenu.setAdapter(adapter);
                List<AppBean> mAppBeanList = new ArrayList<>();
                // Copies this page's slice of menuList, stopping at the list end; for nine entries
                // page 1 gets only index 8.
                for (int i = position * 8; i < (position + 1) * 8; i++) {
                    if (menuList.size() > i) {
                        mAppBeanList.add(menuList.get(i));
                    }
                }
                adapter.set(mAppBeanList);
                // The grid must be added to the container here, because the pager only shows views
                // that instantiateItem attaches itself.
                container.addView(vAppMenu);

                return vAppMenu;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Moves the highlighted dot to the selected page, using the same two drawables
                // passed to reset below.
                vIndicator.select(position, R.drawable.chat_dot_normal_shape, R.drawable.chat_dot_selected_shape);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Runs after setAdapter so the count reflects the menuList just built; the indicator
        // starts on page 0.
        vIndicator.reset(pager.getAdapter().getCount(), 0,
                R.drawable.chat_dot_normal_shape, R.drawable.chat_dot_selected_shape);
    }

    /**
     * One menu entry: icon is a drawable resource id set as the cell background, value is the key
     * passed to the listener, and funcName is the visible label.
     */
    private static class AppBean {
        int icon;
        String value;
        String funcName;

        AppBean(int backgroundResId, String value, String funcName) {
            this.icon = backgroundResId;
            this.value = value;
            this.funcName = funcName;
        }
    }

    /**
     * Fills one page's grid; its data holds at most eight entries, set by instantiateItem.
     */
    private class AppsAdapter extends BaseAdapter {

        private final List<AppBean> mData = new ArrayList<>();

        /**
         * Copies the entries into mData rather than keeping the caller's list, then asks the grid
         * to redraw.
         */
        public void set(@NonNull List<AppBean> data) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Always eight cells, so every page has the same layout even when it has fewer
            // entries; cells past mData are made invisible in getView.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for padding cells beyond the page's entries instead of throwing.
            return position > (mData.size() - 1) ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated with a null root; the ViewHolder is stored in the tag so recycled cells
                // skip the findViewById lookups.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_keyboard_func_content, null);
                viewHolder.iv_icon = convertView.findViewById(R.id.iv_icon);
                viewHolder.tv_name = convertView.findViewById(R.id.tv_name);
                viewHolder.layContent = convertView.findViewById(R.id.layContent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Padding cells use INVISIBLE rather than GONE so they keep their space in the grid.
            if(position > (mData.size() - 1)) {
                viewHolder.iv_icon.setVisibility(INVISIBLE);
                viewHolder.tv_name.setVisibility(INVISIBLE);
            } else {
                viewHolder.iv_icon.setVisibility(VISIBLE);
                viewHolder.tv_name.setVisibility(VISIBLE);
                final AppBean appBean = mData.get(position);
                viewHolder.iv_icon.setBackgroundResource(appBean.icon);
                viewHolder.tv_name.setText(appBean.funcName);
                // The click is bound to layContent of filled cells only, and position is the cell
                // index on this page, not the index in menuList.
                viewHolder.layContent.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onFuncClick(v, appBean.value, position);
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {
            ImageView iv_icon;
            TextView tv_name;
            View layContent;
        }
    }

    /**
     * Receives the tapped cell view, the entry's value key and its cell position within the page.
     */
    public interface OnFuncClickListener {
        void onFuncClick(View v, String value, int position);
    }
}
