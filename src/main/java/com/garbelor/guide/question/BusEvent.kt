/*
 * Carries an EventBus action code and up to three untyped payloads; each secondary constructor
 * chains to the previous one and fills one more slot.
 */
package com.garbelor.guide.question

/**
 * EventBus传递对象
 */
class BusEvent(
        /**
         * 操作
         * {@link Bus}
         */
        var act: Int
) {
    var obj: Any? = null
    var obj2: Any? = null
    var obj3: Any? = null

    constructor(act: Int, obj: Any) : this(act) {
        this.obj = obj
    }

    constructor(act: Int, obj: Any, obj2: Any) : this(act, obj) {
        this.obj2 = obj2
    }

    constructor(act: Int, obj: Any, obj2: Any, obj3: Any) : this(act, obj, obj2) {
        this.obj3 = obj3
    }
}
