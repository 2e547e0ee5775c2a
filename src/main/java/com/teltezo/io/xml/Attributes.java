/*
 * A Hashtable of one XML element's values, with typed getters that parse string entries and fall
 * back to fixed defaults. getInt gives -1 and getFloat -1.0 for missing or non-numeric values, and
 * getBoolean accepts only "true" or "1".
 */
package com.teltezo.io.xml;

import java.util.Hashtable;

public final class Attributes extends Hashtable
{
    public String getString(String key)
    {
        return (String) super.get(key);
    }
    
    public Attributes getAttributes(String key)
    {
        return (Attributes) super.get(key);
    }
    
    public int getInt(String key)
    {
        try {
            return Integer.parseInt(getString(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    /**
     * The stored integer is divided by scale, so "250" with scale 100 gives 2.5; text with a
     * decimal point counts as non-numeric and returns -1.0.
     */
    public float getFloat(String key, float scale)
    {
        try {
            return (float) Integer.parseInt(getString(key)) / scale;
        } catch (NumberFormatException e) {
            return -1.0F;
        }
    }
    
    public boolean getBoolean(String key)
    {
        boolean result = false;
        String b = getString(key);
        
        if(b != null)
        {
            if(b.equals("true"))
                result = true;
            else if(b.equals("1"))
                result = true;
        }
        
        return result;
    }
}
