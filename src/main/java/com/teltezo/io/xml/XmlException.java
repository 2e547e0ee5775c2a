/*
 * A checked exception carrying only a message, raised when the XML configuration cannot be read or
 * parsed.
 */
package com.teltezo.io.xml;

public final class XmlException extends Exception
{
    public XmlException(String details)
    {
        super(details);
    }
}
