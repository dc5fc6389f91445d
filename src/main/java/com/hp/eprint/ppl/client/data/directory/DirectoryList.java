/*
 * Root XML element holding Directory entries inline, as direct children with no wrapper element;
 * add appends them in call order.
 */
package com.hp.eprint.ppl.client.data.directory;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class DirectoryList {

    @ElementList(inline = true, required = false)
    private List<Directory> directories = new ArrayList<Directory>();

    public void add(Directory directory) {
        directories.add(directory);
    }
}
