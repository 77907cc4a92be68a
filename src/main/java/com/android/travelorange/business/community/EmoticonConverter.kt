/*
 * Turns an emoticon tag string into a mipmap drawable resource id. Callers compare the result with
 * EMOT_EMPTY to decide whether an image should be shown at all.
 */
package com.android.travelorange.business.community

import com.garbelor.guide.question.R

class EmoticonConverter {
    companion object {
        fun obtainResIdByName(name: String?): Int {
            // A null name, or any tag not listed here, falls through to else and returns
            // EMOT_EMPTY. Matching is exact, so a tag with different case or extra spaces also
            // gets EMOT_EMPTY.
            return when(name) {
                "<emot:baiy>"-> R.mipmap.emoticon_baiy
                "<emot:cy>"-> R.mipmap.emoticon_cy
                "<emot:fd>"-> R.mipmap.emoticon_fd
                "<emot:fn>"-> R.mipmap.emoticon_fn
                "<emot:ka>"-> R.mipmap.emoticon_ka
                "<emot:kl>"-> R.mipmap.emoticon_kl
                "<emot:kuk>"-> R.mipmap.emoticon_kuk
                "<emot:kun>"-> R.mipmap.emoticon_kun
                "<emot:lh>"-> R.mipmap.emoticon_lh
                "<emot:ll>"-> R.mipmap.emoticon_ll
                "<emot:qq>"-> R.mipmap.emoticon_qq
                "<emot:se>"-> R.mipmap.emoticon_se
                "<emot:tuu>"-> R.mipmap.emoticon_tuu
                "<emot:wn>"-> R.mipmap.emoticon_wn
                "<emot:xk>"-> R.mipmap.emoticon_xk
                "<emot:xu>"-> R.mipmap.emoticon_xu
                "<emot:yun>"-> R.mipmap.emoticon_yun
                "<emot:zhem>"-> R.mipmap.emoticon_zhem
                EMOT_CLOSE-> R.mipmap.emoticon_close
                else-> EMOT_EMPTY
            }
        }
        /**
         * A color resource id, not a mipmap. It serves only as the "no emoticon" result that
         * callers test for with ==.
         */
        val EMOT_EMPTY = android.R.color.transparent
        val EMOT_CLOSE = "<emot:close>"
    }
}
