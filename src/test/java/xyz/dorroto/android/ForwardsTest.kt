/*
 * Tests forward bookkeeping: ForwardStore keeping one target per port in a JSON file, the up
 * config built from forwards that are on, ServiceList folding event lines into rows, and
 * SessionWake holding its lock from the first open session to the last.
 */
package xyz.dorroto.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ForwardsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun storeKeepsOneTargetAPort() {
        val store = ForwardStore(File(tmp.root, "forwards.json"))
        assertTrue(store.add(Forward("a/ssh", 2222, label = "box")))
        // A second forward on port 2222 is refused, and turnOn reports the clash in words; turning
        // b/web on at 8000 instead adds it as a new row that is on.
        assertFalse(store.add(Forward("b/web", 2222)))
        assertEquals("port 2222 is taken by another forward", store.turnOn("b/web", 2222))
        assertNull(store.turnOn("a/ssh", 2222))
        assertNull(store.turnOn("b/web", 8000))
        assertEquals(listOf(Forward("a/ssh", 2222, true), Forward("b/web", 8000, true)), store.load())
        // set and remove take the key, target@port, not the Forward.
        store.set(Forward("b/web", 8000).key, false)
        store.remove(Forward("a/ssh", 2222).key)
        assertEquals(listOf(Forward("b/web", 8000)), store.load())
        store.save(listOf(Forward("c/x", 9000, label = "named")))
        assertEquals("named", store.load().single().label)
        // A file whose only row has no target loads as an empty list rather than failing.
        File(tmp.root, "forwards.json").writeText("""[{"port":1}]""")
        assertEquals(emptyList<Forward>(), store.load())
    }

    @Test
    fun ownRowsDropTheFirstRowOfEachListedTarget() {
        val stored = listOf(Forward("a", 1), Forward("a", 2), Forward("b", 3))
        // Each listed target loses its first stored row and keeps later ones: a@1 goes, a@2 stays;
        // b is not listed and stays; c matches nothing.
        assertEquals(listOf(Forward("a", 2), Forward("b", 3)), ForwardStore.ownRows(stored, listOf("a", "c")))
    }

    @Test
    fun upConfigMapsEachOnForward() {
        // With nothing on, the config is a single comment line.
        assertEquals("# no forward on\n", upConfig(emptyList()) { "" })
        val on = listOf(Forward("desk/ssh", 2222, true), Forward("nf1x", 8000, true))
        assertEquals(
            "connect:\n" +
                "  f-2222: { target: \"desk/ssh\", listen: \"127.0.0.1:2222\" }\n" +
                "  f-8000: { target: \"addr:nf1x\", listen: \"127.0.0.1:8000\" }\n",
            upConfig(on) { "addr:${it.target}" },
        )
        // Port 80 is below 1024, so a valid target does not save it.
        assertEquals("The port must be a number from 1024 to 65535", Forward.invalid("desk/ssh", "80"))
    }

    @Test
    fun serviceListFoldsEvents() {
        val list = ServiceList()
        // apply returns true for an event it takes; an unknown event, a missing instance and text
        // that is not JSON give false.
        assertTrue(list.apply("""{"event":"added","name":"h/web","instance":"1"}"""))
        list.apply("""{"event":"added","name":"h/web","instance":"2","down":true}""")
        list.apply("""{"event":"added","name":"h/dorroto-agent","instance":"1"}""")
        list.apply("""{"event":"added","name":"a/ssh","instance":"1"}""")
        list.apply("""{"event":"down","name":"h/web","instance":"1"}""")
        list.apply("""{"event":"up","name":"h/web","instance":"2"}""")
        list.apply("""{"event":"removed","name":"a/ssh","instance":"1"}""")
        assertFalse(list.apply("""{"event":"renamed","name":"h/web","instance":"1"}"""))
        assertFalse(list.apply("""{"event":"up","name":"h/web"}"""))
        assertFalse(list.apply("not json"))
        // h/web ends with two instances, one up, since instance 1 went down and 2 came up; a/ssh
        // was removed and h/dorroto-agent is left out of the rows.
        assertEquals(listOf(ServiceList.Row("h/web", up = 1, instances = 2)), list.rows())
        assertEquals(2222, ServiceList.suggestPort("h/ssh", emptySet()))
        // Port 2222 comes first for an ssh service; with it taken the suggestion moves to the
        // first free port from 8000, here 8002.
        assertEquals(8002, ServiceList.suggestPort("h/ssh", setOf(2222, 8000, 8001)))
    }

    @Test
    fun sessionWakeHoldsFromFirstOpenToLastClose() {
        val calls = ArrayList<String>()
        val wake = SessionWake({ calls += "acquire" }, { calls += "release" })
        val one = wake.forward()
        val two = wake.forward()
        one.event(ForwardEvent("open"))
        two.event(ForwardEvent("open"))
        one.event(ForwardEvent("close"))
        // A repeated close from one forward releases nothing while the other still has its session
        // open.
        one.event(ForwardEvent("close"))
        assertEquals(listOf("acquire"), calls)
        // ended closes two's open session, so the lock is released; a later open acquires nothing
        // and a second ended releases nothing more.
        two.ended()
        two.event(ForwardEvent("open"))
        two.ended()
        assertEquals(listOf("acquire", "release"), calls)
    }
}
