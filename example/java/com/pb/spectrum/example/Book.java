/*
 * Maps a book to a node entity keyed by the ISBN it is given, with title and year as plain
 * properties. Its author is linked over an outgoing WRITTEN_BY edge as a separate entity. Its
 * chapters are stored as part of the book itself.
 */
package com.pb.spectrum.example;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;

import java.util.List;

/** A book: it references its author, and embeds its chapters. */
@NodeEntity(readOnly = false)
public class Book {

	@Id(autoGenerate = false)
	private String isbn;

	@Property(encrypted = false)
	private String title;

	@Property(encrypted = false)
	private int year;

	@Relationship(type = "WRITTEN_BY", lifecycle = Relationship.Lifecycle.REFERENCE, direction = Relationship.Direction.OUTGOING)
	private Author author;

	/**
	 * No type is given, so the edge type is the field name, "chapters".
	 */
	@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED, direction = Relationship.Direction.OUTGOING)
	private List<Chapter> chapters;

	public Book() {
	}

	public Book(String isbn, String title, int year, Author author, List<Chapter> chapters) {
		this.isbn = isbn;
		this.title = title;
		this.year = year;
		this.author = author;
		this.chapters = chapters;
	}

	@Override
	public String toString() {
		// For example: 978-0-00-000002-8 "Sketch of the Engine" 1842 by Ada Lovelace (1815),
		// chapters [Translation (20 pages)].
		return isbn + " \"" + title + "\" " + year + " by " + author + ", chapters " + chapters;
	}
}
