/*
 * Pairs a contact name with a phone number; toString joins them with a spaced dash, as in "name -
 * phone".
 */
package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

class ContactEntity(var contact_name: String,var contact_phone: String) : BaseEntity(){
    override fun toString(): String {
        return contact_name + " - "+contact_phone;
    }
}
