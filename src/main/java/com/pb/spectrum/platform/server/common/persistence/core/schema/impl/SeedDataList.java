/*
 * JAXB root type for seed-data XML: a seedData element whose repeated entry elements fill the
 * entries list, plus a version property that defaults to a fixed string.
 * SchemaManagerImpl.loadSeedData unmarshals classpath resources into it.
 */
package com.pb.spectrum.platform.server.common.persistence.core.schema.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "seedData")
@XmlType(name = "SeedData")
public class SeedDataList {
    private String version = "9.0";

    private List entries = new ArrayList();

    /**
     * JAXB needs this no-argument constructor to create the object while unmarshalling.
     */
    public SeedDataList() {
    }

    public SeedDataList(List entries) {
        this.entries = entries;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @XmlElement(name = "entry")
    public List getEntries() {
        return entries;
    }

    public void setEntries(List entries) {
        this.entries = entries;
    }
}
