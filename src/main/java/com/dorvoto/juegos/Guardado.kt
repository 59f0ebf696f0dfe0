package com.dorvoto.juegos

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Nombre del archivo de la base local. */
private const val ARCHIVO = "juegos.db"

/** Versión del esquema de la base local. */
private const val VERSION = 1

/**
 * Aplana el parte de una partida a JSON para guardarlo: cada línea con su texto (`t`) y
 * si fue propia (`mia`).
 */
@Throws(JSONException::class)
fun parteAJson(lineas: List<Pair<Boolean, String>>): String {
    // Example: [(true, "Agua")] becomes [{"mia":true,"t":"Agua"}].
    val arreglo = JSONArray()
    for ((mia, linea) in lineas) {
        arreglo.put(JSONObject().put("mia", mia).put("t", linea))
    }
    return arreglo.toString()
}

/** El guardado local: nombre del usuario y sus partidas. */
class Guardado(contexto: Context) {

    /**
     * The application context is used so the database does not hold on to the Activity that
     * created this object.
     */
    private val base = BaseLocal(contexto.applicationContext)

    // --- El nombre del jugador. Opcional. ---

    /** El nombre guardado, o `null` si todavía no se anotó. */
    fun nombre(): String? =
        leerAjuste("nombre")?.trim()?.takeIf { it.isNotBlank() }

    /**
     * The name is stored trimmed, so nombre() returns exactly what was saved, or null when it is
     * blank.
     */
    fun guardarNombre(nuevo: String) {
        guardarAjuste("nombre", nuevo.trim())
    }

    private fun leerAjuste(clave: String): String? =
        base.readableDatabase.query(
            "ajustes", arrayOf("valor"), "clave = ?", arrayOf(clave), null, null, null,
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    private fun guardarAjuste(clave: String, valor: String) {
        // CONFLICT_REPLACE replaces the existing row when the new row breaks a constraint. A
        // second save of the same key therefore overwrites the first, as long as clave is unique
        // in the table.
        base.writableDatabase.insertWithOnConflict(
            "ajustes", null,
            ContentValues().apply {
                put("clave", clave)
                put("valor", valor)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    // --- Las partidas: la bitácora de los juegos. ---

    /** Anota una partida. */
    fun guardarPartida(p: PartidaGuardada): Long {
        val vals = ContentValues().apply {
            put("juego", p.juego)
            put("cuando", p.cuando)
            put("duracion", p.duracion)
            put("rival", p.rival)
            // Booleans are stored as 1/0. partidas() reads them back with == 1.
            put("por_bluetooth", if (p.porBluetooth) 1 else 0)
            put("resultado", p.resultado)
            put("mis_disparos", p.misDisparos)
            put("sus_disparos", p.susDisparos)
            put("mis_aciertos", p.misAciertos)
            put("sus_aciertos", p.susAciertos)
            put("casillas", p.casillas)
            put("reglas", p.reglas)
            put("mi_flota", p.miFlota)
            put("su_flota", p.suFlota)
            put("parte", p.parte)
        }
        // Returns the new row id, or -1 if the insert failed.
        return base.writableDatabase.insert("partidas", null, vals)
    }

    /**
     * Las partidas anotadas, la más reciente primero. [juego] filtra por un juego en
     * particular y `null` los trae todos; [tope] acota el resultado para no releer de más.
     */
    fun partidas(juego: String? = null, tope: Int = 200): List<PartidaGuardada> {
        // A null selection and null args mean no WHERE clause, so every game is returned.
        val donde = if (juego != null) "juego = ?" else null
        val args = if (juego != null) arrayOf(juego) else null
        // The limit is passed as text, so the default tope gives "200". Ordering by cuando DESC
        // means the oldest rows are dropped first.
        return base.readableDatabase.query(
            "partidas", null, donde, args, null, null, "cuando DESC", "$tope",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        PartidaGuardada(
                            id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            juego = cursor.getString(cursor.getColumnIndexOrThrow("juego")),
                            cuando = cursor.getLong(cursor.getColumnIndexOrThrow("cuando")),
                            duracion = cursor.getInt(cursor.getColumnIndexOrThrow("duracion")),
                            rival = cursor.getString(cursor.getColumnIndexOrThrow("rival")),
                            porBluetooth = cursor.getInt(cursor.getColumnIndexOrThrow("por_bluetooth")) == 1,
                            resultado = cursor.getString(cursor.getColumnIndexOrThrow("resultado")),
                            misDisparos = cursor.getInt(cursor.getColumnIndexOrThrow("mis_disparos")),
                            susDisparos = cursor.getInt(cursor.getColumnIndexOrThrow("sus_disparos")),
                            misAciertos = cursor.getInt(cursor.getColumnIndexOrThrow("mis_aciertos")),
                            susAciertos = cursor.getInt(cursor.getColumnIndexOrThrow("sus_aciertos")),
                            casillas = cursor.getInt(cursor.getColumnIndexOrThrow("casillas")),
                            reglas = cursor.getString(cursor.getColumnIndexOrThrow("reglas")),
                            miFlota = cursor.getString(cursor.getColumnIndexOrThrow("mi_flota")),
                            suFlota = cursor.getString(cursor.getColumnIndexOrThrow("su_flota")),
                            parte = cursor.getString(cursor.getColumnIndexOrThrow("parte")),
                        ),
                    )
                }
            }
        }
    }

    /** El resumen de un juego: partidas, victorias, derrotas y la mejor victoria. */
    fun resumen(juego: String): Resumen {
        return base.readableDatabase.rawQuery(
            "SELECT COUNT(*),\n" +
                "       SUM(CASE WHEN resultado = 'gane'  THEN 1 ELSE 0 END),\n" +
                "       SUM(CASE WHEN resultado = 'perdi' THEN 1 ELSE 0 END),\n" +
                "       MIN(CASE WHEN resultado = 'gane'  THEN mis_disparos END)\n" +
                "FROM partidas WHERE juego = ?",
            arrayOf(juego),
        ).use {
            // An aggregate query without GROUP BY always yields one row. With no matching games,
            // SUM is NULL, which getInt reads as 0. MIN is also NULL when there are no wins, so
            // mejor stays null. The best win is the one with the fewest shots.
            if (!it.moveToFirst()) return Resumen()
            Resumen(
                jugadas = it.getInt(0),
                ganadas = it.getInt(1),
                perdidas = it.getInt(2),
                mejor = if (it.isNull(3)) null else it.getInt(3),
            )
        }
    }

    /** Borra todas las partidas de un juego. */
    fun borrarPartidas(juego: String): Int =
        base.writableDatabase.delete("partidas", "juego = ?", arrayOf(juego))
}
