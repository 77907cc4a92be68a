/*
 * Lays out one round avatar per assigned applicant in a wrapping tag flow. The adapter holds a
 * reference to applyInfoList, so set() replaces that list's contents in place and then tells the
 * adapter to rebuild its views.
 */
package com.android.travelorange.business.demand;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.android.travelorange.api.resp.DemandInfo;
import com.android.travelorange.api.resp.GuideInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garbelor.guide.question.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 微信需求指派用户列表
 */
public class WxDemandAssignUsersLayout extends TagFlowLayout {
    /**
     * Owned by this view and read directly by the adapter, so it is cleared and refilled rather
     * than reassigned.
     */
    private final List<DemandInfo.ApplyInfo> applyInfoList = new ArrayList<>();
    private final DemandAssignUsersAdapter assignUsersAdapter = new DemandAssignUsersAdapter(applyInfoList);

    public WxDemandAssignUsersLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setAdapter(assignUsersAdapter);
    }

    /**
     * dataUserList must not be null, since addAll throws NullPointerException on null; an empty
     * list removes every avatar.
     */
    public void set(List<DemandInfo.ApplyInfo> dataUserList) {
        applyInfoList.clear();
        applyInfoList.addAll(dataUserList);
        // Without this call the flow layout keeps showing the old items.
        assignUsersAdapter.notifyDataChanged();
    }

    class DemandAssignUsersAdapter extends TagAdapter<DemandInfo.ApplyInfo> {

        DemandAssignUsersAdapter(List<DemandInfo.ApplyInfo> datas) {
            super(datas);
        }

        @Override
        public View getView(FlowLayout parent, int position, DemandInfo.ApplyInfo applyInfo) {

            // A fresh item is inflated on every call, so no avatar from an earlier bind can carry
            // over.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wx_demand_assign_users_item, parent, false);
            ImageView vAvatar = itemView.findViewById(R.id.vAvatar);
            final GuideInfo user = applyInfo.getGuideObj();
            // With no guide object, the avatar keeps whatever the item layout defines.
            if (user != null) {
                Glide.with(vAvatar.getContext())
                        .load(user.getIcon())
                        .apply(RequestOptions.circleCropTransform())
                        .into(vAvatar);
            }
            return itemView;
        }
    }
}
