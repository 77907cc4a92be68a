/*
 * Shows up to six circular avatars for a list of TaInfo.SeeInfo entries, using six image views
 * from the inflated layout and Glide for loading. set hides the whole row for a null list.
 * Otherwise it shows each slot whose index lies within the list and hides the rest. When the list
 * has six or more entries, the sixth slot shows a fixed "more" image instead of that user's icon.
 */
package com.android.travelorange.business.ta;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.travelorange.api.resp.GuideInfo;
import com.android.travelorange.api.resp.TaInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.List;

public class TaSeeUsersLayout extends LinearLayout {

    /**
     * The six slots in the order vImage1 to vImage6. set walks this list by index, so its order is
     * the display order.
     */
    private final List<ImageView> users = new ArrayList<>();
    private final int maxDisplayCount = 6;
    private List<TaInfo.SeeInfo> applyInfoList;

    public TaSeeUsersLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context)
                .inflate(R.layout.ta_see_users_layout, this);
        users.add(findViewById(R.id.vImage1));
        users.add(findViewById(R.id.vImage2));
        users.add(findViewById(R.id.vImage3));
        users.add(findViewById(R.id.vImage4));
        users.add(findViewById(R.id.vImage5));
        users.add(findViewById(R.id.vImage6));
    }

    public void set(List<TaInfo.SeeInfo> dataUserList) {
        this.applyInfoList = dataUserList;
        // A non-null empty list leaves the row VISIBLE with every slot GONE.
        if (applyInfoList == null) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            for (int i = 0; i < users.size(); i++) {
                ImageView vImage = users.get(i);
                // Example: 3 entries show slots 0–2 and hide slots 3–5. With 10 entries, slots 0–4
                // get user icons and slot 5 gets the "more" image.
                if (i < applyInfoList.size()) {
                    vImage.setVisibility(View.VISIBLE);
                    if (i == maxDisplayCount - 1){
                        Glide.with(vImage.getContext())
                                .load(R.mipmap.demand_apply_user_more)
                                .apply(RequestOptions.circleCropTransform())
                                .into(vImage);
                    }
                    else {
                        // When getUserObj returns null, the slot stays visible but no load starts,
                        // so it keeps whatever drawable it already had.
                        GuideInfo guideInfo = applyInfoList.get(i).getUserObj();
                        if (guideInfo != null){
                            Glide.with(vImage.getContext())
                                    .load(guideInfo.getIcon())
                                    .apply(RequestOptions.circleCropTransform())
                                    .into(vImage);
                        }
                    }
                }
                else {
                    vImage.setVisibility(View.GONE);
                }
            }
        }
    }
}
