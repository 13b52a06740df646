/*
 * Row of the `children` table keyed by a string id; only `lastName` and `birthTime` may be null.
 */
package app.dravato.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "children")
data class ChildEntity(
    @PrimaryKey val id: String,
    val firstName: String,
    val lastName: String?,
    val birthDate: String,
    val birthTime: String?,
    val slug: String,
)
