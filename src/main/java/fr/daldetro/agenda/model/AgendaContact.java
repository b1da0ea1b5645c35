package fr.daldetro.agenda.model;

/**
 * Contact details of an organiser.
 */
public class AgendaContact {

	private String telephone;
	private String mail;
	private String siteWeb;

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getSiteWeb() {
		return siteWeb;
	}

	public void setSiteWeb(String siteWeb) {
		this.siteWeb = siteWeb;
	}

}
