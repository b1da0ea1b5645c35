package fr.daldetro.agenda.model;

/**
 * A label in one language. The language stays null when the source does not give one.
 */
public class MultiLangString {

	private String language;
	private String value;

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
