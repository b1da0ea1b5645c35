/*
 * Forms a category tree of nodes, each with an int id, idPere, labels, its own count and a
 * totalCount that grows as addChild links descendants. compareTo sorts by the first label's value
 * and falls back to id order.
 */
package fr.daldetro.agenda.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Class implementing an agenda category.
 * 
 *
 */
public class AgendaType implements Comparable<AgendaType> {

	private int id;
	private int idPere;
	private List<MultiLangString> libelles;
	private int count;
	private int totalCount;
	private AgendaType parent;
	private List<AgendaType> children;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdPere() {
		return idPere;
	}

	public void setIdPere(int idPere) {
		this.idPere = idPere;
	}

	public List<MultiLangString> getLibelles() {
		return libelles;
	}
	
	public void setLibelles(List<MultiLangString> libelles) {
		this.libelles = libelles;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
		// Also resets totalCount, so call this before adding children or their counts are lost
		// from this node.
		this.totalCount = count;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public AgendaType getParent() {
		return parent;
	}

	public void setParent(AgendaType parent) {
		this.parent = parent;
	}

	public void addChild(AgendaType child) {
		if (this.children == null)
			this.children = new ArrayList<AgendaType>();
		this.children.add(child);

		// propager les comptes
		AgendaType parent = this;
		// Adds the child's current total to this node and to each ancestor reached through parent,
		// which addChild never sets itself. For example, a child of 2 under a node of 3 whose
		// parent has 5 makes them 5 and 7.
		do {
			parent.totalCount += child.totalCount;
			parent = parent.parent;
		} while (parent != null);
	}

	@Override
	public int compareTo(AgendaType another) {
		try {
			return this.libelles.get(0).getValue().compareTo(another.libelles.get(0).getValue());
		} catch (Exception e) {
			return this.id - another.id;
		}
	}

	public boolean hasChildren() {
		return this.children != null && !this.children.isEmpty();
	}
	
	public List<AgendaType> getChildren() {
		return children;
	}

}
