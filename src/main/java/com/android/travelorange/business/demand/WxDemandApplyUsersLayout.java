/*
 * Shows up to six round avatars for a list of applicants in fixed image slots, with the sixth slot
 * reserved for a "more" icon. set() hides the whole row for a null list; otherwise it shows one
 * slot per entry and hides the remaining slots.
 */
package com.android.travelorange.business.demand;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.travelorange.api.resp.DemandInfo;
import com.android.travelorange.api.resp.GuideInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 微信需求申请用户列表
 */
public class WxDemandApplyUsersLayout extends LinearLayout {

    /**
     * Must equal the number of slots added to users, because index maxDisplayCount - 1 is the
     * "more" slot.
     */
    private final int maxDisplayCount = 6;
    private final List<ImageView> users = new ArrayList<>();
    private List<DemandInfo.ApplyInfo> applyInfoList;

    public WxDemandApplyUsersLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.wx_demand_apply_users_layout, this);

        // The order of these adds is the display order: list entry i goes into the i-th view
        // added.
        users.add(findViewById(R.id.vImage1));
        users.add(findViewById(R.id.vImage2));
        users.add(findViewById(R.id.vImage3));
        users.add(findViewById(R.id.vImage4));
        users.add(findViewById(R.id.vImage5));
        users.add(findViewById(R.id.vImage6));
    }

    public void set(List<DemandInfo.ApplyInfo> dataUserList) {
        this.applyInfoList = dataUserList;

        // A null list hides the row, while an empty list keeps the row visible with every slot
        // gone.
        if (this.applyInfoList == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);

            for (int i = 0; i < users.size(); i++) {
                final ImageView vImage = users.get(i);
                // With 8 applicants, slots 0–4 get avatars and slot 5 gets the "more" icon; with
                // 3, slots 0–2 show and slots 3–5 are gone. Entries past the sixth are never read.
                if (i < applyInfoList.size()) {
                    vImage.setVisibility(VISIBLE);
                    // 最后一个位置显示"更多"图标
                    if (i == maxDisplayCount - 1) {
                        Glide.with(vImage.getContext())
                                .load(R.mipmap.demand_apply_user_more)
                                .apply(RequestOptions.circleCropTransform())
                                .into(vImage);
                    } else {
                        GuideInfo guideInfo = applyInfoList.get(i).getGuideObj();
                        // With no guide object, the slot is cleared so no earlier avatar stays.
                        if (guideInfo != null) {
                            Glide.with(vImage.getContext())
                                    .load(guideInfo.getIcon())
                                    .apply(RequestOptions.circleCropTransform())
                                    .into(vImage);
                        } else {
                            Glide.with(vImage.getContext()).clear(vImage);
                            vImage.setImageDrawable(null);
                        }
                    }
                } else {
                    vImage.setVisibility(GONE);
                }
            }
        }
    }
}
