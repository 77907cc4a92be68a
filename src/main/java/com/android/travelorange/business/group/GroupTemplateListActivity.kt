/*
 * Lists group templates. Tapping one fetches that template's full info by its mouldId and opens
 * GroupCreateActivity. Control runs from the adapter's click listener into setResultAndFinish,
 * which navigates only from the request's success callback.
 */
package com.android.travelorange.business.group

import android.os.Bundle
import android.view.View
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.TemplateGroupInfo
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.garbelor.guide.question.R

class GroupTemplateListActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_template_list_activity)
        val vGroupTemplateList = findViewById<GroupTemplateListLayout>(R.id.layGroupTemplateList)
        // The listener is attached after setContentView because findViewById returns null until
        // the layout is inflated; the clicked position and view are ignored.
        vGroupTemplateList.templateAdapter.listener = object : GroupTemplateListLayout.TemplateAdapter.OnItemClickListener {
            override fun onGroupTemplateClick(view: View, templateGroupInfo: TemplateGroupInfo, position: Int) {
                setResultAndFinish(templateGroupInfo)
            }
        }
    }

    private fun setResultAndFinish(tgi: TemplateGroupInfo) {
        // Only the tapped item's mouldId is used; the fresh response, not the list entry, is what
        // gets forwarded.
        requester().queryGroupTemplateInfo(tgi.mouldId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<TemplateGroupInfo, TemplateGroupInfo>() {
                    override fun onSuccess(o: TemplateGroupInfo) {
                        // Only the nested groupMouldInfo is passed, serialized to JSON under the
                        // key "templateGroupInfo".
                        this@GroupTemplateListActivity.startActivity(GroupCreateActivity::class.java,
                                mapOf("templateGroupInfo" to toJson(o.groupMouldInfo)),
                                true)
                    }
                }.ui(ReqUi().toast2()))
    }
}
