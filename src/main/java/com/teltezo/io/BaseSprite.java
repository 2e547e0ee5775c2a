package com.teltezo.io;

import com.teltezo.io.xml.Attributes;
import com.teltezo.io.xml.XmlHandler;

import java.io.Reader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A rectangle on the board with an altitude and the id of the template it was made from.
 */
public class BaseSprite {

  public int x;
  public int y;
  public int width;
  public int height;
  public int altitude;
  public int definitionId;


  public BaseSprite() {
  }


  public BaseSprite(int definitionId) {
    this.definitionId = definitionId;
  }


  public BaseSprite(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }


  /**
   * The left and top edges are inside, the right and bottom edges are not.
   */
  public boolean contains(int x, int y) {
    return x >= this.x && y >= this.y && x < this.x + width && y < this.y + height;
  }


  /**
   * Reads XML from reader with the JDK's SAX parser and hands each element start, end and text
   * run to handler. A text run is passed whole, once the next tag begins.
   */
  public static void parse(final XmlHandler handler, Reader reader) throws Exception {
    SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), new DefaultHandler() {
      private StringBuffer text = new StringBuffer();

      private void flushText() {
        if (text.length() > 0) {
          handler.characters(text.toString());
          text.setLength(0);
        }
      }

      public void startElement(String uri, String localName, String qName,
        org.xml.sax.Attributes saxAttributes) {
        flushText();
        Attributes attrs = new Attributes();
        for (int i = 0; i < saxAttributes.getLength(); i++) {
          attrs.put(saxAttributes.getQName(i), saxAttributes.getValue(i));
        }
        handler.startElement(qName, attrs);
      }

      public void endElement(String uri, String localName, String qName) {
        flushText();
        handler.endElement();
      }

      public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
      }
    });
  }
}
