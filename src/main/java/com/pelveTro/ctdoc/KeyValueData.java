/*
 * Holds one key/value string pair. toString and getSpinnerText both return the key, so anything
 * that displays items by toString shows the key, while getValue yields the paired value.
 */
package com.pelveTro.ctdoc;

class KeyValueData
{
    String key;
    String value;

    public KeyValueData(String key, String value) 
    {
        this.key = key;
        this.value = value;
    }

    public String getSpinnerText() 
    {
        return this.key;
    }
    
    public String getValue() 
    {
        return this.value;
    }

    @Override
    public String toString() 
    {
        return this.key ;
    }
}
