/*
 * Defines the Room database for favorites, history, progress and network grants, and hands out one
 * shared instance. Opening an older file runs the migrations in order: 1→2 creates a grants table
 * keyed by adapterId, target and port, and 2→3 rebuilds it keyed by adapterId, host, port and ip.
 */
package app.giraffe8913.mediasource.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [FavoriteEntity::class, HistoryEntity::class, ProgressEntity::class, NetworkGrantEntity::class],
    version = 3, exportSchema = false,
)
abstract class MediaDatabase : RoomDatabase() {
    abstract fun favorites(): FavoriteDao
    abstract fun history(): HistoryDao
    abstract fun progress(): ProgressDao
    abstract fun networkGrants(): NetworkGrantDao

    companion object {
        /** v1 → v2：建立按 target+port 记录的授权表。 */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `network_grants` (" +
                        "`adapterId` TEXT NOT NULL, `target` TEXT NOT NULL, " +
                        "`port` INTEGER NOT NULL, `grantedAtMillis` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`adapterId`, `target`, `port`))",
                )
            }
        }

        /**
         * v2（按 target+port 一条授权）→ v3（host+ip+port 粒度）：含 '.' 或 ':' 的 target
         * 迁成 ip（host 为空串），其余迁成 host（ip 为空串），confirmed 一律为 false。
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Renaming first frees the table name for the new schema, while the old rows stay
                // readable for the copy.
                db.execSQL("ALTER TABLE `network_grants` RENAME TO `network_grants_v2`")
                db.execSQL(CREATE_NETWORK_GRANTS)
                db.execSQL(
                    "INSERT OR IGNORE INTO `network_grants` " +
                        "(`adapterId`, `host`, `ip`, `port`, `confirmed`, `grantedAtMillis`) " +
                        "SELECT `adapterId`, " +
                        "CASE WHEN instr(`target`, '.') > 0 OR instr(`target`, ':') > 0 THEN '' ELSE `target` END, " +
                        "CASE WHEN instr(`target`, '.') > 0 OR instr(`target`, ':') > 0 THEN `target` ELSE '' END, " +
                        "`port`, 0, `grantedAtMillis` FROM `network_grants_v2`",
                )
                // Dropped only after every row has been copied.
                db.execSQL("DROP TABLE `network_grants_v2`")
            }
        }

        /**
         * Must match NetworkGrantEntity's columns and primary key order, since Room checks the
         * migrated table against the entity.
         */
        const val CREATE_NETWORK_GRANTS =
            "CREATE TABLE IF NOT EXISTS `network_grants` (" +
                "`adapterId` TEXT NOT NULL, `host` TEXT NOT NULL, `ip` TEXT NOT NULL, " +
                "`port` INTEGER NOT NULL, `confirmed` INTEGER NOT NULL, " +
                "`grantedAtMillis` INTEGER NOT NULL, " +
                "PRIMARY KEY(`adapterId`, `host`, `port`, `ip`))"

        @Volatile private var instance: MediaDatabase? = null
        /**
         * The volatile read skips the lock once the database is built, and the second check inside
         * the lock stops two threads from building two databases. Using applicationContext keeps
         * the singleton from holding an Activity.
         */
        fun get(context: Context): MediaDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, MediaDatabase::class.java, "mediasource.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .build()
                .also { instance = it }
        }
    }
}
