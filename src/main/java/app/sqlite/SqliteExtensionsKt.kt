package app.sqlite

import android.database.SQLException
import androidx.sqlite.SQLiteConnection

/**
 * Подготавливает [sql], выполняет один шаг и закрывает statement.
 */
fun SQLiteConnection.executeSql(sql: String) { prepare(sql).use { cursor -> cursor.step() } }

/**
 * Бросает SQLException с кодом ошибки и, если оно передано, сообщением.
 */
fun throwSqlError(err: Int, msg: String?): Nothing {
    val parts = mutableListOf<String>()
    // For example, err 5 with msg "busy" gives "Error code: 5, message: busy".
    parts.add("Error code: $err")
    if (msg != null) parts.add("message: $msg")
    throw SQLException(buildString {
        append(parts.joinToString(", "))
    })
}
