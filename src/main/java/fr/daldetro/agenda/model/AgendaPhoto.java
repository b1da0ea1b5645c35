package fr.daldetro.agenda.model;

/**
 * The photo of an event.
 */
public class AgendaPhoto {

	private String url;
	private String legende;
	private String copyright;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLegende() {
		return legende;
	}

	public void setLegende(String legende) {
		this.legende = legende;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

}
