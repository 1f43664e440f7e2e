/*
 * Chooses the tag name for one record of an indexed collection.
 */
package com.obmerex.emp.format.xml.dom;

import com.obmerex.emp.data.KeyedCollection;

public interface XMLIndexedTagNamer {
    public String getTagName(XMLConfig config, String defaultName,
            int recordPos, KeyedCollection kColl);
}
