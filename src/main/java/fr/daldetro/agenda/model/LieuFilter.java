/*
 * Serializable criteria for listing places: optional ids, pkPere and a sort value meant to be one
 * of the SORT_ constants.
 */
package fr.daldetro.agenda.model;

import java.io.Serializable;

public class LieuFilter implements Serializable {
	public final static String SORT_DEFAULT = "default";
	public final static String SORT_DISTANCE = "distance";
	public final static String SORT_TITLE = "title";

	public String[] ids;
	public Integer pkPere;
	public String sort;

	private static final long serialVersionUID = 6433348353342233568L;

}
