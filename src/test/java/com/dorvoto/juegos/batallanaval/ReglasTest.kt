/*
 * Checks Batalla Naval rules without a screen. It covers placement with and without sinTocarse,
 * random placement of every Flota with both values of conCriterio, and the lengths the radar still
 * lists, which depend on whether sunk ships are named.
 */
package com.dorvoto.juegos.batallanaval

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class ReglasTest {
    private val destructor = Pieza(3, "Destructor", 3)
    private val lancha = Pieza(4, "Lancha", 2)

    @Test fun sePuedePonerSoloSinChocarNiTocarseSiLoPidenLasOpciones() {
        val puestos = listOf(Barco(destructor, 0, 0, true))             // A1-C1
        val libre = Opciones()
        val apartados = Opciones(sinTocarse = true)
        assertTrue(sePuedePoner(Barco(lancha, 0, 1, true), puestos, libre))      // pegada debajo
        assertFalse(sePuedePoner(Barco(lancha, 0, 1, true), puestos, apartados))
        assertFalse(sePuedePoner(Barco(lancha, 3, 1, true), puestos, apartados)) // en diagonal
        // The destructor ends at column C, so a start at index 3 would touch it diagonally, while
        // index 4 leaves a gap column.
        assertTrue(sePuedePoner(Barco(lancha, 4, 1, true), puestos, apartados))
        assertFalse(sePuedePoner(Barco(lancha, 1, 0, false), puestos, libre))    // encima
        assertFalse(sePuedePoner(Barco(lancha, 9, 5, true), emptyList(), libre)) // se sale
        // El mismo barco movido no choca consigo.
        assertTrue(sePuedePoner(Barco(destructor, 1, 0, true), puestos, apartados))
    }

    @Test fun colocarAlAzarPoneTodaLaFlotaSegunLasReglas() {
        for (flota in Flota.entries) for (conCriterio in listOf(true, false)) {
            val op = Opciones(flota, sinTocarse = true)
            val barcos = colocarAlAzar(op, Random(7), conCriterio)!!
            assertEquals(flota.piezas(), barcos.map { it.pieza })
            // Each ship is checked against the whole list, itself included, which the moved-ship
            // case above shows is accepted.
            barcos.forEach { assertTrue(sePuedePoner(it, barcos, op)) }
        }
    }

    @Test fun largosQueQuedanSinNombresQuitaUnoPorHundido() {
        val portaaviones = Pieza(0, "Portaaviones", 5)
        // With names told, the sunk five-long piece drops out, leaving 4, 3, 3, 2. Without names,
        // no sunk ship is recorded and the five stays listed, giving 5, 4, 3, 3.
        for ((decir, quedan) in listOf(true to listOf(4, 3, 3, 2), false to listOf(5, 4, 3, 3))) {
            val op = Opciones(decirCualSeHundio = decir)
            val mar = Mar(op, listOf(Barco(portaaviones, 0, 0, true), Barco(lancha, 0, 2, true)))
            val radar = Radar(op)
            (0..4).forEach { radar.apuntar(mar.recibir(it)) }
            if (!decir) assertNull(radar.hundidos.firstOrNull())
            assertEquals(quedan, radar.largosQueQuedan())
        }
    }
}
