/*
 * Provides the input area for creating a group vote message: a list of option rows backed by
 * VoteItemAdapter, plus an add row. The adapter's dataList is the shared state. Row EditTexts
 * write into it as the user types, and the add row and row delete controls grow or shrink it.
 * assert_ and obtainResult read it. The list starts with two entries, only rows from the third on
 * show a delete control, and the add row stops at MAX_ITEM_COUNT.
 */
package com.android.travelorange.business.group

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.toast
import com.garbelor.guide.question.R

/**
 * 群组投票消息自定义输入View(msgVote)
 * #####################
 * 提供创建群组投票消息时必要字段的输入
 * 可使用[assert_]方法验证当前必要输入项是否全部已完成输入
 */
class GroupMsgVoteInputLayout : LinearLayout {

    private lateinit var voteItemAdapter: VoteItemAdapter
    /**
     * Upper bound on option rows, checked by the add handler before each add.
     */
    val MAX_ITEM_COUNT = 10

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.group_msg_vote_input_layout, this)

        val layOptions = findViewById<RecyclerView>(R.id.layOptions)
        layOptions.layoutManager = LinearLayoutManager(context)
        voteItemAdapter = VoteItemAdapter()
        layOptions.adapter = voteItemAdapter
        // Seeds two empty entries, so a new vote starts with two options.
        voteItemAdapter.set()

        val layAdd = findViewById<LinearLayout>(R.id.layAdd)
        layAdd.setOnClickListener {
            // Adding is refused while any entry is still empty. The size limit is checked only
            // when all entries are filled, so with 10 filled entries the limit toast appears and
            // nothing is added.
            val firstOrNull = voteItemAdapter.dataList.firstOrNull { it.isEmpty() }
            firstOrNull?.let { _ -> layAdd.toast("请先补全以上选项内容") } ?: apply {
                if (voteItemAdapter.dataList.size >= MAX_ITEM_COUNT) {
                    layAdd.toast("最多支持10个选项")
                    return@apply
                }
                voteItemAdapter.add()
            }
        }
    }

    /**
     * 验证当前必要输入项是否全部已完成输入
     */
    fun assert_(): Boolean {
        // Returns false at the first empty entry. An empty list would pass, but the list starts
        // with two entries and those first two rows keep their delete controls hidden.
        voteItemAdapter.dataList.forEach { if (it.isEmpty()) return false }
        return true
    }

    /**
     * 获取当前输入的全部选项
     */
    fun obtainResult(): List<VoteItemEntity> = voteItemAdapter.dataList

    class VoteItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Option entries in display order. Row positions index straight into this list, so its
         * order must match the adapter positions.
         */
        val dataList = arrayListOf<VoteItemEntity>()

        /**
         * Resets the list to exactly two empty entries and redraws all rows, discarding any typed
         * content.
         */
        fun set() {
            dataList.clear()
            dataList.add(VoteItemEntity())
            dataList.add(VoteItemEntity())
            notifyDataSetChanged()
        }

        fun add() {
            dataList.add(VoteItemEntity())
            // Only the new last position is announced; for example, growing from 2 to 3 entries
            // announces position 2.
            notifyItemInserted(dataList.size - 1)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.group_msg_vote_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            val o = dataList[position]
            holder.refresh(o, position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vItemIdx: TextView = itemView.findViewById(R.id.vItemIdx)
            var vInput: EditText = itemView.findViewById(R.id.vInput)
            var vDelete: View = itemView.findViewById(R.id.vDelete)

            /**
             * Entry and position captured at bind time. The delete handlers and the text watcher
             * rely on them.
             */
            lateinit var i: VoteItemEntity
            var pos = -1

            init {
                vDelete.setOnClickListener {
                    // After removing the bound entry, rows from pos onward are rebound so they get
                    // new pos values and labels. For example, deleting position 2 of 4 relabels
                    // the old fourth row as option 3.
                    dataList.remove(i)
                    notifyItemRemoved(pos)
                    notifyItemRangeChanged(pos, dataList.size)
                }

                vItemIdx.setOnClickListener {
                    // The index label doubles as a delete control, but only on rows whose delete
                    // view is visible, that is, from the third row on.
                    if (vDelete.visibility == View.VISIBLE) {
                        dataList.remove(i)
                        notifyItemRemoved(pos)
                        notifyItemRangeChanged(pos, dataList.size)
                    }
                }

                vInput.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Copies the field text into the entry at pos on every change. This also
                        // fires when refresh calls setText, writing the bound content back into
                        // the same entry.
                        dataList[pos].content = vInput.text.toString()
                    }
                })
            }

            fun refresh(input: VoteItemEntity, position: Int) {
                i = input
                // pos is assigned before setText below because setText triggers the watcher, which
                // writes to dataList[pos].
                pos = position

                vItemIdx.text = "选项${pos + 1}"
                vInput.setText(input.content)
                // Rows 0 and 1 keep the delete control hidden, which keeps at least two options in
                // the list.
                vDelete.visibility = if (pos > 1) View.VISIBLE else View.INVISIBLE
            }
        }
    }
}
