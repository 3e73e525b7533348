/*
 * Wraps a byte buffer, the end of its list data and the fields of one decoded item; clone gives a
 * shallow copy that shares the same buffer.
 */
package com.cyvodex.jdbc;

public class ListItem implements Cloneable
{
    public byte[]					buffer						= null;
    public int						listBufferEnd				= 0;         // The end position of the list items in the buffer
    public int                      dataOffset					= 0;
    public int                      dataLength					= 0;
    public byte                     type                        = 0;         //SYSIO type
    public boolean					isNull						= false; 
    public int						nextOffset					= 0;
    
	public ListItem (byte b[], int listEnd)
    {
        buffer                      = b;
        listBufferEnd               = listEnd;
    }

    public ListItem (byte b[])
    {
        buffer                      = b;
        listBufferEnd               = b.length;
    }

    /**
     * True only while nextOffset is below listBufferEnd; with an end of 10 and an offset of 10 it
     * returns false.
     */
    public boolean hasNext()
    {
        if(this.listBufferEnd > this.nextOffset)
            return true;
        else
            return false;
    }        
    
    @Override
    public ListItem clone() {
    	try {
			return (ListItem) super.clone();
		} catch (CloneNotSupportedException e) {
			// This copy keeps only buffer and listBufferEnd; the other fields go back to their
			// defaults.
			return new ListItem(buffer, listBufferEnd);
		}
    }
}
