/*
 * Holds a chapter's heading and page count as a node entity that has no @Id field, so it is stored
 * only as part of a book.
 */
package com.pb.spectrum.example;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

/** A chapter, stored with its book. */
@NodeEntity(readOnly = false)
public class Chapter {

	@Property(encrypted = false)
	private String heading;

	@Property(encrypted = false)
	private int pages;

	public Chapter() {
	}

	public Chapter(String heading, int pages) {
		this.heading = heading;
		this.pages = pages;
	}

	@Override
	public String toString() {
		// For example, "Note G (9 pages)".
		return heading + " (" + pages + " pages)";
	}
}
