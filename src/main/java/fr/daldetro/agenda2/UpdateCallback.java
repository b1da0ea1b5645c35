/*
 * Receives the end of an update check: completed, failed with its exception, or canceled.
 */
package fr.daldetro.agenda2;

public interface UpdateCallback {
	void updated();

	void failed(Exception e);

	void canceled();
}
