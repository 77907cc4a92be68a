/*
 * Builds a vertical list of vote-result rows, one per option, each showing the option's label, its
 * vote count and a bar whose filled share equals that option's fraction of all votes. Each call to
 * set clears the rows and rebuilds them, and tapping a row opens the member list for that option
 * and vote.
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.android.travelorange.api.resp.VoteInfo
import com.android.travelorange.startActivity
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.group_msg_vote_detail_result_item.view.*

class GroupMsgVoteResultLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    @SuppressLint("InflateParams")
    fun set(optionList: List<VoteInfo.Option>) {
        // Clearing first keeps repeated calls from stacking old rows under new ones.
        removeAllViewsInLayout()
        // The total is summed before any row is built because each bar's weights depend on it.
        var totalNum = 0
        for (option in optionList) {
            totalNum += option.num
        }
        for (i in optionList.indices) {
            val option = optionList[i]
            val layout = LayoutInflater.from(context)
                    .inflate(R.layout.group_msg_vote_detail_result_item, null)
            addView(layout)
            // With no votes both weights would be zero, so the filled part is forced empty;
            // otherwise options with 3 and 1 votes get weights 3:1 and 1:3, filling 75% and 25%.
            if (totalNum == 0) {
                (layout.vPercent1.layoutParams as LinearLayout.LayoutParams).weight = 0f
                (layout.vPercent2.layoutParams as LinearLayout.LayoutParams).weight = 1f
            } else {
                (layout.vPercent1.layoutParams as LinearLayout.LayoutParams).weight = option.num.toFloat()
                (layout.vPercent2.layoutParams as LinearLayout.LayoutParams).weight = (totalNum - option.num).toFloat()
            }
            // Option labels are numbered from 1, not from the list index.
            layout.vItem.text = "选项" + (i + 1) + " " + option.content
            layout.vValue.text = option.num.toString() + "票"
            layout.setOnClickListener {
                // Both ids are passed as strings under the keys "optionId" and "voteId".
                this.startActivity(GroupMsgVoteMemberListActivity::class.java, mapOf(
                        "optionId" to option.id.toString(),
                        "voteId" to option.voteId.toString()
                ))
            }
        }
    }
}
