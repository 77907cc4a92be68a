/*
 * Carries an action code and up to four payloads through EventBus; each constructor chains to the
 * shorter one, so payload slots not passed stay null.
 */
package com.android.travelorange

class BusEvent(var act: Int) {
    constructor(act: Int, obj: Any) : this(act) {
        this.obj = obj
    }

    constructor(act: Int, obj: Any, obj2: Any) : this(act, obj) {
        this.obj2 = obj2
    }

    constructor(act: Int, obj: Any, obj2: Any, obj3: Any) : this(act, obj, obj2) {
        this.obj3 = obj3
    }

    constructor(act: Int, obj: Any, obj2: Any, obj3: Any, obj4: Any) : this(act, obj, obj2, obj3) {
        this.obj4 = obj4
    }

    var obj: Any? = null
    var obj2: Any? = null
    var obj3: Any? = null
    var obj4: Any? = null
}
