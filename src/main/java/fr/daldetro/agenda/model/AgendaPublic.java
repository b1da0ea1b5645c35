/*
 * Holds a public's string id and its labels as a list of MultiLangString; both are stored and
 * returned as given.
 */
package fr.daldetro.agenda.model;

import java.util.List;

public class AgendaPublic {
	private String id;
	private List<MultiLangString> libelles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<MultiLangString> getLibelles() {
		return libelles;
	}

	public void setLibelles(List<MultiLangString> libelles) {
		this.libelles = libelles;
	}

}
