// Stand-in for LitePal (org.litepal): a small ORM on android.database.sqlite. Each LitePalSupport class
// gets a table named after it, with an auto id column and one column per declared field.
package org.litepal

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.litepal.crud.LitePalSupport
import java.lang.reflect.Field
import java.lang.reflect.Modifier

object LitePal {
    private var context: Context? = null
    private var db: SQLiteDatabase? = null
    private val tables = HashSet<String>()

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        val app = context.applicationContext ?: context
        if (app !== this.context) {
            db?.close()
            db = null
        }
        this.context = app
    }

    /** Opens (creating it if needed) the database file litepal.db. */
    @JvmStatic
    @Synchronized
    fun getDatabase(): SQLiteDatabase {
        db?.let { if (it.isOpen) return it }
        val c = context ?: throw IllegalStateException("LitePal.initialize(context) was not called")
        tables.clear()
        // Always opens a database named litepal.db, whereas LitePal takes the database name and
        // version from litepal.xml and upgrades existing tables when that version rises; this stub
        // only creates missing tables and never alters them.
        return c.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null).also { db = it }
    }

    @JvmStatic
    fun where(conditions: String, vararg args: String) = FluentQuery(conditions, arrayOf(*args), null)

    @JvmStatic
    fun order(column: String) = FluentQuery(null, emptyArray(), column)

    @JvmStatic
    fun deleteAll(modelClass: Class<*>, conditions: String, vararg args: String): Int =
        getDatabase().delete(table(modelClass), conditions, arrayOf(*args))

    /** The persisted fields of [c]: its own and its superclasses' up to LitePalSupport, of a column type. */
    internal fun fields(c: Class<*>): List<Field> {
        val list = ArrayList<Field>()
        var k: Class<*>? = c
        while (k != null && k != LitePalSupport::class.java && k != Any::class.java) {
            for (f in k.declaredFields) {
                val m = f.modifiers
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic) continue
                if (f.name.equals("id", true) || columnType(f) == null) continue
                f.isAccessible = true
                list.add(f)
            }
            k = k.superclass
        }
        return list
    }

    /**
     * Only these field types get a column here, so fields of other types, such as java.util.Date
     * or char, are never stored or read by this stub, unlike LitePal, which persists them.
     */
    private fun columnType(f: Field): String? = when (f.type.kotlin.javaObjectType) {
        String::class.java -> "TEXT"
        Int::class.javaObjectType, Long::class.javaObjectType, Short::class.javaObjectType,
        Byte::class.javaObjectType, Boolean::class.javaObjectType -> "INTEGER"
        Float::class.javaObjectType, Double::class.javaObjectType -> "REAL"
        ByteArray::class.java -> "BLOB"
        else -> null
    }

    /** The table of [c], created on first use. */
    @Synchronized
    internal fun table(c: Class<*>): String {
        val name = c.simpleName
        val database = getDatabase()
        if (tables.add(name)) {
            val cols = fields(c).joinToString("") { ", ${it.name} ${columnType(it)}" }
            database.execSQL("CREATE TABLE IF NOT EXISTS $name (id INTEGER PRIMARY KEY AUTOINCREMENT$cols)")
        }
        return name
    }

    internal fun values(model: Any): ContentValues {
        val cv = ContentValues()
        for (f in fields(model.javaClass)) {
            when (val v = f.get(model)) {
                null -> cv.putNull(f.name)
                is String -> cv.put(f.name, v)
                is Int -> cv.put(f.name, v)
                is Long -> cv.put(f.name, v)
                is Short -> cv.put(f.name, v)
                is Byte -> cv.put(f.name, v)
                is Boolean -> cv.put(f.name, v)
                is Float -> cv.put(f.name, v)
                is Double -> cv.put(f.name, v)
                is ByteArray -> cv.put(f.name, v)
            }
        }
        return cv
    }

    /** Builds a [c] from the current row of [cursor]. */
    internal fun <T> read(c: Class<T>, cursor: Cursor): T {
        val model = c.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (f in fields(c)) {
            val i = cursor.getColumnIndex(f.name)
            if (i < 0 || cursor.isNull(i)) continue
            f.set(model, when (f.type.kotlin.javaObjectType) {
                String::class.java -> cursor.getString(i)
                Int::class.javaObjectType -> cursor.getInt(i)
                Long::class.javaObjectType -> cursor.getLong(i)
                Short::class.javaObjectType -> cursor.getShort(i)
                Byte::class.javaObjectType -> cursor.getInt(i).toByte()
                Boolean::class.javaObjectType -> cursor.getInt(i) != 0
                Float::class.javaObjectType -> cursor.getFloat(i)
                Double::class.javaObjectType -> cursor.getDouble(i)
                else -> cursor.getBlob(i)
            })
        }
        (model as? LitePalSupport)?.baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
        return model
    }
}
