/*
 * Holds the fields of a line as the server describes it, each with a getter and setter and no
 * checks on the values set. equals and hashCode both read only net, branch and id. Every other
 * field can differ between equal lines, and a later set on any of them leaves a map entry keyed by
 * the line reachable.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A public transport line as the server describes it. A line is identified by net, branch and id
 * (the service id "net:branch+id" used for notifications), so two Line objects for the same line
 * are equal and can serve as one map key.
 */
public class Line implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * id, branch and net start as "" rather than null, so a line built without them hashes the
	 * text ":".
	 */
	private String id = "";
	private String name = null;
	private String number = null;
	private String destination = null;
	private String description = null;
	private String branch = "";
	private String extension = null;
	private String project = null;
	private String direction = null;
	private String net = "";
	/**
	 * Both mot codes stay -1 until set.
	 */
	private int motType = -1;
	private int subMot = -1;

	@Override
	public boolean equals(Object o) {
		// A null argument fails instanceof, so equals(null) gives false.
		if (!(o instanceof Line)) {
			return false;
		}
		Line other = (Line) o;
		return equal(net, other.net) && equal(branch, other.branch) && equal(id, other.id);
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal lines hash alike; e.g. net "ddb",
		// branch "92", id "M08" hash "ddb:92M08". Changing these fields while the line is a map
		// key strands its entry.
		return (net + ":" + branch + id).hashCode();
	}

	/**
	 * Null-tolerant comparison: two nulls count as equal.
	 */
	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getMotType() {
		return motType;
	}

	public void setMotType(int motType) {
		this.motType = motType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNet() {
		return net;
	}

	public void setNet(String net) {
		this.net = net;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public int getSubMot() {
		return subMot;
	}

	public void setSubMot(int subMot) {
		this.subMot = subMot;
	}
}
