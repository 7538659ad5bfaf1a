/*
 * Provides one lazily created instance with date and time strings and helpers that convert between
 * int values and 4-byte little-endian arrays. Byte-swap methods give big-endian order when it is
 * needed.
 */
package com.lantatro.sckm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SCKMUtil 
{	
	/**
	 * The instance is built when getInstance first touches Holder, and JVM class initialization
	 * makes that happen once.
	 */
	private static class Holder{
		public static SCKMUtil instance= new SCKMUtil();
	}
	
	private SCKMUtil()
	{
	}
	
	public static SCKMUtil getInstance()
	{
		return Holder.instance;
	}	
	
	public String currentTime()
	{
		String strTime = null;
     	
     	// The "a" gives the locale's AM/PM marker and "h" gives an unpadded 12-hour hour.
     	SimpleDateFormat formatter = new SimpleDateFormat("a h:mm:ss");
    	Date date = new Date();
    	strTime = formatter.format(date);
    	
    	return strTime;
	}
	
	/**
	 * Returns the date nNum days from today, or before it when nNum is negative, as yyyyMMdd;
	 * month 3 and day 7 become "03" and "07".
	 */
	public String getDateAfterNum(int nNum)
	{
		String strDate = null;
		
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE , nNum);
		
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		
		//	월,일이 한자리 수 일때 두자리수로 바꾼다.
		if(month.compareTo("1") == 0 |	//	월이 1자리
		   month.compareTo("2") == 0 |
		   month.compareTo("3") == 0 |
		   month.compareTo("4") == 0 |
		   month.compareTo("5") == 0 |
		   month.compareTo("6") == 0 |
		   month.compareTo("7") == 0 |
		   month.compareTo("8") == 0 |
		   month.compareTo("9") == 0 )month = "0" + month;
		
		if(day.compareTo("1") == 0 |	//	일이 1자리
				   day.compareTo("2") == 0 |
				   day.compareTo("3") == 0 |
				   day.compareTo("4") == 0 |
				   day.compareTo("5") == 0 |
				   day.compareTo("6") == 0 |
				   day.compareTo("7") == 0 |
				   day.compareTo("8") == 0 |	
				   day.compareTo("9") == 0 )day = "0" + day;		
	
		strDate = year + month + day;
		return strDate;	
	}
	
	public int unsignedByte(byte b)
	{
		int n = b;
		
		// For b = -1 (0xFF), masking gives 127 and adding 128 gives 255, so results run from 0 to
		// 255.
		if(n < 0)
		 {
	      b &= 0x7f;
	      n = b;
	      n += 128;
		 }
		return n;
	}
	
	//4byte Little Endian
	public byte[] intsToBytes(int integer)
	{
		int values[] = new int[1];
		values[0] = integer;
		
		byte d[] = new byte[4 * values.length];
		
		for (int i=0; i<d.length; i++)
		{
			// Byte i takes bits 8*i and up; 0x01020304 yields {0x04, 0x03, 0x02, 0x01}.
			d[i] = (byte)((values[i/4] >>> 8 * (i%4)) & 0xff);
		}
		
		return d;
	}
	
	public byte[] intsToBytes(int integer, boolean useBigendian)
	{
		// Swapping first makes the little-endian writer emit big-endian order, so 0x01020304
		// becomes {0x01, 0x02, 0x03, 0x04}.
		if(useBigendian)
			return intsToBytes(swap(integer));
		else
			return intsToBytes(integer);
	}
	
	//4byte Little Endian
	public int byteArrayToInt(byte[] byteArray, int start)
	{
		// Needs four bytes from start. For a top byte of 128 or more, n4 overflows to a negative
		// int, which gives the same value as a signed read.
		int n1 = unsignedByte(byteArray[start]);
		int n2 = unsignedByte(byteArray[start+1])*256;
		int n3 = unsignedByte(byteArray[start+2])*256*256;
		int n4 = unsignedByte(byteArray[start+3])*256*256*256;

		int nSum = n1 + n2+ n3 + n4;
		return nSum;
	}
	
	public int byteArrayToInt(byte[] byteArray)
	{
		return byteArrayToInt(byteArray, 0);
	}
	
	public int byteArrayToInt(byte[] byteArray, boolean isEndian)
	{
		if(isEndian)
			return swap(byteArrayToInt(byteArray, 0));
		else
			return byteArrayToInt(byteArray, 0);
	}
		
	public byte[] shortToByteArray(short sInteger)
	{
		byte[] byteArray = new byte[2];
		byteArray[0] = 74;
		byteArray[1] = 0;
		
		return byteArray;
	}

	/* Swap the two bytes of the argument. */
	public short swap(short x)
	{
		return (short) (((x << 8) | (x >> 8) & 0xFF));
	}
	
	public char swap(char x)
	{
		return (char) (((x << 8) | (x >> 8) & 0xFF));
	}


	/* Swap the four bytes of the argument. */
	public int swap(int x)
	{
		// The mask stops the sign of the swapped low half from filling the top bits; 0x01020304
		// gives 0x04030201.
		return ((swap((short) x) << 16) | (swap((short) (x >> 16)) & 0xFFFF));
	}

	/* Swap the eight bytes of the argument. */
	public long swap(long x)
	{
		return (((long) swap((int) x) << 32) | ((long) swap((int) (x >> 32)) & 0xFFFFFFFFL));
		
	}
	 
	
}
