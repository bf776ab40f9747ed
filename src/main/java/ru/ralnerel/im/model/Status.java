package ru.ralnerel.im.model;

/**
 * A presence status. Declared from the most available to the least available: InstantMessenger
 * takes the highest ordinal as the global status, preferences store the ordinal, and contacts sort
 * by this order.
 */
public enum Status {
	FREE_FOR_CHAT, ONLINE, OCCUPIED, DO_NOT_DISTURB, AWAY, NOT_AVAILABLE, INVISIBLE, OFFLINE
}
