/*
 * Drives the WebSocket server module through a test application, with several client sessions
 * exchanging JSON frames tagged by "type". withPeers connects one session per uuid and has each
 * send UpdatePeer. After each join it checks that every joined session receives the growing peer
 * list, and only then runs the test body. Afterwards it closes every session and polls until
 * connectedClients is empty and uuidSinkFlow is null. Checks that something was not forwarded rely
 * on order: a cursor sent afterwards must be each session's next frame.
 */
package ovh.devcraft.smo

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

typealias Session = DefaultClientWebSocketSession

class ApplicationTest {
    /**
     * Builds the expected message with each peer's name equal to its uuid, in the given order, and
     * an optional sink uuid.
     */
    private fun peers(vararg uuids: String, sink: String? = null) =
        PeersChangedMessage(uuids.map { Peer(it, uuid = it) }, sink)

    /**
     * Fails after five seconds instead of hanging, and fails the cast if the next frame is not
     * text.
     */
    private suspend fun Session.next(): WSMessage =
        withTimeout(5000) { Json.decodeFromString((incoming.receive() as Frame.Text).readText()) }

    /** Each session's next frame is this cursor from [sender]: nothing it sent before reached them. */
    private suspend fun List<Session>.assertCursorNext(sender: Session = first()) {
        // The cursor always claims uuid a1 whoever sends it, so every receiver expects the same
        // message.
        sender.send("""{"type":"Cursor","uuid":"a1","x":1,"y":2}""")
        forEach { assertEquals(CursorMessage("a1", 1, 2), it.next()) }
    }

    private suspend fun List<Session>.assertAllGet(message: WSMessage) = forEach { assertEquals(message, it.next()) }

    /** Joins a session a uuid (named as it), runs [test], closes them all and waits till the server has none and no sink. */
    private fun withPeers(vararg uuids: String, test: suspend (List<Session>) -> Unit) = testApplication {
        application { module() }
        val client = createClient { install(WebSockets) }
        val sessions = mutableListOf<Session>()
        for (uuid in uuids) {
            sessions += client.webSocketSession("/ws")
            sessions.last().send("""{"type":"UpdatePeer","peer":{"name":"$uuid","uuid":"$uuid"}}""")
            // For example, on the second join for ("a1", "b1") both sessions must receive the list
            // a1, b1.
            sessions.assertAllGet(peers(*uuids.take(sessions.size).toTypedArray()))
        }
        try {
            test(sessions)
        } finally {
            sessions.forEach { it.close() }
            // Polls every ten milliseconds for up to five seconds, so the server's cleanup for
            // these sessions is finished when withPeers returns.
            withTimeout(5000) { while (connectedClients.isNotEmpty() || uuidSinkFlow.value != null) delay(10) }
        }
    }

    @Test
    fun updateWithTheSameUuidReplacesThePeer() = withPeers("a1", "b1") { sessions ->
        sessions[0].send("""{"type":"UpdatePeer","peer":{"name":"ann","uuid":"a1"}}""")
        // Renaming a1 drops its old entry and appends the new one, so b1 now comes first.
        sessions.assertAllGet(PeersChangedMessage(listOf(Peer("b1", uuid = "b1"), Peer("ann", uuid = "a1")), null))
    }

    @Test
    fun promoteTakesOnlyTheOwnUuidAndDemoteClearsTheSink() = withPeers("a1", "b1") { sessions ->
        val (ann, bob) = sessions
        // Promoting another session's uuid changes nothing, which the cursor check confirms.
        ann.send("""{"type":"PromotePeer","uuid":"b1"}""")
        sessions.assertCursorNext()
        ann.send("""{"type":"PromotePeer","uuid":"a1"}""")
        sessions.assertAllGet(peers("a1", "b1", sink = "a1"))
        // Bob cannot demote ann's sink; only ann's own demote later broadcasts the cleared list.
        bob.send("""{"type":"DemotePeer","uuid":"a1"}""")
        sessions.assertCursorNext(bob)
        ann.send("""{"type":"DemotePeer","uuid":"a1"}""")
        sessions.assertAllGet(peers("a1", "b1"))
    }

    @Test
    fun cursorReachesEveryPeer() = withPeers("a1", "b1", "c1") { it.assertCursorNext() }

    @Test
    fun clicksAndKeyPressesReachOnlyTheSink() = withPeers("a1", "b1", "c1") { sessions ->
        val (ann, bob) = sessions
        val inputs = listOf("""{"type":"Click","button":"left","x":3,"y":4}""", """{"type":"KeyPressed","button":"a","x":1,"y":2}""")
        // With no sink yet these inputs reach nobody, so the cursor is every session's next frame.
        inputs.forEach { bob.send(it) }
        sessions.assertCursorNext(bob)
        ann.send("""{"type":"PromotePeer","uuid":"a1"}""")
        sessions.assertAllGet(peers("a1", "b1", "c1", sink = "a1"))
        inputs.forEach { bob.send(it) }
        // Only the sink receives both inputs, in order; the cursor check after them shows bob and
        // carol got neither.
        assertEquals(listOf(ClickMessage("left", 3, 4), KeyPressedMessage("a", 1, 2)), listOf(ann.next(), ann.next()))
        sessions.assertCursorNext(bob)
    }

    @Test
    fun leavingPeerIsDroppedAndLeavingSinkClearsIt() = withPeers("a1", "b1", "c1") { sessions ->
        val (ann, bob, carol) = sessions
        carol.send("""{"type":"PromotePeer","uuid":"c1"}""")
        sessions.assertAllGet(peers("a1", "b1", "c1", sink = "c1"))
        // A second update from the same session under a new uuid adds b2 beside b1 rather than
        // replacing it.
        bob.send("""{"type":"UpdatePeer","peer":{"name":"b2","uuid":"b2"}}""")
        sessions.assertAllGet(peers("a1", "b1", "c1", "b2", sink = "c1"))
        bob.close()
        // Closing bob removes both uuids his session registered, b1 and b2, while carol stays
        // sink.
        listOf(ann, carol).assertAllGet(peers("a1", "c1", sink = "c1"))
        carol.close()
        // When the sink's session leaves, the sink becomes null.
        assertEquals(peers("a1"), ann.next())
    }

    @Test
    fun badFrameEndsTheSessionAndClientPeersChangedIsIgnored() = withPeers("a1", "b1") { sessions ->
        val (ann, bob) = sessions
        // A PeersChanged sent by a client produces no broadcast.
        ann.send("""{"type":"PeersChanged","peers":[],"uuidSink":"a1"}""")
        sessions.assertCursorNext()
        // Non-JSON text ends bob's session, so ann sees him dropped and bob's incoming channel
        // closes.
        bob.send("hello")
        assertEquals(peers("a1"), ann.next())
        assertTrue(withTimeout(5000) { bob.incoming.receiveCatching() }.isClosed)
    }
}
