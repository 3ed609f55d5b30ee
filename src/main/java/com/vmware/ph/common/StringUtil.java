package com.vmware.ph.common;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class StringUtil
{
   /**
    * Indexed by nibble value 0..15.
    */
   private static final char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

   /**
    * Both separators are read once, when the class loads.
    */
   public static final String newLine = System.getProperty("line.separator");
   public static final String fileSeparator = System.getProperty("file.separator");
   public static final Charset UTF8 = Charset.forName("UTF-8");

   /**
    * String 's1' 'equals' String 's2' taking into account that either 's1' or 's2'
    *  could be a null reference.
    */
   public static boolean equalStrings (String s1, String s2)
   {
      boolean res = false;

      if (null == s1)
      {
         if (null == s2)
         {
            // null==s1 && null==s2
            res = true;
         }
      }
      else
      {
         res = s1.equals (s2); // s1 != null, but we don't know about s2
      }

      return res;
   }

   /**
    * A null s2 counts as contained in any string. A null s1 contains only a null s2.
    */
   public static boolean contains (String s1, String s2)
   {
      boolean res = false;

      if (null == s1)
      {
         if (null == s2)
         {
            // null==s1 && null==s2
            res = true;
         }
      }
      else // s1 != null, but we don't know about s2
      {
         if (null == s2)
         {
            // anything contains a null 
            res = true;
         }
         else
         {
            res = s1.contains (s2); // both s1 != null && s2 != null
         }
      }

      return res;
   }

   /**
    * Trims a string
    * @param s     string to trim
    * @param keepLeading   leave intact so many symbols in the beginning of "s"
    * @param keepTrailing  leave intact so many symbols at the end of "s"
    *
    * @return trimmed string. If the length of source is not more than keepLeading +3+ keepTrailing, then the same string 's' is returned 
    */
   public static String trimMiddle (String s, int keepLeading, int keepTrailing)
   {
      String res = s;
      int len = s.length ();
      String dots = "...";
      if (len > keepLeading + dots.length () + keepTrailing)
      {
         res = s.substring (0, keepLeading) + dots +
                  s.substring (len - keepTrailing, len);
      }
      return res;
   }
   
   /**
    * Retains first/last 25% (at most 5 symbols each) of string 's', dots in the middle.
    * Strings of length 10 or less become "...".
    * 
    * Example:  "this is a long string" -> "this ...tring"
    */
   public static String obfuscate (String s)
   {
      String res = "...";
      int len = s.length ();
      int chunkSize = Math.min (5, len/4);
      if (10 < len)
      {
         res = trimMiddle (s, chunkSize, chunkSize);
      }
      return res;
   }

   /**
    * Hours do not wrap into days, and %02d widens past 99. Example: 3723004 ms gives
    * "01:02:03.004".
    */
   public static String toTimeInterval (long l)
   {
      long hr = TimeUnit.MILLISECONDS.toHours (l); // will be > 0 if > 1 hour
      long min = TimeUnit.MILLISECONDS.toMinutes (l - TimeUnit.HOURS.toMillis (hr));
      long sec = TimeUnit.MILLISECONDS.
               toSeconds (l - TimeUnit.HOURS.toMillis (hr) - TimeUnit.MINUTES.toMillis (min));
      long ms = TimeUnit.MILLISECONDS.toMillis (l - TimeUnit.HOURS.toMillis (hr) -
               TimeUnit.MINUTES.toMillis (min) - TimeUnit.SECONDS.toMillis (sec));

      return String.format ("%02d:%02d:%02d.%03d", hr, min, sec, ms);
   }

   public static boolean isEmptyOrNull (String s)
   {
      boolean isNull = s == null;
      // The ternary keeps s.isEmpty() from running on null.
      boolean isEmpty = isNull ? true : s.isEmpty ();
      return isNull || isEmpty;
   }
   
   public static boolean isTrimmedEmptyOrNull (String s)
   {
      boolean result = isEmptyOrNull (s);
      if (!result)
      {
         // trim() strips every char up to U+0020, so control characters count as blank too.
         result = s.trim ().isEmpty ();
      }
      return result;
   }
   
   public static String toStringUsingReflection (Object o, ToStringStyle style,
                                                 String ... excludeFields)
   {
      ReflectionToStringBuilder reflectionToStringBuilder =
               new ReflectionToStringBuilder (o, style);
      reflectionToStringBuilder.setAppendStatics (true);
      reflectionToStringBuilder.setAppendTransients (true);
      reflectionToStringBuilder.setExcludeFieldNames (excludeFields);
      return reflectionToStringBuilder.toString ();
   }

   public static String toStringMultilineUsingReflection (
                           Object o,
                           String ... excludeFields)
   {
      return toStringUsingReflection (o, ToStringStyle.MULTI_LINE_STYLE, excludeFields);
   }

   public static String toStringShortPrefixUsingReflection (
                           Object o,
                           String ... excludeFields)
   {
      return toStringUsingReflection (o, ToStringStyle.SHORT_PREFIX_STYLE, excludeFields);
   }

   public static String toStringSimpleUsingReflection (
                           Object o,
                           String ... excludeFields)
   {
      return toStringUsingReflection (o, ToStringStyle.SIMPLE_STYLE, excludeFields);
   }

   public static String toString (Object ... methodArguments)
   {
      StringBuilder sb = new StringBuilder ();
      for (int i = 0; i < methodArguments.length; i++)
      {
         if (i != 0)
         {
            sb.append (", ");
         }
         try
         {
            // calling toString (methodArguments[i]) will lead to infinite recursion
            sb.append (methodArguments[i]);
         }
         catch (Throwable t)
         {
            // 'methodArguments[i]' may be a Proxy class
            sb.append ("<failed to evaluate. Is this object a Proxy?>");
         }
      }
      return sb.toString ();
   }

   public static String toHexString (byte b)
   {
      int i = b;
      // Masking before the shift discards the sign extension of negative bytes. Example: (byte)-1
      // gives hi=15 and lo=15, which is "FF".
      int hi = (i & 0xF0) >>> 4;
      int lo = (i & 0x0F);
      return new String (new char[]{
         hexChar[hi], hexChar[lo]
      }).intern ();
   }

   public static String[] toHexString (byte[] b)
   {
      String[] result = new String[b.length];
      for (int i = 0; i < result.length; i++)
      {
         result[i] = toHexString (b[i]);
      }
      return result;
   }

   /**
    * A depth of 0 or less adds no indent. Only "\n" starts a new indented line, so a trailing "\n"
    * leaves a bare indent at the end.
    */
   public static String indent (String text, int depth, boolean indentFirstLine)
   {
      StringBuffer indentBuf = new StringBuffer ();
      while (depth-- > 0)
      {
         indentBuf.append ("\t");
      }
      String indent = indentBuf.toString ();

      StringBuffer sb = new StringBuffer ();
      if (indentFirstLine)
      {
         sb.append (indent);
      }
      sb.append (null == text ? "null" : text.replace ("\n", "\n" + indent));

      return sb.toString ();
   }

   /**
    * Argument order does not matter because of abs. Example: a diff of 90061001 ms gives
    * "P1D1H1M1.001S", 500 ms gives "P0.5S", and 0 gives "P0.0S".
    */
   public static String periodToString (long start, long end)
   {
      long diff = Math.abs (end - start);

      long diffMillis = diff % 1000;
      long diffSeconds = (diff / 1000) % 60;
      long diffMinutes = (diff / (60 * 1000)) % 60;
      long diffHours = (diff / (60 * 60 * 1000)) % 24;
      // 24*60*60*1000 = 86,400,000, which still fits in int.
      long diffDays = (diff / (24 * 60 * 60 * 1000));

      assert diffHours < 24;
      assert diffMinutes < 60;
      assert diffSeconds < 60;
      assert diffMillis < 1000;

      // generate ISO-8601-like duration string
      String res = "";
      if (0 < diffDays)
      {
         res += "" + diffDays + "D";
      }

      if (0 < diffHours)
      {
         res += diffHours + "H";
      }

      if (0 < diffMinutes)
      {
         res += diffMinutes + "M";
      }

      boolean hasSeconds = 0 < diffSeconds;
      if (hasSeconds)
      {
         res += diffSeconds;
      }

      boolean hasMillis = 0 < diffMillis;
      if (hasMillis)
      {
         if (!hasSeconds)
         {
            // Keeps a leading digit before the dot when the whole seconds are 0.
            res += "0";
         }

         // Left-pads to three digits, so 5 ms becomes "005" and not "5".
         String sDiffMillis = "000" + diffMillis;
         sDiffMillis =
                  sDiffMillis.substring (sDiffMillis.length () - 3);

         // remove trailing zeroes (and always leave at least one digit after dot, even if it is "zero")
         if (sDiffMillis.endsWith ("0"))
         {
            sDiffMillis = sDiffMillis.substring (0, sDiffMillis.length () - 1);
         }
         if (sDiffMillis.endsWith ("0"))
         {
            sDiffMillis = sDiffMillis.substring (0, sDiffMillis.length () - 1);
         }
         res += "." + sDiffMillis;
      }

      if (hasMillis || hasSeconds)
      {
         // any seconds _or fraction thereof_ present
         res += "S";
      }

      if (res.isEmpty ())
      {
         // zero duration
         res = "0.0S";
      }

      return "P" + res;
   }

   /**
    * Finds the last 'subStr' in 'str' and returns the leftover
    * 
    * @param subStr             {@code String} which is searched for
    * @param str                {@code String} in which the last index is searched for
    * @return                   {@code String} - subString of input string.
    *                           If 'str' does not contain 'subStr', or 'subStr' is empty,
    *                           then the return value equals to the 'str' parameter. 
    */
   public static String afterLast (String subStr, String str)
   {
      String result = str;

      int lastIndex = str.lastIndexOf (subStr);
      int lenStr = str.length ();
      // An empty subStr makes lastIndexOf return str.length(). Example: afterLast("/", "a/b/c")
      // gives "c", and a str ending in subStr gives "".
      if (-1 == lastIndex || lastIndex == lenStr)
      {
         // str does not contain subStr or subStr is empty
         result = str;
      }
      else
      {
         result = str.substring (lastIndex + subStr.length ());
      }

      return result;
   }

   /**
    * Perform base64 converions
    * 
    * @param base64        {@code String} to be decoded.
    * @return              {@code String} representation of base64 parameter, 
    *                      or null if 'base64' is null    
    */
   private static String base64Decode (String base64)
   {
      if (null == base64)
      {
         return null;
      }

      byte[] decoded = Base64.decodeBase64 (base64.getBytes (UTF8));
      return new String (decoded, UTF8);
   }

   /**
    * Check if 'base64' is base64 string and returns its decoded value
    * 
    * @param base64        {@code String} to be checked and decoded.
    * @return              {@code String} representation of base64 parameter
    * @throws              IllegalArgumentException if 'base64' contains non-base64 characters */
   public static String base64DecodeWithCheck (String base64) throws IllegalArgumentException
   {
      // A null argument fails here with NullPointerException before any check. Base64.isBase64
      // also accepts whitespace.
      byte[] bytes = base64.getBytes (UTF8);
      if (!Base64.isBase64 (bytes))
      {
         throw new IllegalArgumentException (
                  "Provided string contains non-base64 characters." +
                           " The string was " + base64);
      }

      return base64Decode (base64);
   }

   /**
    * Perform base64 converions
    * 
    * @param input                  {@code String} to be encoded.
    * @return                       {@code String} representation of base64 encoded parameter,
    *                               or null if 'input' is null    
    */
   public static String base64Encode (String input)
   {
      if (null == input)
      {
         return null;
      }

      byte[] bytes = input.getBytes (UTF8);
      byte[] encoded = Base64.encodeBase64 (bytes);
      return new String (encoded);
   }
   
   /**
    * Throws IllegalArgumentException with the given message if 's' is blank
    */
   public static void throwOnBlankString (String s, String message)
   {
      if (StringUtils.isBlank (s))
      {
         throw new IllegalArgumentException (message); 
      }
   }
}
