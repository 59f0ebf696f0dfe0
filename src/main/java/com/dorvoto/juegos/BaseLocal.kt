/*
 * Keeps the app's SQLite file juegos.db at schema version 1, with a key-value settings table and a
 * history table holding one row per game played. SQLiteOpenHelper runs onCreate only when the file
 * doesn't exist yet, and onUpgrade is left empty.
 */
package com.dorvoto.juegos

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * La base de datos del telefono: los ajustes y las partidas que se juegan.
 */
class BaseLocal(contexto: Context) :
    SQLiteOpenHelper(contexto, "juegos.db", null, 1) {

    /**
     * Runs once, on the first open with no database file, so later edits here don't reach phones
     * that already have the tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Because clave is the primary key, each setting holds one value, and a plain insert of an
        // existing key fails.
        db.execSQL(
            """
            CREATE TABLE ajustes (
                clave TEXT PRIMARY KEY,
                valor TEXT NOT NULL
            )
            """.trimIndent()
        )
        // Una fila por partida jugada.
        db.execSQL(
            """
            CREATE TABLE partidas (
                id            INTEGER PRIMARY KEY AUTOINCREMENT,
                juego         TEXT    NOT NULL,
                cuando        INTEGER NOT NULL,   -- milisegundos
                duracion      INTEGER NOT NULL,   -- segundos
                rival         TEXT    NOT NULL,   -- «Almirante», o el nombre del otro
                por_bluetooth INTEGER NOT NULL,   -- 0 = maquina, 1 = otro telefono
                resultado     TEXT    NOT NULL,   -- gane | perdi | abandono
                mis_disparos  INTEGER NOT NULL,
                sus_disparos  INTEGER NOT NULL,
                mis_aciertos  INTEGER NOT NULL,
                sus_aciertos  INTEGER NOT NULL,
                casillas      INTEGER NOT NULL,   -- las de la flota, para el porcentaje
                reglas        TEXT    NOT NULL,   -- las opciones, en JSON
                mi_flota      TEXT,               -- para poder volver a ver el tablero
                su_flota      TEXT,
                parte         TEXT                -- el parte de batalla, en JSON
            )
            """.trimIndent()
        )
        // Lets queries filtered by juego read the newest games first without a separate sort.
        db.execSQL("CREATE INDEX partidas_por_juego ON partidas (juego, cuando DESC)")
    }

    /**
     * Runs only if the constructor's version exceeds the stored one, so at version 1 it never
     * runs.
     */
    override fun onUpgrade(db: SQLiteDatabase, viejo: Int, nuevo: Int) = Unit
}
