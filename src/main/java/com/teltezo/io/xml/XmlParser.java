/*
 * Reads an XML file into the static elementsById table, acting as the handler that
 * BaseSprite.parse feeds. Elements at depth 1 and 2 are stored under their numeric id, or under
 * their name when the id is missing or negative. Text inside a deeper element goes into the latest
 * such element's attributes, keyed by the child's name. Each new parser replaces the table.
 */
package com.teltezo.io.xml;

import com.teltezo.io.BaseSprite;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public final class XmlParser implements XmlHandler
{
    private Reader reader;
    private Attributes current;
    private String pendingKey;
    private int depth;
    
    /**
     * Replaced by each constructor, so getById sees only the latest parse; it is null until the
     * first parser is built.
     */
    public static Attributes elementsById;
    
    public static Attributes getById(int id)
    {
        return (Attributes) elementsById.get(new Integer(id));
    }
    
    /**
     * Parsing happens inside the constructor, which closes the stream. Any failure becomes an
     * XmlException that carries only the message.
     */
    public XmlParser(URL url) throws XmlException
    {
        elementsById = new Attributes();
        try (Reader in = new InputStreamReader(url.openStream())) {
            reader = in;
            BaseSprite.parse(this, reader);
        } catch(Exception e) {
            throw new XmlException(e.getMessage());
        }
    }
    
    public void startElement(String elementName, Attributes attrs)
    {
        depth++;
        
        int id = attrs.getInt("id");
        
        if(depth < 3)
        {
            if(id < 0)
            elementsById.put(elementName, attrs);
            else
                elementsById.put(new Integer(id), attrs);
            current = attrs;
        }
        else
            pendingKey = elementName;
    }
    
    public void endElement()
    {
        depth--;
    }
    
    public void characters(String data)
    {
        if(current != null && pendingKey != null)
        {
            current.put(pendingKey, data);
            // Clearing the key means only the first text callback after a deep element's start is
            // stored.
            pendingKey = null;
        }
    }
}
