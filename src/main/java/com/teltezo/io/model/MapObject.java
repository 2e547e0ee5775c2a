/*
 * Holds one map object's id, type, position, value and name, and converts it to and from a packet
 * stream. readFrom and writeTo use the same field order: int id, the x, y and value bytes, then a
 * UTF name. type is not carried in the stream and must be set with setType, which typeId then
 * reports. Identity is the id alone, since equals and hashCode use nothing else.
 */
package com.teltezo.io.model;

import com.teltezo.io.Countable;
import com.teltezo.io.Packet;
import com.teltezo.io.PacketReader;
import com.teltezo.io.PacketWriter;

import java.io.IOException;
import java.io.Serializable;

/**
 * Equality uses only the id that getId() returns, so any Countable with the same id is equal,
 * including a RecordData.
 */
public final class MapObject implements Countable, Packet, Serializable 
{
    private int id;
    private byte type;
    private byte x;
    private byte y;
    private byte value;
    private String name;
    
    public MapObject()
    {
        name = "";
    }
    
    public void setId(int id)
    {
        this.id = id;
    }
    
    public void setType(byte type)
    {
        this.type = type;
    }
    
    public void setX(byte x)
    {
        this.x = x;
    }
    
    public void setY(byte y)
    {
        this.y = y;
    }
    
    public void setValue(byte value)
    {
        this.value = value;
    }
    
    public void setName(String name)
    {
        // Trimming stores "  door " as "door"; a null name throws NullPointerException.
        this.name = name.trim();
    }
    
    public int getId()
    {
        return id;
    }
    
    public byte getType()
    {
        return type;
    }
    
    public byte getX()
    {
        return x;
    }
    
    public byte getY()
    {
        return y;
    }
    
    public byte getValue()
    {
        return value;
    }
    
    public String getName()
    {
        return name;
    }
    
    public byte typeId()
    {
        return type;
    }
    
    public void readFrom(PacketReader r) throws IOException {
        id = r.readInt();
        x = r.readByte();
        y = r.readByte();
        value = r.readByte();
        // Assigned directly rather than through setName, so a name read from a packet keeps any
        // surrounding whitespace.
        name = r.readUTF();
    }
    
    public void writeTo(PacketWriter w) throws IOException {
        w.writeInt(id);
        w.writeByte(x);
        w.writeByte(y);
        w.writeByte(value);
        w.writeUTF(name);
    }
    
    public String toString()
    {
        return 
        new StringBuffer
        ("id = ").append(id).append("\n")
        .append("type = ").append(type).append("\n")
        .append("x = ").append(x).append("\n")
        .append("y = ").append(y).append("\n")
        .append("value = ").append(value).append("\n")
        .append("name = ").append(name).toString();
    }
    
    public boolean equals(Object other)
    {
        if(other instanceof Countable)
        {
            if(id == ((Countable) other).getId())
                return true;
            else
                return false;
        }
        else
            return false;
    }
    
    /**
     * Returning the id keeps hashCode consistent with equals, so objects with the same id land on
     * the same hash key.
     */
    public int hashCode()
    {
        return id;
    }
}
