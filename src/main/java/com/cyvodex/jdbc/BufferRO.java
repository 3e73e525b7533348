package com.cyvodex.jdbc;

import java.sql.SQLException;

public class BufferRO extends ListReader
{
	//the class MessageHeader
	MessageHeader Header;
	//the maximum data size that can be sent in a message
	int maxFieldSize;
	//true if a new row of data is available
	boolean NewRow;
	//thrown when reading past the last item of the list
	static class NoMoreDataException extends SQLException
	{
		NoMoreDataException()
		{
			super("Invalid column number","S1002"); //$NON-NLS-1$
		}
	}

//constructors
	//accepts the current Buffers List list, the new MessageHeader inHeader and String locale the locale of the list
	//when fd is set and list is not at a new row, the unread bytes of list are carried over to the start of the new buffer
	BufferRO(BufferRO list, MessageHeader inHeader, String inLocale, boolean fd)
	{
		super(inLocale);
		Header = inHeader;
		if(fd && (list != null)  && !list.NewRow)
		{
			// Bytes the old list has not read yet; e.g. end 120 and offset 100 give 20 bytes,
			// placed ahead of room for the new message.
			int carryOver = list.m_item.listBufferEnd - list.m_item.nextOffset;
			m_item = new ListItem(new byte[inHeader.getMessageLength() + carryOver]);
			BufferUtils.copyByteArray(list.m_item.buffer, list.m_item.nextOffset, m_item.buffer, 0, carryOver);
			m_item.listBufferEnd = carryOver;
			// Reading resumes right after the carried bytes, where the new message data will be
			// written.
			setOffset(carryOver);
		}
		else
		{
			int headerMsgLength = inHeader.getMessageLength();
			// A negative message length gives an empty buffer instead of a
			// NegativeArraySizeException.
			m_item = new ListItem(new byte[(headerMsgLength < 0) ? 0 : headerMsgLength]);
			m_item.listBufferEnd = 0;
			setOffset(0);
		}
	}
	

	BufferRO(BufferRO list, BufferRO newList)
	{
		super(newList.m_locale);
		Header = newList.Header;
		int carryOver = list.m_item.listBufferEnd - list.m_item.nextOffset;
		int newSize = newList.Header.getMessageLength() + carryOver;
		m_item = new ListItem(new byte[newSize]);
		// The result holds the unread tail of list followed by the unread part of newList, and it
		// is read from the first carried byte.
		BufferUtils.copyByteArray(list.m_item.buffer, list.m_item.nextOffset, m_item.buffer, 0, carryOver);
		// newSize - carryOver is newList's message length, so that many bytes are taken from
		// newList's current position.
		BufferUtils.copyByteArray(newList.m_item.buffer, newList.m_item.nextOffset, m_item.buffer, carryOver, newSize - carryOver);
		setOffset(0);
		m_item.listBufferEnd = newSize;
	}

	
	BufferRO(BufferRO list, int numItems)
	{
		super(list.m_locale);
		Header = list.Header;
		// Walking numItems elements measures their byte span; the copy below then takes exactly
		// those items.
		ListItem li = list.m_item.clone(); //grab a copy so that the current li's offset isn't changed.
		int startingOffset = list.getOffset();
		for(int i=0; i < numItems;i++)
		{
			li.nextOffset = DBList.getListElement(li.nextOffset, li);
		}
		int newSize = li.nextOffset - startingOffset;
		m_item = new ListItem(new byte[newSize]);
		BufferUtils.copyByteArray(list.m_item.buffer, list.m_item.nextOffset, m_item.buffer, 0, newSize);
		m_item.listBufferEnd = newSize;
	}

	//change all the buffers reference to the underlying list item when there is a change state on the message header
	void setBuffer(MessageHeader inHeader)
	{
		// Existing contents are discarded and the list is reset for the new message.
		m_item.buffer = new byte[inHeader.getMessageLength()];
		Header = inHeader;
		clearList();
	}

	void growBuffer(MessageHeader inHeader) 
	{
		m_item.buffer = BufferUtils.growByteArray(m_item.buffer, 0, inHeader.getMessageLength());
		Header = inHeader;
	}

	void ensureBuffer(int needed)
	{
		//set needed to be the next highest multiple of BUCKET_SIZE, then double BUCKET_SIZE for the next growth
		needed += (needed >> 4); // make needed plus 6.25%
		// Rounding up with this mask only works while BUCKET_SIZE is a power of two, and doubling
		// keeps it one; e.g. needed 1000 becomes 1062 above, then 2048 with BUCKET_SIZE 1024, and
		// the next call rounds to 2048 steps.
		needed = (needed + BUCKET_SIZE - 1) & ~(BUCKET_SIZE - 1);//this aligns it to the next multiple of BUCKET_SIZE
		BUCKET_SIZE *= 2;
		byte[] newBuffer = new byte[needed]; 
		// Only bytes up to listBufferEnd are copied; anything past it in the old array is dropped.
		BufferUtils.copyByteArray(m_item.buffer, 0, newBuffer, 0, m_item.listBufferEnd);
		m_item.buffer = newBuffer;
	}

	public int getID()
	{
		return Header.getStatementID();
	}

	//copies the byte array into a regular java byte[]
	byte[] getRawByteArray(int len)
	{
		byte[] ba = BufferUtils.copyByteArray(m_item.buffer, m_item.nextOffset, len);
		m_item.nextOffset = m_item.nextOffset + len;
		return ba;
	}
	
	int getRaw2ByteInt(int offset)
	{
		int value = BufferUtils.get2ByteIntRaw(m_item.buffer,offset);
		// The read position moves to just after these two bytes, wherever it was before.
		m_item.nextOffset = offset + 2;
		return value;
		
	}

	int getRaw2ByteInt()
	{
		int value = BufferUtils.get2ByteIntRaw(m_item.buffer,m_item.nextOffset);
		m_item.nextOffset += 2;
		return value;
	}

	int getRaw4ByteInt(int offset)
	{
		int value = BufferUtils.get4ByteIntRaw(m_item.buffer,offset);
		m_item.nextOffset = offset + 4;
		return value;
	}

	int getRaw4ByteInt()
	{
		int value = BufferUtils.get4ByteIntRaw(m_item.buffer,m_item.nextOffset);
		m_item.nextOffset += 4;
		return value;
	}


	boolean isUndefined()
	{
		//an item type of -1 marks an undefined item
		return m_item.type == -1;
	}
	void nextUnlessUndefined() throws SQLException
	{
		next();
		// Running past the end is checked first, so a missing column reports S1002 rather than an
		// unassigned parameter.
		if(isPastLastItem())
		{
			throw new NoMoreDataException();
		}
		else if(isUndefined())
		{
			throw new SQLException("Output/Default parameter not assigned a value.","S1000"); //TODO: hard coded text
		}
	}
	public String readServerEncoding() throws SQLException
	{
		String encoding = getString();
		// UNICODE and LATIN1 both map to ISO8859_1; names not listed are returned unchanged.
		if(encoding.equalsIgnoreCase("UNICODE"))
		{
			return "ISO8859_1";
		}
		else if(encoding.equalsIgnoreCase("LATIN1"))
		{
			return "ISO8859_1";
		}
		else if(encoding.equalsIgnoreCase("LATIN7"))
		{
			return "ISO8859_13";
		}
		else if(encoding.equalsIgnoreCase("LATIN9"))
		{
			return "Latin9";
		}
		else if(encoding.equalsIgnoreCase("LATINA"))
		{
			return "ISO8859_6";
		}
		else if(encoding.equalsIgnoreCase("LATINT"))
		{
			return "ISO8859_11";
		}
		else if(encoding.equalsIgnoreCase("LATIN2"))
		{
			return "ISO8859_2";
		}
		else if(encoding.equalsIgnoreCase("LATIN3"))
		{
			return "ISO8859_3";
		}
		else if(encoding.equalsIgnoreCase("LATINC"))
		{
			return "ISO8859_5";
		}
		else if(encoding.equalsIgnoreCase("LATING"))
		{
			return "ISO8859_7";
		}
		else if(encoding.equalsIgnoreCase("LATINH"))
		{
			return "ISO8859_8";
		}
		else if(encoding.equalsIgnoreCase("CP866"))
		{
			return "Cp866";
		}
		else if(encoding.equalsIgnoreCase("CP874"))
		{
			return "Cp874";
		}
		else if(encoding.equalsIgnoreCase("CP1250"))
		{
			return "Cp1250";
		}
		else if(encoding.equalsIgnoreCase("CP1251"))
		{
			return "Cp1251";
		}
		else if(encoding.equalsIgnoreCase("CP1252"))
		{
			return "Cp1252";
		}
		else if(encoding.equalsIgnoreCase("CP1253"))
		{
			return "Cp1253";
		}
		else if(encoding.equalsIgnoreCase("CP1255"))
		{
			return "Cp1255";
		}
		else if(encoding.equalsIgnoreCase("CP1256"))
		{
			return "Cp1256";
		}
		else if(encoding.equalsIgnoreCase("CP1257"))
		{
			return "Cp1257";
		}
		else
		{
			return encoding;
		}
	}
	
	ListReader getOutputParameterList(int begin, boolean addNull) 
	{
		//needed to extract output parameters from a buffer that also has result sets
		int len = m_item.nextOffset - begin;
		// With addNull a 3-byte null item comes first, so every output parameter shifts one item
		// later; e.g. len 10 gives a 13-byte list.
		int offset = (addNull) ? 3 : 0;
		byte[] ba = new byte[len + offset];
		if(addNull)
		{
			byte[] quoteQuote = {0x03,0x01,0x00}; // leading null item
			BufferUtils.copyByteArray(quoteQuote, 0, ba, 0, 3);
		}
		BufferUtils.copyByteArray(m_item.buffer, begin, ba, offset, len);
		return new ListReader(new ListItem(ba,len+offset),m_locale);
	}


	//returns the length of a byte array at that offset of the entry
	int ByteArrayItemLength(int offset)
	{
		// Works on a clone so the reader's own position does not move.
		ListItem li = m_item.clone();
		li.nextOffset = DBList.getListElement(offset, li);
		//a single zero data byte counts as an empty entry
		boolean empty = (li.dataLength == 1);
		empty &= li.buffer[li.dataOffset] == 0x00;
		if(empty)
		{
			return 0;
		}
		else
		{
			return li.dataLength;
		}
	}
	public Object GetParameter(String type) throws SQLException
	{
		Object value = null;
		switch(type)
		{
			case "String":
				value = getString();
				break;
			case "Int":
				value = getInt();
				break;
			case "Long":
				value = getLong();
				break;
			case "Short":
				value = getShort();
				break;
			case "Double":
				value = getDouble();
				break;
			case "Float":
				value = getFloat();
				break;
			case "Boolean":
				value = getBoolean();
				break;
			// An unknown type name returns null without reading, so the position does not advance.
			default:
				return null;
		}
		// The value is read first and the null flag checked afterwards, so a null item still
		// advances the reader.
		return (isNull()) ? null : value;
		
	}
	public int getHeaderCount()
	{
		return this.Header.getCount();
	}
}
