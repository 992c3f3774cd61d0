/*
 * Holds an author as a node entity whose key is the name it is given, not a generated one. The
 * birth year is a plain stored property, and JAXB reads and writes both fields directly.
 */
package com.pb.spectrum.example;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** An author; the authors of AuthorSeedData.xml are stored when the type is registered. */
@NodeEntity(readOnly = false)
@XmlAccessorType(XmlAccessType.FIELD)
public class Author {

	@Id(autoGenerate = false)
	private String name;

	@Property(encrypted = false)
	private int born;

	public Author() {
	}

	public Author(String name, int born) {
		this.name = name;
		this.born = born;
	}

	@Override
	public String toString() {
		// For example, name "Ada Lovelace" and born 1815 print as "Ada Lovelace (1815)".
		return name + " (" + born + ")";
	}
}
