/*
 * A node entity keyed by name with one plain int, whose seed data the registration test expects to
 * be stored when the type is new: seed-widget of size 7 and seed-sprocket of size 3. Field access
 * lets XML binding fill the private fields, and equality on both fields lets found entities be
 * compared.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** An entity with seed data on the class path (SchemaRegSeededGadgetSeedData.xml beside it). */
@NodeEntity(readOnly = false)
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaRegSeededGadget {

	@Id(autoGenerate = false)
	private String name;

	@Property(encrypted = false)
	private int size;

	public SchemaRegSeededGadget() {
	}

	public SchemaRegSeededGadget(String name, int size) {
		this.name = name;
		this.size = size;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SchemaRegSeededGadget && Objects.equals(name, ((SchemaRegSeededGadget) o).name)
				&& size == ((SchemaRegSeededGadget) o).size;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, size);
	}

	@Override
	public String toString() {
		return name + ":" + size;
	}
}
