/*
 * Parses a run of elements written as <key type="T">value</key> into a map, one entry per element.
 * parseMap and parseSortedMap read the key up to the first space and the type up to the closing
 * quote. They take the text up to the first matching closing tag as the value and hand it to
 * parseEntry, then parse whatever follows that tag the same way. parseEntry turns the value into
 * an object of the named type and stores it under the key with its prefix removed.
 */
package cysavan;

import java.sql.Time;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TypedMapParser
{
    public static Map parseMap(String xml)
    {
        Map map = new HashMap();

        // Null, empty text or text not starting with '<' ends the recursion with an empty map.
        if(xml == null)
            return(map);
        else if(xml.length() == 0)
            return(map);
        else if(!xml.startsWith("<"))
            return(map);

        xml = xml.substring("<".length());

        String key = "";

        for(int i = 0; (i < xml.length()) && (xml.charAt(i) != ' '); i++)
            key += xml.charAt(i);

        xml = xml.substring(key.length());

        // A tag laid out any other way ends this level with an empty map. Entries from earlier
        // elements are kept in the callers' maps.
        if(!xml.startsWith(" type=\""))
            return(map);

        xml = xml.substring(" type=\"".length());

        String type = "";

        for(int i = 0; (i < xml.length()) && (xml.charAt(i) != '\"'); i++)
            type += xml.charAt(i);

        xml = xml.substring(type.length());

        if(!xml.startsWith("\">"))
            return(map);

        String value = null;

        try
        {
            xml = xml.substring("\">".length());

            // With no closing tag, indexOf gives -1 and substring throws. The catch below then
            // drops this element and all after it, while earlier elements stay in the callers'
            // maps.
            value = xml.substring(0, xml.indexOf("</" + key + ">"));

            map.putAll(parseEntry(key, type, value));
            // The rest is parsed by a nested call and merged after this entry, so a later element
            // with the same stripped key overwrites an earlier one.
            map.putAll(parseMap(xml.substring((value + "</" + key + ">").length())));
        }
        catch(StringIndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }

        return(map);
    }

    private static Map parseEntry(String key, String type, String value)
    {
        Object object = null;
        Map simpleMap = new HashMap();

        // A null or empty value, an unknown type or a failed conversion leaves object null, and
        // the key is still stored with that null.
        if((type != null) && (value != null) && (value.length() != 0))
        {
            try
            {
                // Nested types recurse. List keeps only the nested map's values, in HashMap
                // iteration order, while Map and SortedMap keep the keys.
                if(type.equals("boolean"))
                    object = Boolean.valueOf(value);
                else if(type.equals("byte"))
                    object = new Byte(value);
                else if(type.equals("short"))
                    object = new Short(value);
                else if(type.equals("int"))
                    object = new Integer(value);
                else if(type.equals("long"))
                    object = new Long(value);
                else if(type.equals("float"))
                    object = new Float(value);
                else if(type.equals("double"))
                    object = new Double(value);
                else if(type.equals("String"))
                    object = value;
                else if(type.equals("bytes"))
                    object = Base64Codec.base64Decode(value);
                else if(type.equals("Date"))
                {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy");
                    ParsePosition pos = new ParsePosition(0);
                    // parse with a ParsePosition returns null on bad text instead of throwing, so
                    // getTime throws and the catch below leaves object null.
                    object = new java.sql.Date(simpleDateFormat.parse(value, pos).getTime());
                }
                else if(type.equals("Time"))
                {
                    // "hh" with "a" reads a 12-hour clock followed by an AM/PM marker.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hhmmssa");
                    ParsePosition pos = new ParsePosition(0);
                    object = new Time(simpleDateFormat.parse(value, pos).getTime());
                }
                else if(type.equals("DateTime"))
                {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyyhhmmssa");
                    ParsePosition pos = new ParsePosition(0);
                    object = new java.util.Date(simpleDateFormat.parse(value, pos).getTime());
                }
                else if(type.equals("List"))
                    object = new ArrayList(parseMap(value).values());
                else if(type.equals("SortedMap"))
                    object = parseSortedMap(value);
                else if(type.equals("Map"))
                    object = parseMap(value);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // Drops the leading "k-" and then everything through the first "-k-". For "k-3-k-name" the
        // rest is "3-k-name"; "-k-" sits at index 1, so the key stored is "name".
        simpleMap.put(key.substring("k-".length(), key.length()).substring(key.substring("k-".length(), key.length()).indexOf("-k-") + "-k-".length(), key.substring("k-".length(), key.length()).length()), object);

        return(simpleMap);
    }

    public static SortedMap parseSortedMap(String xml)
    {
        SortedMap map = new TreeMap();

        if(xml == null)
            return(map);
        else if(xml.length() == 0)
            return(map);
        else if(!xml.startsWith("<"))
            return(map);

        xml = xml.substring("<".length());

        String key = "";

        for(int i = 0; (i < xml.length()) && (xml.charAt(i) != ' '); i++)
            key += xml.charAt(i);

        xml = xml.substring(key.length());

        if(!xml.startsWith(" type=\""))
            return(map);

        xml = xml.substring(" type=\"".length());

        String type = "";

        for(int i = 0; (i < xml.length()) && (xml.charAt(i) != '\"'); i++)
            type += xml.charAt(i);

        xml = xml.substring(type.length());

        if(!xml.startsWith("\">"))
            return(map);

        xml = xml.substring("\">".length());

        String value = xml.substring(0, xml.indexOf("</" + key + ">"));

        map.putAll(parseEntry(key, type, value));
        // Only the first element goes through parseSortedMap; the rest is read by parseMap and
        // merged, and the TreeMap still orders every key. Unlike parseMap, a missing closing tag
        // here throws to the caller.
        map.putAll(parseMap(xml.substring((value + "</" + key + ">").length())));

        return(map);
    }
}
