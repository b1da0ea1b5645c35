/*
 * Receives the outcome of a DateRangeDialog: the picked interval, or a cancel.
 */
package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.TimeInterval;

public interface DateRangeDialogCallback {

	void onValidate(TimeInterval interval);
	void onCancel();
	
}
