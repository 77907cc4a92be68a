/*
 * Fills text templates whose content holds {time} and {input} placeholders. menu lists the
 * placeholders in the order they appear. calcResult then swaps each one for the entry at the same
 * index of the caller's input list, so both calls must use the same menu.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

/**
 * 例如：
 * {"id":10,"noticeType":5,"content":"{time}需要检查，请盖章{input}并上传","createTime":null}
 */
class MsgContentTxtTemplateInfo : ApiEntity() {

    companion object {
        val TIME = "{time}"
        val INPUT = "{input}"
    }

    var id = 0L
    var noticeType: Int? = null// 消息类型2入团 5出发
    var content: String? = null// 消息模板
    var createTime: Int? = null// 创建时间
    lateinit var data: Wrapper

    override fun extraReal(): Any {
        return data.mouldList
    }

    class Wrapper : BaseEntity() {
        lateinit var mouldList: List<MsgContentTxtTemplateInfo>
    }

    fun menu(): List<String> {
        val menuList = mutableListOf<String>()
        if (content.isNullOrEmpty()) return menuList

        var calc = content!!
        // A placeholder found at the front is taken whole; otherwise one character is dropped. For
        // example, "{time}需要检查，请盖章{input}并上传" gives [{time}, {input}].
        while (!calc.isEmpty()) {
            when {
                calc.startsWith(TIME) -> {
                    menuList.add(TIME)
                    calc = calc.substring(TIME.length)
                }
                calc.startsWith(INPUT) -> {
                    menuList.add(INPUT)
                    calc = calc.substring(INPUT.length)
                }
                else -> calc = calc.substring(1)
            }
        }

        return menuList
    }

    /**
     * Each replaceFirst changes the leftmost remaining placeholder of that kind. content must be
     * non-null, and inputList must be at least as long as menuList.
     */
    fun calcResult(inputList: List<String>, menuList: List<String>): String {
        var calc = content!!
        for (index in menuList.indices) {
            when (menuList[index]) {
                TIME -> {
                    calc = calc.replaceFirst(TIME, inputList[index])
                }
                INPUT -> {
                    calc = calc.replaceFirst(INPUT, inputList[index])
                }
            }
        }

        return calc
    }
}
