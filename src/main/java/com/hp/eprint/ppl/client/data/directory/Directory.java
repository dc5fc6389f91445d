/*
 * One directory described for XML through the Simple framework; all four fields are optional
 * elements, and the class has only setters, so only serialization reads the values.
 */
package com.hp.eprint.ppl.client.data.directory;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A print directory: where printers are looked up.
 */
@Root
public class Directory {

    @Element(required = false)
    private String id;

    @Element(required = false)
    private String type;

    @Element(required = false)
    private String name;

    @Element(required = false)
    private String version;

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
