/*
 * Exercises two pieces of the ads library directly: an ll1 index iterator over a pl1 map, and the
 * l11 and oo0 factories that assemble objects from provider lambdas. The iterator test walks,
 * removes and mutates in a fixed order so each guard fires at a known step. The factory test
 * compares every built field with the value its provider returned.
 */
package com.google.android.gms.internal.ads

import android.content.ContextWrapper
import com.google.android.gms.ads.internal.util.zzj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.ConcurrentModificationException
import java.util.concurrent.Executor

class AdsInternalsTest {
    /**
     * Subclasses ll1 over m and supplies its per-index lookup here, so only ll1's own cursor and
     * guard logic is under test.
     */
    private fun keys(m: pl1) = object : ll1(m) { override fun a(index: Int) = v.b()[index] }

    @Test
    fun ll1VisitsEachEntryOnceAndGuardsRemoval() {
        val m = pl1().apply { put("a", 1); put("b", 2); put("c", 3) }
        val it = keys(m)
        val seen = mutableListOf<Any?>()
        // Removing "b" while on it must not skip "c", so the seen list still holds all three keys.
        while (it.hasNext()) { val k = it.next(); seen.add(k); if (k == "b") it.remove() }
        assertEquals(listOf("a", "b", "c"), seen)
        assertEquals(listOf("a", "c", 3), m.b().take(m.x) + m.get("c"))
        assertThrows(NoSuchElementException::class.java) { it.next() }
        val it2 = keys(m)
        // A remove before any next call has no current element, so it must throw.
        assertThrows(IllegalStateException::class.java) { it2.remove() }
        it2.next()
        it2.remove()
        assertThrows(IllegalStateException::class.java) { it2.remove() }
        // Removing "a" must not make the following next call skip "c".
        assertEquals("c", it2.next())
        it2.remove()
        assertTrue(!it2.hasNext() && m.isEmpty())
        val it3 = keys(m.apply { put("d", 4) })
        // "d" was added before it3 existed and is fine; adding "e" afterwards makes both next and
        // remove throw.
        m.put("e", 5)
        assertThrows(ConcurrentModificationException::class.java) { it3.next() }
        assertThrows(ConcurrentModificationException::class.java) { it3.remove() }
    }

    @Test
    fun l11AndOo0BuildTheirProductsFromTheirProviders() {
        val v = listOf(hj0(), hm0(), rj0(), ak0(), ck0(), oj0(), bl0(), qm0(), kk0(), mm0(), zk0())
        val p = v.map { x -> v72 { x } }
        val f = l11(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10])
        val k = f.zzb() as k11
        assertEquals(v, listOf(k.a, k.b, k.c, k.d, k.e, k.f, k.g, k.h, k.i, k.j, k.k))
        // Each zzb call builds a new k11.
        assertNotSame(k, f.zzb())

        val z = zzj(); val h = ha1(); val fo = fo0(); val co = co0(); val uo = uo0(); val zo = zo0(); val ao = ao0()
        val ex = Executor {}
        // The no0 gets nine fields from eight arguments: s60.a sits between the executor and ao
        // without coming from any provider.
        val n = oo0(vb0(z), ej0(h), v72 { fo }, bc0(co), w72 { uo }, w72 { zo }, v72 { ex }, v72 { ao }).zzb() as no0
        assertEquals(listOf(z, h, fo, co, uo, zo, ex, s60.a, ao), listOf(n.a, n.b, n.c, n.d, n.e, n.f, n.g, n.h, n.i))

        val c = ContextWrapper(null); val q = q91(); val l = l91(); val e = ea1(); val j = jc0(); val ff = ff(); val ts = ts0()
        // Given this argument set, the same oo0 type builds a t91 instead, with its fields in
        // argument order.
        val t = oo0(x72("unit"), v72 { q }, x72(c), v72 { l }, v72 { e }, kc0(j), v72 { ff }, v72 { ts }).zzb() as t91
        assertEquals(listOf("unit", q, c, l, e, j, ff, ts), listOf(t.a, t.b, t.c, t.d, t.e, t.f, t.g, t.h))
    }
}
