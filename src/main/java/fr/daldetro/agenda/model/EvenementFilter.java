package fr.daldetro.agenda.model;

import java.io.Serializable;

/**
 * Filter to retrieve list of events.
 * 
 *
 */
public class EvenementFilter implements Serializable, Cloneable {
	/**
	 * Plain public fields. Unset strings stay null, and booleans default to false, meaning no
	 * restriction.
	 */
	public final static String SORT_DEFAULT  = "default";
	public final static String SORT_DISTANCE = "distance";
	public final static String SORT_TITLE    = "title";
	public final static String SORT_DATE     = "date";

	public final static String WHEN_TODAY = "today";
	public final static String WHEN_TOMORROW = "tomorrow";
	public final static String WHEN_NEXT7DAYS = "next7days";
	public final static String WHEN_WEEKEND = "weekend";
	public final static String WHEN_RANGE = "range";
	public final static String WHEN_ALL = "all";


	/**
	 * "what" is an int, so a new filter starts at WHAT_ALL.
	 */
	public final static int WHAT_ALL = 0;
	
	/**
	 * Events identifiers
	 */
	public String[] ids;
	
	/**
	 * Typology identifiers
	 */
	public String[] idTypes;
	
	/**
	 * Public identifier
	 */
	public String idPublic;
	
	/**
	 * Places identifier
	 */
	public String idLieu;
	
	/**
	 * Organizers identifier
	 */
	public String idOrganisateur;
	
	
	public Integer pkPere;

	/**
	 * Keyword searched.
	 */
	public String keyword;
	
	/**
	 * Results sorting.
	 * @see #SORT_DEFAULT
	 * @see #SORT_DISTANCE
	 * @see #SORT_DATE
	 * @see #SORT_TITLE
	 */
	public String sort;

	/**
	 * Filter related to date range.
	 * @see #when
	 * @see #WHEN_TODAY
	 * @see #WHEN_TOMORROW
	 * @see #WHEN_NEXT7DAYS
	 * @see #WHEN_WEEKEND
	 * @see #WHEN_RANGE
	 */
	public String whenType;

	/**
	 * Filter related to specified date range.
	 */
	public TimeInterval when;
	
	/**
	 * Filter related to key events.
	 * If {@code true}, filters only events marked as key member.
	 */
	public boolean une;
	
	/**
	 * Filter related to family access.
	 * If {@code true}, filters only events marked as compatible with family.
	 */
	public boolean publicJuniors;
	
	/**
	 * Filter related to accessibility.
	 * If {@code true}, filters only events marked as compatible with disabled people.
	 */
	public boolean accesHandicapes;
	
	/**
	 * Filter related to enter fee.
	 * If {@code true}, filters only events marked as free access.
	 */
	public boolean entreeLibre;
	
	/**
	 * Filter related to current category.
	 */
	public int what;

	/**
	 * Shallow copy of this filter.
	 */
	@Override
	public Object clone()
			throws CloneNotSupportedException {
		// Shallow: the copy shares the ids and idTypes arrays and the when object with this
		// filter. Replace them on the copy instead of mutating them in place.
		return super.clone();
	}

	/**
	 * Changing fields without updating this value breaks reading filters serialised earlier.
	 */
	private static final long serialVersionUID = 6433348353342233568L;

}
