/*
 * Holds a parent agenda type and a list of types in package-private fields.
 */
package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaType;

import java.util.List;

public class AgendaTypeQueryTaskResult {

	AgendaType parent;
	List<AgendaType> types;
}
