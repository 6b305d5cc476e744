package com.ralnelia.gkbd.phrase;

/**
 * One saved phrase: a row of the fqus_value table.
 */
public class Candidate {
	/** Row _id; below 1 for a phrase not saved yet. */
	public int id;
	/** The label (group) the phrase belongs to, from 1. */
	public int lid;
	/** The phrase text. */
	public String value;
}
