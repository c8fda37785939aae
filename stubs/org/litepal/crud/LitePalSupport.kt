// Stand-in for LitePal's LitePalSupport (org.litepal.crud): base class of models stored with save().
package org.litepal.crud

import org.litepal.LitePal

abstract class LitePalSupport {
    /** Row id once saved or loaded, 0 before (transient so Gson leaves it out). */
    @Transient
    internal var baseObjId: Long = 0

    /** Inserts this model (or updates its row once saved); true on success. */
    fun save(): Boolean = try {
        val db = LitePal.getDatabase()
        val table = LitePal.table(javaClass)
        val values = LitePal.values(this)
        if (baseObjId > 0 && db.update(table, values, "id = ?", arrayOf(baseObjId.toString())) > 0) {
            true
        } else {
            baseObjId = db.insert(table, null, values)
            baseObjId > 0
        }
    } catch (e: Exception) {
        false
    }
}
