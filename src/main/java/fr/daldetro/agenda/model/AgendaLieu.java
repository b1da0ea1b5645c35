package fr.daldetro.agenda.model;

/**
 * Class implementing an agenda place. count is the number of events held at the place.
 */
public class AgendaLieu {

	/**
	 * Distance (meters) and bearing (degrees) from the user position.
	 */
	public static class GeoInfo {
		private float distance;
		private float bearing;

		public float getDistance() {
			return distance;
		}

		public void setDistance(float distance) {
			this.distance = distance;
		}

		public float getBearing() {
			return bearing;
		}

		public void setBearing(float bearing) {
			this.bearing = bearing;
		}
	}

	private String id;
	private String nom;
	private String quartier;
	private boolean accesHandicapes;
	private AgendaAdresse adresse;
	private int count;
	private GeoInfo geoInfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public void setQuartier(String quartier) {
		this.quartier = quartier;
	}

	public boolean isAccesHandicapes() {
		return accesHandicapes;
	}

	public void setAccesHandicapes(boolean accesHandicapes) {
		this.accesHandicapes = accesHandicapes;
	}

	public AgendaAdresse getAdresse() {
		return adresse;
	}

	public void setAdresse(AgendaAdresse adresse) {
		this.adresse = adresse;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Null when no distance is known, also when the old screens marked the place with
	 * setDistance(Float.MAX_VALUE).
	 */
	public GeoInfo getGeoInfo() {
		return geoInfo == null || geoInfo.getDistance() == Float.MAX_VALUE ? null : geoInfo;
	}

	public void setGeoInfo(GeoInfo geoInfo) {
		this.geoInfo = geoInfo;
	}

	/**
	 * 0 when no distance is known.
	 */
	public float getDistance() {
		return geoInfo == null ? 0 : geoInfo.getDistance();
	}

	public void setDistance(float distance) {
		if (geoInfo == null) {
			geoInfo = new GeoInfo();
		}
		geoInfo.setDistance(distance);
	}

	public void setBearing(float bearing) {
		if (geoInfo == null) {
			geoInfo = new GeoInfo();
		}
		geoInfo.setBearing(bearing);
	}

}
