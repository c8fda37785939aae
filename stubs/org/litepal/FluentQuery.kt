// Stand-in for LitePal's FluentQuery (org.litepal): a query built by LitePal.where / LitePal.order.
package org.litepal

class FluentQuery internal constructor(
    private val where: String?,
    private val args: Array<String>,
    private val order: String?,
) {
    /** The rows of [modelClass]'s table matching the conditions, in the given order. */
    fun <T> find(modelClass: Class<T>): List<T> {
        val table = LitePal.table(modelClass)
        val list = ArrayList<T>()
        LitePal.getDatabase().query(table, null, where, args.takeIf { it.isNotEmpty() }, null, null, order).use {
            while (it.moveToNext()) list.add(LitePal.read(modelClass, it))
        }
        return list
    }
}
