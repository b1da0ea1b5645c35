package fr.daldetro.exception;

/**
 * Thrown when no network is available.
 */
public class NetworkUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException() {
		super("Network unavailable");
	}
}
