/*
 * Central constants for reaching the server. The host values are read from the settings parser
 * when the class loads. The rest are fixed port numbers, request timing values, packet delimiters,
 * and the short tokens used in room list, player list and response packets.
 */
package open.batoru.networking;

import open.batoru.Settings;

/**
 * /////////////////////////////////////////
 * N E T W O R K   C O N S T A N T S
 * /////////////////////////////////////////
 */
public final class NetConst {
	/* SERVER IP / DOMAIN */

	public static final String SV_HOST_ADDRESS = Settings.INSTANCE.getParser().getValue("SV_HOST_ADDRESS");
	public static final String SV_HOST_DOMAIN = "game-server.example";
	public static final String SV_HOST_URL = Settings.INSTANCE.getParser().getValue("SV_HOST_URL");
	
	/* SERVER PORTS USAGE */

	public static final int SV_PORT_GATEWAY_SEND = 42001;
	public static final int SV_PORT_ROOMS_SEND = 42005;
	/**
	 * GameReceiver adds its port offset to this value, and its chat uses the resulting port plus
	 * one.
	 */
	public static final int SV_PORT_GAME_SEND = 42007;

	/* SERVER REQUESTS SETTINGS */

	public static final int REQUEST_FLOOD_TIME = 500;

	public static final int REQUEST_HEARTBEAT_PERIOD = 1000;
	public static final int REQUEST_ROOM_PERIOD = 2000;
	public static final int REQUEST_ROOM_PERIOD_FAST = 250;

	public static final int REQUEST_TIMEOUT_DELAY_TIME = 1000;
	public static final int REQUEST_TIMEOUT_TIME = 1000;
	public static final int REQUEST_TIMEOUT_MAX_RELIABLE_TRIES = 10;

	public static final int PACKET_MAX_BUFFER_SIZE = 256;
	public static final int MAX_CHAT_MESSAGE_LENGTH = 400;

	/* PACKETS DATA TOKENS */

	public static final char PACKET_TOKEN_HEAD_END = '$';
	public static final char PACKET_TOKEN_CHECKSUM_END = '#';
	public static final String PACKET_TOKEN_DATA_SEPARATOR = "|";
	public static final String PACKET_TOKEN_CARD_INDEX_SEPARATOR = "~";
	public static final String PACKET_TOKEN_USERNAME_DATA_SEPARATOR = "@";

	public static final String ROOM_ENTRY_TOKEN_CREATE = "N";
	public static final String ROOM_ENTRY_TOKEN_CREATE_LIVE = "P";
	public static final String ROOM_ENTRY_TOKEN_LIVE_UPDATE_LRIG = "L";
	public static final String ROOM_ENTRY_TOKEN_LIVE_UPDATE_TURNCOUNT = "T";
	public static final String ROOM_ENTRY_TOKEN_LIVE_UPDATE_SPECTATORS = "S";
	public static final String ROOM_ENTRY_TOKEN_REMOVE = "R";
	public static final String ROOM_ENTRY_TOKEN_CLEAR_ALL = "X";

	public static final String PLAYER_ENTRY_TOKEN_JOIN = "J";
	/**
	 * Tokens are only unique within their own group: "L" also updates a room's LRIG, and "X"
	 * clears both rooms and players, so the packet kind decides the meaning.
	 */
	public static final String PLAYER_ENTRY_TOKEN_LEAVE = "L";
	public static final String PLAYER_ENTRY_TOKEN_CLEAR_ALL = "X";

	/**
	 * Response codes all start with "!" followed by a digit from 1 to 7.
	 */
	public static final String RESPONSE_CODE_SUCCESS = "!1";	// Success response
	public static final String RESPONSE_CODE_SUCCESS_CHUNK = "!2"; // Chunk success response
	public static final String RESPONSE_CODE_CORRUPTED_DATA = "!3";	// Corrupted data
	public static final String RESPONSE_CODE_INVALID_TIMING = "!4"; // Invalid timing for request
	public static final String RESPONSE_CODE_INVALID_LOGIN = "!5";
	public static final String RESPONSE_CODE_OUTDATED_VERSION = "!6";
	public static final String RESPONSE_CODE_UNEXPECTED_TOKEN = "!7";

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private NetConst() {}
}
