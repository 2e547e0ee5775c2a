/*
 * Callbacks a parser drives as it reads: element start with its attributes, element end, and text
 * content.
 */
package com.teltezo.io.xml;

public interface XmlHandler
{
    public void startElement(String elementName, Attributes attrs);
    
    public void endElement();
    
    public void characters(String elementData);
}
