/*
 * Converts JDBC parameter values between Java types and two numeric date/time encodings: $HOROLOG,
 * which counts days from 1840-12-31 and seconds from midnight, and a tagged microsecond "Posix"
 * long. It also narrows numbers to int with range checks, decodes hex strings and checks date and
 * time strings. Each conversion takes a Calendar whose time zone turns instants into wall-clock
 * values; a null calendar usually falls back to s_TimeZone. NormalizedTime and TimestampFromDate
 * apply no offset when the calendar is null. The Posix encoders and decoders share one bit tag,
 * which the decoders remove by testing the sign. The string parsers accept only values that
 * survive a round trip through the date format.
 */
package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** 
 * Utility class for validation and formatting of JDBC parameters and methods
 */
public class ValidateNFormat {
    
    //cache validation indicators
    static final byte ITEM_UNDEF = -1;
    static final byte ITEM_PLACEHOLDER = 0;
    
    static final byte ITEM_ASCII = 1;
    static final byte ITEM_UNICODE = 2;
    static final byte ITEM_XUNICODE = 3;
    static final byte ITEM_POSINT = 4;
    static final byte ITEM_NEGINT = 5;
    static final byte ITEM_POSNUM = 6; 
    static final byte ITEM_NEGNUM = 7;
    static final byte ITEM_DOUBLE = 8;
    
    
    /**
     * 2^60, OR-ed into every non-negative Posix value by PosixFromTimestamp, PosixFromTime and
     * PosixFromHorolog, and removed again with XOR by the Posix decoders.
     */
    static final long TWO_SIXTY = 1152921504606846976L;
    /**
     * -2^60, which has bits 60 to 63 set. OR-ing it into a tagged negative value restores bits 61
     * and 62, so a value encoded with TWO_SIXTY_NEG_REV decodes back to the original negative
     * number. For example, -1 is encoded as 0x9FFFFFFFFFFFFFFF and decodes to -1 again.
     */
    static final long TWO_SIXTY_NEG = -1152921504606846976L;
    /**
     * Equals ~0x6000000000000000, so AND-ing it clears bits 61 and 62. It keeps bit 63, so an
     * encoded negative value stays negative, and the decoders can tell it apart from a positive
     * one by its sign.
     */
    static final long TWO_SIXTY_NEG_REV = -6917529027641081857L;
        
        
        //Convert to Integer
        static int normalizeToInt (Object value) throws SQLValidationException {
            // Every wide source type is first widened into tmplong. After the cast, the range
            // check compares the int with that long. For example, Long 3000000000 casts to
            // -1294967296, which differs, so the call fails. Double and Float lose their fraction
            // toward zero through longValue: 2.9 becomes 2.
            try {
                int outInt = 0;
                // -1 marks "no long intermediate". Integer, Short, Byte and Boolean never set it,
                // because they always fit in an int. A genuine long -1 also skips the check, but
                // it fits anyway.
                long tmplong = -1;
                
                if (value instanceof Integer) {
                    outInt = ((Integer) value).intValue();
                }
                else if (value instanceof String) {
                    // A numeric string can carry a fraction or an exponent. parseLongTruncate
                    // drops the fraction before the int range check runs.
                    tmplong = parseLongTruncate ((String) value);
                    outInt = (int) tmplong;
                }
                else if (value instanceof BigDecimal) {
                    tmplong = ((BigDecimal) value).longValue();
                    outInt = (int) tmplong;                  
                }
                else if (value instanceof BigInteger) {
                    tmplong = ((BigInteger) value).longValue();
                    outInt = (int) tmplong;                  
                }
                else if (value instanceof Double) {
                    tmplong = ((Double) value).longValue();
                    outInt = (int) tmplong;                   
                }
                
                else if (value instanceof Float) {
                    tmplong = ((Float) value).longValue();
                    outInt = (int) tmplong;                   
                }

                else if (value instanceof Long) {
                    tmplong = ((Long) value).longValue();
                    outInt = (int) tmplong;
                }
                else if (value instanceof Short) {
                    outInt = ((Short) value).intValue();
                }
                else if (value instanceof Byte) {
                    outInt = ((Byte) value).intValue();
                }
                
                else if (value instanceof Boolean) {
                    if (((Boolean) value).booleanValue()) {
                        outInt = 1;
                    }
                    else {
                        outInt = 0;
                    }
                }
                else { 
                    // Any other type, including null, lands here. The catch below turns it into an
                    // "Unsupported int conversion" error.
                    throw new Exception() ;
                }
           
                if (tmplong != -1 && outInt != tmplong) {
                    throw new SQLValidationException("(" + value.getClass().getName() + ": " + tmplong + ") out of range)");
                }
                return outInt;
              
            } catch (SQLValidationException e){  throw e; }
            catch (Exception ex) {
                throw new SQLValidationException("Unsupported int conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
            }
    }
        
        /**
         * Converts a numeric string to a long, truncating toward zero. Plain integers take the
         * Long.parseLong path.
         */
        static long parseLongTruncate(String value) throws SQLValidationException {
            long lng;
            try {
                lng = Long.parseLong(value);
            }
            catch (Exception ex) {
                // Reached for fractions, exponents or values outside the long range. ROUND_DOWN
                // truncates toward zero: "12.9" gives 12, "-12.9" gives -12, "1e3" gives 1000. A
                // non-numeric string makes the BigDecimal constructor throw NumberFormatException,
                // which is not caught here.
                BigDecimal bd = new BigDecimal(value).setScale(0,BigDecimal.ROUND_DOWN);
                lng = bd.longValue();
                BigDecimal tmpBd = new BigDecimal(lng);
                // longValue keeps only the low-order bits of a too-large value. Rebuilding a
                // BigDecimal from the long and comparing it with the truncated value detects that
                // loss.
                if (tmpBd.compareTo(bd) != 0) {
                    throw new SQLValidationException("(" + value.getClass().getName() + ": " + lng + ") out of Long range)");
                }

            }
            return lng;
       }
       
        /**
         * Two hex characters make one byte, high nibble first: "0aFf" gives {0x0A, (byte)0xFF}.
         * The input must have an even length, because each step reads charAt(i+1).
         */
        static byte[] hexStringToByteArray(String s) {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                     + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        }    
        
    static Time parseTimeStringToTime(String st, Calendar cal) throws Exception {
            
            String format = "HH:mm:ss";
            TLSimpleDateFormat dateFormat = new TLSimpleDateFormat(format);
            // The position of the first colon picks the branch. With no colon, the string is tried
            // as $HOROLOG seconds since midnight. If that number fails to parse, the code falls
            // through to the pattern parse.
            int indexTime = st.indexOf(":");
            // Time with int format 
            if(indexTime == -1) {
                try {
                    BigDecimal bd = new BigDecimal(st);
                    return TimeFromHorolog(bd, cal);
                } catch (Exception ex) {  }
                  
            }
            else if (indexTime > 3) {
                // Keeps only the text from two characters before the first colon, which drops a
                // leading date. For "2009-05-09 08:44:55" the colon is at index 13, so the text
                // from index 10 is trimmed to "08:44:55".
                st = st.substring(indexTime - 3, st.length()).trim();
            }
            
            Date d;
            try{
                if(cal != null)
                    dateFormat.setCalendar(cal);
                
                d = dateFormat.parse(st);
            } catch (ParseException e) {
                try {
                    String[] sOut = st.split(Pattern.quote(":"));
                    int size = sOut.length;
                    
                    // Shortens the pattern to the number of colon-separated fields: 2 fields give
                    // "HH:mm" (5 characters) and 1 field gives "HH".
                    format = format.substring(0, size * 3 - 1);
                    dateFormat = new TLSimpleDateFormat(format);
                    if(cal != null)
                        dateFormat.setCalendar(cal);
                    d = dateFormat.parse(st); 
                } catch (ParseException ex) {
                    throw new Exception ("Invalid Time: String cannot convert to Time" + ": " + ex.getMessage());
                }
            }
            // Any fraction after the dot is not part of the pattern. getMilliSeconds adds it here,
            // as at most three digits.
            return new Time (d.getTime() + getMilliSeconds(st));  //Add milliseconds
    }
        
         /**
         * Converts a Posix timemillisecond to a $HOROLOG format.
         * @param time Posix timemillisecond 
         * @return time in $HOROLOG format
         */
        static int HorologFromTime(long time, Calendar calendar) {
            // Returns whole seconds since local midnight.
            long offset;	
            Timestamp ts = new Timestamp(time);
            // Timestamp keeps the sub-second part of the millisecond value in its nanos. Zeroing
            // the nanos and reading getTime back drops that part, so the result is exact seconds.
            if (ts.getNanos() > 0) {
                ts.setNanos(0);
                time = ts.getTime();
            }
            if (null == calendar)
                offset = (long) s_TimeZone.getOffset(time);
            
            else
                offset = (long) (calendar.getTimeZone().getOffset(time));	
            // 3600*24*1000 = 86400000, //seconds-day = 86400, //milliseconds-day = 86400000
            int horolog = (int) ((offset + time) % ONE_DAY / 1000);
            // For instants before 1970 the remainder is negative. For example, time -1000 with
            // offset 0 gives -1, and adding 86400 turns it into 86399, which is 23:59:59.
            if (horolog < 0)
                horolog = (86400 + horolog);
            return horolog;
        }
    
        static java.sql.Time TimeFromHorolog(int horolog, Calendar calendar) {
            // At most 86399 * 1000 = 86,399,000 milliseconds, so an int is enough for any in-range
            // horolog.
            int time = horolog * 1000;	
            
            TimeZone tz;
            if (null == calendar)
                tz = s_TimeZone;
            else
                tz = calendar.getTimeZone();	
            
            // Subtracting the zone offset turns the wall-clock time on 1970-01-01 into a UTC
            // instant. Example: horolog 3600 in a fixed UTC+1 zone gives 3,600,000 - 3,600,000 =
            // 0.
            int offset = tz.getOffset(time);
            int offsetBefore = tz.getOffset(time - ONE_DAY);
            int offsetAfter = tz.getOffset(time + ONE_DAY);
            // Offsets a day apart that differ mean a daylight-saving change is near. In that case
            // the offset is read again at a point an hour past the estimate, in the direction of
            // the change, so the side of the transition is chosen from the local time.
            if (offsetBefore == offsetAfter) {
                time -= offset;
            }
            else if (offsetBefore > offsetAfter) {
                time -= tz.getOffset(time - offset + ONE_HOUR);
            }
            else {
                time -= tz.getOffset(time - offset - ONE_HOUR);
            }
            
            return new Time(time);
        }
    
        static java.sql.Time TimeFromHorolog(BigDecimal horolog, Calendar calendar) {
            // Turns fractional seconds into milliseconds and drops anything finer: 1.2345 becomes
            // 1234 ms. The zone handling below matches the int overload.
            int time = horolog.scaleByPowerOfTen(3).intValue();	
            
            TimeZone tz;
            if (null == calendar)
                tz = s_TimeZone;
            else
                tz = calendar.getTimeZone();	
            
            int offset = tz.getOffset(time);
            int offsetBefore = tz.getOffset(time - ONE_DAY);
            int offsetAfter = tz.getOffset(time + ONE_DAY);
            if (offsetBefore == offsetAfter) {
                time -= offset;
            }
            else if (offsetBefore > offsetAfter) {
                time -= tz.getOffset(time - offset + ONE_HOUR);
            }
            else {
                time -= tz.getOffset(time - offset - ONE_HOUR);
            }
            
            return new Time(time);
        }
        
        static java.sql.Date DateFromHorolog(int horolog, Calendar calendar) {
        // Midnight UTC of the given day. For example, horolog 47117 gives 0, which is 1970-01-01.
        long time = HOROLOG_ZERO + ((long) horolog) * ONE_DAY;	
        java.sql.Date dd;
        if (null != calendar) {
            // toString renders the date in the default zone, adding back an offset close to the
            // one just subtracted. The extra hour keeps the rendering on the intended day even
            // when the offset on that date is up to an hour smaller than the current offset, for
            // example across daylight saving.
            time += ONE_HOUR;
            
            time -= ((long)s_TimeZone.getOffset(new Date().getTime()));
            dd = new java.sql.Date(time);
            
            String sTemp = dd.toString();
            
            String[] dt = sTemp.split("-", 3);
            // The clone keeps the caller's calendar unchanged by clear and set. The year, month
            // and day are rebuilt as midnight in the calendar's zone and then passed through
            // valueOf, which yields default-zone midnight of the date that toString shows.
            Calendar mycal = (Calendar)calendar.clone();	
            mycal.clear();
    		mycal.set(Calendar.YEAR, Integer.valueOf(dt[0]));
    		mycal.set(Calendar.MONTH, Integer.valueOf(dt[1]) - 1);
    		mycal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dt[2]));
            dd = new java.sql.Date(mycal.getTime().getTime());
            dd = java.sql.Date.valueOf(dd.toString());
        }
        else {
            // Without a calendar, subtracting the default zone's offset turns UTC midnight into
            // default-zone midnight.
            time -= ((long)s_TimeZone.getOffset(time));
            dd = new java.sql.Date(time);		
        }
        return dd;
    }
    
         /**
         * Converts a Posix timestamp to a Posix format.
         * @param ts Posix timestamp 
         * @param calendar time zone
         * @return posix format
         */
        static long PosixFromTimestamp(Timestamp ts, Calendar calendar) {
            long offset;	
            long time = ts.getTime();
            int nanos = ts.getNanos();
            
            if (null == calendar)
                offset = (long) s_TimeZone.getOffset(time + s_TimeZone.getOffset(time));
            else
                offset = (long) calendar.getTimeZone().getOffset(time + calendar.getTimeZone().getOffset(time));	
            
            // Local wall-clock time in microseconds. Only the sub-millisecond part of the nanos is
            // added, because getTime already holds the milliseconds. For example, nanos
            // 123,456,789 add 456 µs.
            long posix = (time + offset) * 1000;
            if (nanos > 0) {
                if (nanos != (nanos / 1000000) * 1000000) {
                    posix += (long) ((nanos - ((nanos / 1000000) * 1000000)) / 1000);
                }
            }
            if (posix < 0)
                return (posix & TWO_SIXTY_NEG_REV);
              else
                return (posix | TWO_SIXTY);
        }

        static java.sql.Date DateFromPosix(long posix, Calendar calendar) {
            long time;
            if (posix >= 0)
                time = posix ^ TWO_SIXTY;
              else
                time = posix | TWO_SIXTY_NEG;

            // After the tag is removed, the value is in microseconds. Dividing by 1000 gives
            // milliseconds, and subtracting the zone offset turns local time into an instant. The
            // time of day is kept, not cut to midnight.
            time = time / 1000;	
            time -= calendar == null ?
                    s_TimeZone.getOffset(time - s_TimeZone.getOffset(time)) :
                    calendar.getTimeZone().getOffset(time - calendar.getTimeZone().getOffset(time));	
            return new java.sql.Date(time); 	
        }

        static Time TimeFromPosix(long posix, Calendar calendar) {
            long time;
            if (posix >= 0)
                time = posix ^ TWO_SIXTY;
              else
                time = posix | TWO_SIXTY_NEG;

            // Keeps only the part of the day, so the result falls on 1970-01-01. The sign fix maps
            // pre-1970 remainders into [0, ONE_DAY).
            time = time / 1000 % ONE_DAY;
            if (time < 0L)
                time += ONE_DAY;
            int offset = 0;	
            offset = calendar == null ?
                    s_TimeZone.getOffset(time - s_TimeZone.getOffset(time)) :
                    calendar.getTimeZone().getOffset(time - calendar.getTimeZone().getOffset(time));
            time -= offset;
            return new Time(time); 	
        }

        /**
         * Converts a posix time stamp to Timestamp in the default time zone.
         * @param posix date and time in microseconds since January 1, 1970 12 AM GMT
         * @param calendar the calendar that provides a timezone
         * @return the Timestamp value
         */
        static Timestamp TimestampFromPosix(long posix, Calendar calendar) {
            long time;
            Timestamp timestmp;
            
            // Test for post or prior to the start of the epoch time
            // Use a mask for +/- numbers
            if (posix >= 0)
                time = posix ^ TWO_SIXTY;
              else
                time = posix | TWO_SIXTY_NEG;    

            // Sub-second microseconds converted to nanoseconds. Example: 1,500,123,456 µs gives
            // 123,456,000 ns and 1,500,123 ms, and setNanos later turns that into .123456.
            long xNano = ((time % 1000000) * 1000);

            // get milliseconds
            time /= 1000;
            
            // A negative remainder means the instant is before 1970 with a fraction. The nanos are
            // made positive and the milliseconds are floored to the whole second below. Example:
            // -1,500,000 µs gives 500,000,000 ns and -2000 ms, which together make -1.5 s.
            if (xNano < 0) {
                xNano = 1000000000L + xNano;
                time = (time / 1000 - 1) * 1000 ;
            }	
            
            TimeZone tz;
            if (null == calendar)
                tz = s_TimeZone;
            else
                tz = calendar.getTimeZone();	
            // Zone handling is the same as in TimeFromHorolog, including the re-check near a
            // daylight-saving change.
            int offset = tz.getOffset(time);
            int offsetBefore = tz.getOffset(time - ONE_DAY);
            int offsetAfter = tz.getOffset(time + ONE_DAY);
            if (offsetBefore == offsetAfter) {
                time -= (long)offset;
            }
            else if (offsetBefore > offsetAfter) {
                time -= (long)tz.getOffset(time - offset + ONE_HOUR);
            }
            else {
                time -= (long)tz.getOffset(time - offset - ONE_HOUR);
            }	

            timestmp = new Timestamp(time);
            // setNanos replaces the millisecond fraction that Timestamp took from time with the
            // full microsecond precision.
            if (0 != xNano) {
                timestmp.setNanos((int)xNano);
            }
            return timestmp;
        }

        /**
         * Converts a timestamp to a Time in HOROLOG format.
         * @param ts captured the Timestamp
         */
        static java.math.BigDecimal TimeHorologFromTimestamp(Timestamp ts, Calendar calendar) {
            long offset;
            long ticks = ts.getTime();
            if (null == calendar)
                offset = (long) s_TimeZone.getOffset(ticks);
            
            else
                offset = (long) (calendar.getTimeZone().getOffset(ticks));	
            
            // Milliseconds since local midnight, moved into [0, 86,400,000) for pre-1970 instants.
            int horolog = (int)((offset + ticks) % ONE_DAY);
            if (horolog < 0)
                horolog = 86400000 + horolog;
            
            // Seconds with three decimals, plus the nanoseconds below one millisecond. Example:
            // local 10:00:00.123456789 gives 36000.123 + 0.000000456789 = 36000.123456789.
            return new BigDecimal(horolog).scaleByPowerOfTen(-3).add(new BigDecimal (ts.getNanos() % 1000000).scaleByPowerOfTen(-9));
            
        }
      
         /**
         * Converts a Time to a time of day in HOROLOG format.
         * @param time captured the Time
         * @param calendar captured the Calendar
         */
        static java.math.BigDecimal TimeHorologFromTime(Time time, Calendar calendar) {
            long offset;
            long ticks = time.getTime();
            if (null == calendar)
                offset = (long) s_TimeZone.getOffset(ticks);
            
            else
                offset = (long) (calendar.getTimeZone().getOffset(ticks));	
            
            int horolog = (int)((offset + ticks) % ONE_DAY);
            if (horolog < 0)
                horolog = 86400000 + horolog;
            
            // Same as TimeHorologFromTimestamp but without the nanos: 10:00:00.123 gives
            // 36000.123.
            return new BigDecimal(horolog).scaleByPowerOfTen(-3);
            
        }
        
        static int HorologFromDate(long time, Calendar calendar) {
        long offset;
	if (null == calendar)
            offset = (long) s_TimeZone.getOffset(time);
        else
            offset = (long) (calendar.getTimeZone().getOffset(time));	
	
        // The day is counted on the local calendar, so the zone offset is added first. Example:
        // time 0 with offset 0 gives delta 4,070,908,800,000, which is day 47117.
        time += offset;
        long delta = time-HOROLOG_ZERO; //milliseconds since 1840-12-31
        int date = (int)(delta/ONE_DAY); // days since 1840-12-31

        // Integer division truncates toward zero. For a negative delta that is not a whole day,
        // one is taken off so the count floors. For example, -1 ms becomes day -1, not 0.
        if (delta%ONE_DAY < 0)
            --date; // Do the before epoch correction
            
        return date;
    }
            
        
          /**
         * Converts a time in milliseconds to Posix format.
         * @param time time in milliseconds
         * @param nanos nanoseconds.
         * @return time in Posix format
         */
        static long PosixFromTime(long time, int nanos, Calendar calendar) {
            // Same encoding as PosixFromTimestamp, but the offset is read directly at time, and
            // the nanos come in as a separate argument.
            long offset;
            if (null == calendar)
                offset = (long) s_TimeZone.getOffset(time);
            else
                offset = (long) (calendar.getTimeZone().getOffset(time));	
            
            long posix = (time + offset) * 1000;
            if (nanos > 0) {
                if (nanos != (nanos / 1000000) * 1000000) {
                posix += (long)((nanos - ((nanos / 1000000) * 1000000))/1000);
                }
            }
            if (posix < 0)
              return (posix & TWO_SIXTY_NEG_REV);
            else
              return (posix | TWO_SIXTY);
        }
            
        static long NormalizedTime(long time, Calendar calendar) {
            // With no calendar no offset is applied, and the default zone is not used. The result
            // is whole seconds, truncated toward zero.
            long offset = 0;
            if (null != calendar) 
                offset = (long) (calendar.getTimeZone().getOffset(time));	
            return (offset + time)/1000;
        }
        
        //get the Time of milliseconds 
        static long parseTimeString(String st) throws Exception {
            String format = "HH:mm:ss";
            TLSimpleDateFormat dateFormat = new TLSimpleDateFormat(format);
            // Midnight parsed with the same format gives the base. The difference from it is the
            // time of day, whatever epoch and zone the format uses.
            Date midnight = dateFormat.parse("00:00:00");
            long dtime;
            Date d;
            try{
                d = dateFormat.parse(st);
            } catch (ParseException e) {
                try {
                    String[] sOut = st.split(Pattern.quote(":"));
                    int size = sOut.length;
                    
                    format = format.substring(0, size * 3 - 1);
                    dateFormat = new TLSimpleDateFormat(format);
                    d = dateFormat.parse(st); 
                } catch (ParseException ex) {
                    throw new Exception ("Invalid Time: String cannot convert to Time" + ": " + ex.getMessage());
                }
            }
            dtime = d.getTime() - midnight.getTime();
            // Rejects any parse that lands outside one day. Example: "08:44:55.12" gives
            // 31,495,000 plus 120 from the fraction, which is 31,495,120.
            if (dtime>=0 && dtime < ONE_DAY)
                return (dtime + getMilliSeconds(st));
            
            throw new Exception("Invalid Time: " + "String exceeded valid time!");
        }
        
        //get the valid Time
        static String getTimeString(String st) throws Exception {
            // Follows the same parse and range rules as parseTimeString. It returns the text
            // reformatted with whichever pattern succeeded, so the fraction is dropped and the
            // field count follows that pattern.
            String format = "HH:mm:ss";
            TLSimpleDateFormat dateFormat = new TLSimpleDateFormat(format);
            Date midnight = dateFormat.parse("00:00:00");
            long dtime;
            Date d;
            try{
                d = dateFormat.parse(st);
            } catch (ParseException e) {
                try {
                    String[] sOut = st.split(Pattern.quote(":"));
                    int size = sOut.length;
                    
                    format = format.substring(0, size * 3 - 1);
                    dateFormat = new TLSimpleDateFormat(format);
                    d = dateFormat.parse(st); 
                } catch (ParseException ex) {
                    throw new Exception ("Invalid Time: String cannot convert to Time" + ": " + ex.getMessage());
                }
            }
            dtime = d.getTime() - midnight.getTime();
            if (dtime>=0 && dtime < ONE_DAY)
                return(dateFormat.format(d));
            
            throw new Exception("Invalid Time: " + "String exceeded valid time!");
        }
        //check the date is valid
        static String getDateString(String st) throws Exception {
            TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
            
            Date d = dateFormat.parse(st);
            String sRet = dateFormat.format(d);
            // If the round trip differs only in padding, such as "2009-5-9", the date is still
            // accepted when the day and month numbers survived. A day that rolled into the next
            // month, or a month into the next year, is rejected.
            if(st.compareToIgnoreCase(sRet) == 0)
                return sRet;
            // Fewer than three dash-separated parts goes straight to the exception.
            String[] sOut = st.split(Pattern.quote("-"));
            if(sOut.length > 2)
            {
                int day = Integer.parseInt(sOut[2]);
                int sRetDay = Integer.parseInt(sRet.split("-")[2]);
                if(day == sRetDay && Integer.parseInt(sOut[1]) == Integer.parseInt(sRet.split("-")[1]))
                    return sRet;
            }
            
            throw new SQLValidationException ("Invalid Date String format: " + "Not valid day!");
        }
        
        //check the date string is valid and return the date in milliseconds
        static long parseDateStringToTicks(String st) throws Exception {            
            // Validates in the same way as getDateString, but returns the parsed date in
            // milliseconds.
            TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
            Date d = dateFormat.parse(st);
            
            String sRet = dateFormat.format(d);
            if(st.compareToIgnoreCase(sRet) == 0)
                return d.getTime();
            String[] sOut = st.split(Pattern.quote("-"));
            if(sOut.length > 2)
            {
                int day = Integer.parseInt(sOut[2]);
                int sRetDay = Integer.parseInt(sRet.split("-")[2]);
                if(day == sRetDay && Integer.parseInt(sOut[1]) == Integer.parseInt(sRet.split("-")[1]))
                    return d.getTime();
            }
            
            throw new SQLValidationException ("Invalid Date String format: " + "Not valid day!");
        }
        
        //change 2009-5-31 to 2009-05-31
        static Timestamp parseTimestampStringToTimestamp(String st, int tzoffset, Calendar cal) throws Exception{
            Timestamp ts = null;
            String stTimestamp = null;
            //2009-5-9 8:44:55.111
            //2009-5-9
            //8:44:55.111
            
            String[] splitDate = st.split(" ");
            if(splitDate.length > 1) {
                stTimestamp = getDateString(splitDate[0]) + " " + getTimeString(splitDate[1]);
            }
            else {
                // indexOf returns -1 with no dash, or 0 or 1 for a leading minus sign. Either way
                // the text is taken as a number or a time, not a date.
                if(st.indexOf("-") < 2) {
                    if (!st.contains(":")){
                        // numeric value: $HOROLOG date if in range, otherwise Posix
                        long horolog = Long.parseLong(st);
                        // The value is read as a $HOROLOG day count only inside this range. Any
                        // other whole number is read as a tagged Posix value. A decimal makes
                        // Long.parseLong throw.
                        if (horolog <= 2980013L && horolog >= -672045L){
                            ts = TimeStampFromHorolog (horolog, cal);
                        } else {
                            ts = TimestampFromPosix(horolog, cal);                            
                        }
                        return ts;
                    } else {
                        ts = parseTimeStringToTimestamp(st, tzoffset, cal);
                        return ts;
                    }
                }
                else {
                    stTimestamp = getDateString(splitDate[0]);
                    
                } 
            }
            // The pattern is cut to the length of the rebuilt text: "2009-05-09" uses
            // "yyyy-MM-dd", and a 16-character date and time uses "yyyy-MM-dd HH:mm".
            String format = "yyyy-MM-dd HH:mm:ss";
            format = format.substring(0, stTimestamp.length());
            TLSimpleDateFormat tsFormat = new TLSimpleDateFormat(format);
            
            if(cal != null)
                tsFormat.setCalendar(cal);
            
            Date d = tsFormat.parse(stTimestamp);
            ts = new Timestamp(d.getTime());
            // The fraction comes from the original text, because the rebuilt time string has none:
            // ".111" gives 111,000,000 ns, and no dot gives 0.
            ts.setNanos(getNanoSeconds(st));
            return ts;
        }
        
        public static Timestamp TimeStampFromHorolog(long horolog, Calendar calendar) {	
            // Midnight UTC of the given day minus the zone offset at that moment gives midnight in
            // the calendar's zone, or in the default zone when the calendar is null.
            long time = HOROLOG_ZERO + horolog * ONE_DAY;	
            long offset;
            if (null == calendar)
                offset = (long) s_TimeZone.getOffset(time);
            
            else
                offset = (long) calendar.getTimeZone().getOffset(time);	
            return new Timestamp(time - offset);		
        }
    
        public static long PosixFromHorolog(long horolog) {
        // Microseconds since 1970-01-01 ($H 47117), tagged as in PosixFromTime.
        long posix = (horolog - 47117) * 86400000000L;
        return (posix < 0) ? (posix & TWO_SIXTY_NEG_REV) : (posix | TWO_SIXTY);
    }
        
         /**
         * Converts the timestamp to the same wall-clock time read in the calendar's time zone,
         * keeping its nanoseconds.
         * @param ts the timestamp.
         * @param calendar calendar providing the time zone.
         * @return the normalized timestamp.
         */
        static Timestamp TimestampNormalize(Timestamp ts, Calendar calendar) {
            
        if (null == calendar)
            return ts;
        
        TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setCalendar(calendar);
        // The wall clock is formatted to whole seconds in the calendar's zone. valueOf reads it
        // back in the default zone, so the instant moves by the difference between the two zones.
        // Example: 12:00 UTC with a UTC+2 calendar and a UTC default gives 14:00.
        String sValue = dateFormat.format(ts);
        Timestamp tsRet = Timestamp.valueOf(sValue);
        // valueOf got no fraction, so the original nanos are copied across.
        tsRet.setNanos(ts.getNanos());
        return tsRet;
        }
        
        static Timestamp TimestampFromDate(java.sql.Date dt, Calendar calendar) {
            long time = dt.getTime();
            long offset = 0;
            if (null != calendar)
                offset = (long) (calendar.getTimeZone().getOffset(time));	
            // Adds the calendar's offset. With a null calendar the instant is returned unchanged.
            return new Timestamp(time + offset);
        }
        
        static Timestamp TimestampFromTime(Time time, int nanos, Calendar calendar) {
            long ticks = time.getTime();
            long offset;
            if (null == calendar)
               offset = (long) s_TimeZone.getOffset(ticks);
            else
               offset = (long) calendar.getTimeZone().getOffset(ticks);	
            Timestamp ts = new Timestamp(ticks + offset);
            // Only a positive nanos value replaces the fraction that getTime produced.
            if (nanos > 0)
               ts.setNanos(nanos);
            return ts;
        }
       
        static Timestamp parseTimeStringToTimestamp(String st, int svrTimezone, Calendar cal)throws Exception{
            // getTimeString both validates the time and normalizes its format before today's date
            // is put in front of it.
            String stime = getTimeString(st);
            String sDate = getCurrentDate(svrTimezone) + " " + stime;
            try{
                TLSimpleDateFormat tsFormat = new TLSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                
                if(cal != null)
                    tsFormat.setCalendar(cal);
                Date d = tsFormat.parse(sDate);
                Timestamp ts = new Timestamp(d.getTime());
                ts.setNanos(getNanoSeconds(st));
                return ts;
            }catch (Exception e) { throw new Exception ("Invalid Time format conversion to Timestamp!");}
        }
        
        
        static String getCurrentDate(int svrTimezone) {
            TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
            
            // svrTimezone is in minutes and is subtracted from the current time. For example, 60
            // moves the clock back 3,600,000 ms before the date is formatted.
            long lgTime = System.currentTimeMillis() - svrTimezone*60*1000;
            return dateFormat.format(new Date(lgTime));
        }
        
        
        //get the milli seconds 
        static int getMilliSeconds(String value) {
            int millisec = 0;
            // Only the segment after the first dot counts. It is padded with zeros and cut to
            // three digits: "1.5" gives 500 and "1.123456" gives 123. A non-numeric fraction gives
            // 0.
            String[] sOut = value.split(Pattern.quote("."));
            if (sOut.length > 1) {
                try{
                    String st = sOut[1] + "000";
                    st = st.substring(0, 3);
                    millisec = Integer.parseInt(st);
                }catch(Exception e) {}
            }
            return millisec;
        }
        
        // get the nanoseconds 
        static int getNanoSeconds(String value) {
            int nanosec = 0;
            String[] sOut = value.split(Pattern.quote("."));
            if (sOut.length > 1) {
                try{
                    // Same as getMilliSeconds but to nine digits: ".111" gives 111,000,000.
                    String st = sOut[1] + "000000000";
                    st = st.substring(0, 9);
                    nanosec = Integer.parseInt(st);
                }catch(Exception e) {}
            }
            return nanosec;
        }
    
    static boolean isIntegerValue(BigDecimal bd)
    {
      // Zero is accepted whatever its scale. Otherwise, trailing zeros are stripped before the
      // scale test, so 12.00 counts as an integer and 12.5 does not.
      return bd.signum() == 0 || bd.scale() <= 0 || bd.stripTrailingZeros().scale() <= 0;
    }
    
        /**
         * 86,400,000 milliseconds, used both as a modulus for the time of day and as a step for
         * day counts.
         */
        private static final long ONE_DAY = 3600L*24L*1000L;
        private static final long ONE_HOUR = 3600L*1000L;
        /**
         * Read once when the class initializes. It is the fallback zone wherever a null calendar
         * is passed, so a later change of the JVM default zone is not seen here.
         */
        private static final TimeZone s_TimeZone = TimeZone.getDefault();
        /**
         * Midnight UTC at the start of 1840-12-31, which is $HOROLOG day 0 and 47117 days before
         * 1970-01-01.
         */
        private static final long HOROLOG_ZERO = -4070908800000L;
}
