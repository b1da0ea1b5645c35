/*
 * A serializable filter value holding type ids, a parent key and a sort name such as one of the
 * two constants.
 */
package fr.daldetro.agenda.model;

import java.io.Serializable;

public class TypeFilter implements Serializable {

	public static final String SORT_DEFAULT		= "default";
	public static final String SORT_TITLE			= "title";

	private static final long	serialVersionUID	= 6433348353342233568L;

	public String[]		ids;

	public Integer		pkPere;

	public String		sort;

}
