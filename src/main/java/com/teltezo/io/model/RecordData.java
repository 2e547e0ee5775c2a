/*
 * Holds a record's id, user, x, y and z bytes and a data string, with a packet form of int id, int
 * user, three bytes and UTF data, read and written in that order. Apart from the id, only data has
 * a setter and getter, so the other fields are filled only by readFrom. typeId always reports 0,
 * and identity rests on the id alone.
 */
package com.teltezo.io.model;

import com.teltezo.io.Countable;
import com.teltezo.io.Packet;
import com.teltezo.io.PacketReader;
import com.teltezo.io.PacketWriter;

import java.io.IOException;
import java.io.Serializable;

/**
 * Equality uses only the id that getId() returns, so any Countable with the same id is equal.
 */
public final class RecordData implements Countable, Packet, Serializable
{
    private int id;
    private int user;
    private byte x;
    private byte y;
    private byte z;
    private String data;
    
    public RecordData()
    {
        data = "";
    }
    
    public void setData(String data)
    {
        // Trims surrounding whitespace; a null argument throws NullPointerException.
        this.data = data.trim();
    }
    
    public int getId()
    {
        return id;
    }
    
    public String getData()
    {
        return data;
    }
    
    public byte typeId()
    {
        return 0x00;
    }
    
    public void readFrom(PacketReader r) throws IOException
    {
        id = r.readInt();
        user = r.readInt();
        x = r.readByte();
        y = r.readByte();
        z = r.readByte();
        // Assigned directly, so data read from a packet keeps its whitespace, unlike data set
        // through setData.
        data = r.readUTF();
    }
    
    public void writeTo(PacketWriter w) throws IOException
    {
        w.writeInt(id);
        w.writeInt(user);
        w.writeByte(x);
        w.writeByte(y);
        w.writeByte(z);
        w.writeUTF(data);
    }
    
    public String toString()
    {
        return 
        new StringBuffer
        ("id = ").append(id).append("\n")
        .append("user = ").append(user).append("\n")
        .append("x = ").append(x).append("\n")
        .append("y = ").append(y).append("\n")
        .append("z = ").append(z).append("\n")
        .append("data = ").append(data).toString();
    }
    
    /**
     * Ids are compared with any Countable's getId(), not only with other RecordData.
     */
    public boolean equals(Object o)
    {
        if(o instanceof Countable)
        {
            if(id == ((Countable) o).getId())
                return true;
            else
                return false;
        }
        else
        return false;
    }
    
    /**
     * Consistent with equals, which compares ids only.
     */
    public int hashCode()
    {
        return id;
    }
}
