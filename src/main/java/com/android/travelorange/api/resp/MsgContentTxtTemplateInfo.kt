/*
 * Text template entity whose content holds {time} and {input} markers: menu lists them in order of
 * appearance, and calcResult fills them from inputs aligned with that list.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class MsgContentTxtTemplateInfo : ApiEntity() {

    companion object {
        val TIME = "{time}"
        val INPUT = "{input}"
    }

    /**
     * 标识
     */
    var id : Long = 0

    /**
     * 模板内容
     */
    var content : String? = null

    /**
     * 创建时间
     */
    var createTime : Int? = null

    /**
     * 获取[模板]列表
     */
    lateinit var mouldList : List<MsgContentTxtTemplateInfo>
    lateinit var data : MsgContentTxtTemplateInfo
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.mouldList
    }

    /**
     * Null content gives an empty list; text outside markers is skipped one character at a time,
     * so "at {time} bring {input}" yields [TIME, INPUT].
     */
    fun menu() : MutableList<String>{
        val menuList = mutableListOf<String>()
        content?.let {
            var calc = it
            while (calc.isNotEmpty()){
                if(calc.startsWith(TIME)){
                    menuList.add(TIME)
                    calc = calc.substring(TIME.length)
                }else if(calc.startsWith(INPUT)){
                    menuList.add(INPUT)
                    calc = calc.substring(INPUT.length)
                }else{
                    calc = calc.substring(1)
                }
            }
        }
        return menuList
    }

    /**
     * Needs non-null content and an inputList at least as long as menuList; each replaceFirst
     * fills the next unfilled marker of its kind, so ["9:00","tea"] gives "at 9:00 bring tea".
     */
    fun calcResult(inputList : List<String>, menuList : MutableList<String>) : String{
        var calc = content!!
        menuList.forEachIndexed { index, menu ->
            if(menu == TIME){
                calc = calc.replaceFirst(TIME, inputList[index])
            }else if(menu == INPUT){
                calc = calc.replaceFirst(INPUT, inputList[index])
            }
        }
        return calc
    }
}
