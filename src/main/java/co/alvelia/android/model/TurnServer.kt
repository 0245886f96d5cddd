package co.alvelia.android.model

/**
 * TURN server settings from configs/turnServer.
 */
class TurnServer {

    var url: String = ""
    var username: String = ""
    var password: String = ""
}
