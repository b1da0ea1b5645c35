package fr.daldetro.agenda.model;

import java.io.Serializable;

/**
 * A half-open time interval [start, end[ in epoch milliseconds: end is the midnight after the last
 * day included.
 */
public class TimeInterval implements Serializable {

	private static final long serialVersionUID = 1L;

	public final long start;
	public final long end;

	public TimeInterval(long start, long end) {
		this.start = start;
		this.end = end;
	}

}
