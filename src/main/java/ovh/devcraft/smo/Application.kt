/*
 * Runs a Netty websocket server on port 8080 that relays messages between connected sessions. Each
 * session is recorded in connectedClients as a pair of session and Peer, but only after it sends
 * an UpdatePeerMessage. uuidSinkFlow holds the uuid of one peer chosen as the sink. Click and key
 * messages go only to the sink's session, and cursor messages go to every listed session. Updates,
 * promotions, demotions and disconnects change the list or the sink, then send every listed
 * session a PeersChangedMessage with all peers and the sink uuid.
 */
package ovh.devcraft.smo

import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.sendSerialized
import io.ktor.server.websocket.timeout
import io.ktor.server.websocket.webSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

/**
 * Copy-on-write lets one session iterate the list while others add or remove pairs; a session
 * holds one pair per distinct uuid it has sent.
 */
val connectedClients = CopyOnWriteArrayList<Pair<DefaultWebSocketServerSession, Peer>>()
/**
 * Null means no sink, so click and key messages are dropped.
 */
val uuidSinkFlow = MutableStateFlow<String?>(null)

@Suppress("unused")
fun main() {
    embeddedServer(Netty, port = 8080, host = "0.0.0.0", module = Application::module)
        .start(wait = true)
}

@Suppress("unused")
fun Application.module() {
    // We define a common Json object for use by websocket and HTTP
    val json = Json {
        prettyPrint = true
        isLenient = true       // To enable various Json malformations
        ignoreUnknownKeys = true
    }

    install(WebSockets) {
        // Pings every 15 seconds; a session silent for 30 seconds is closed.
        pingPeriod = Duration.ofSeconds(15)
        timeout = Duration.ofSeconds(30)
        contentConverter = KotlinxWebsocketSerializationConverter(json)
    }

    install(ContentNegotiation) {
        json(json)
    }

    routing {
        webSocket("/ws") {
            try {
                val clientIp = call.request.local.remoteHost
                println("connection from $clientIp")

                while (true) {
                    // Throws ClosedReceiveChannelException when the client closes, which ends the
                    // loop.
                    val message = receiveDeserialized<WSMessage>()
                    // Click and key messages are dropped when there is no sink or no session owns
                    // its uuid; cursor messages also go back to their sender, since no sender is
                    // passed.
                    when (message) {
                        is ClickMessage, is KeyPressedMessage -> connectedClients.firstOrNull { it.second.uuid == uuidSinkFlow.value }?.first?.sendSerialized<WSMessage>(message)
                        is CursorMessage -> broadcastMessage(message)
                        is PeersChangedMessage -> {/*
                          ignore noop, only server can broadcast them.
                          The client can remove itself but the server engineers the fact and communicates the list
                          */
                        }
                        is UpdatePeerMessage -> {
                            println("Received $message")
                            updateClient(message.peer)
                        }
                        is DemotePeerMessage -> demotePeer(message.uuid)
                        is PromotePeerMessage -> promotePeer(message.uuid)
                    }
                }
            } catch (e: ClosedReceiveChannelException) {
                // Client disconnected
                println("Client disconnected: ${call.request.local.remoteHost}")
            } catch (e: Throwable) {
                // Any other failure also ends the session, and the finally block still removes it.
                println("Error in WebSocket session: ${e.message}")
            } finally {
                removeClient()
            }
        }
    }
}

/**
 * Only acts when this session owns a peer with the given uuid.
 */
suspend fun DefaultWebSocketServerSession.demotePeer(uuid: String) {
    val peerExists =
        connectedClients.firstOrNull { it.first == this && it.second.uuid == uuid } != null
    if (peerExists) {
        uuidSinkFlow.update { null }
        broadcastPeersChanged()
    }
}

/**
 * A session can only make one of its own peers the sink, replacing any earlier sink.
 */
suspend fun DefaultWebSocketServerSession.promotePeer(uuid: String) {
    val peerExists =
        connectedClients.firstOrNull { it.first == this && it.second.uuid == uuid } != null
    if (peerExists) {
        uuidSinkFlow.update { uuid }
        broadcastPeersChanged()
    }
}

/**
 * Drops every pair of this session, clears the sink if one of them held it, and broadcasts even
 * when nothing was removed.
 */
suspend fun DefaultWebSocketServerSession.removeClient() {
    val pairsToRemove = connectedClients.filter { it.first == this }
    connectedClients.removeAll(pairsToRemove)

    if (pairsToRemove.any { it.second.uuid == uuidSinkFlow.value }) {
        uuidSinkFlow.update { null }
    }
    broadcastPeersChanged()
}

suspend fun DefaultWebSocketServerSession.updateClient(peer: Peer) {
    // Remove client if it already exists
    val pairToUpdate =
        connectedClients.firstOrNull { it.first == this@updateClient && it.second.uuid == peer.uuid }
    // Removing and re-adding moves the updated peer to the end of the list.
    pairToUpdate?.let { connectedClients.remove(it) }

    // Add the updated client
    connectedClients.add(Pair(this@updateClient, peer))
    broadcastPeersChanged()
}

suspend fun broadcastPeersChanged() {
    val peers = connectedClients.map { it.second }
    val uuidSink = uuidSinkFlow.value
    val message = PeersChangedMessage(peers, uuidSink)
    println("Broadcasting $message")
    broadcastMessage(message)
}

suspend fun broadcastMessage(message: WSMessage, sender: DefaultWebSocketServerSession? = null) {
    // runCatching keeps one failed send from stopping delivery to the rest.
    connectedClients.filter { it.first != sender }.forEach { runCatching { it.first.sendSerialized<WSMessage>(message) } }
}
