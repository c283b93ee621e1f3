/*
 * Checks two shared helpers: WebUtils.formatPrice, which turns a currency code and amount into a
 * string with two decimals, and TypedMapParser.parseMap, which turns a reply text into nested
 * maps. Each element name in a reply carries a numbered "k-N-k-" prefix, and its type attribute
 * picks the Java value it becomes.
 */
package cysavan.makeyourfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cysavan.TypedMapParser;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.Test;

/** The rules that every job's replies and amounts rest on: the reply parser and price format. */
public class RulesTest {

    @Test
    public void rupeeAmountsUseIndianGroupingFromAThousandOn() {
        // Below a thousand there is no separator; rupees switch to lakh grouping, so 1234567
        // splits as 12,34,567 while dollars split as 1,234,567.
        assertEquals("999.50", WebUtils.formatPrice("INR", 999.5));
        assertEquals("1,000.00", WebUtils.formatPrice("INR", 1000));
        assertEquals("12,34,567.00", WebUtils.formatPrice("INR", 1234567));
        assertEquals("1,234,567.00", WebUtils.formatPrice("USD", 1234567));
    }

    @Test
    public void replyElementsAreReadByTheirTypes() {
        Map<?, ?> reply = TypedMapParser.parseMap("<k-1-k-success type=\"Map\">"
                + "<k-2-k-id type=\"int\">7</k-2-k-id><k-3-k-price type=\"double\">12.5</k-3-k-price>"
                + "<k-4-k-day type=\"Date\">16122026</k-4-k-day><k-5-k-at type=\"Time\">020500PM</k-5-k-at>"
                + "<k-6-k-none type=\"String\"></k-6-k-none><k-7-k-odd type=\"Unknown\">x</k-7-k-odd>"
                + "<k-8-k-inner type=\"Map\"><k-9-k-name type=\"String\">A</k-9-k-name></k-8-k-inner>"
                + "</k-1-k-success>");
        Map<?, ?> success = (Map<?, ?>) reply.get("success");

        assertEquals(7, success.get("id"));
        assertEquals(12.5, success.get("price"));
        // Dates arrive as ddMMyyyy, so 16122026 reads as 16 December 2026.
        assertEquals("16-12-2026", new SimpleDateFormat("dd-MM-yyyy").format(success.get("day")));
        // Times arrive as hhmmssa, so 020500PM is 2:05 PM, that is 14:05.
        assertEquals("14:05", new SimpleDateFormat("HH:mm").format(success.get("at")));
        // An empty String element still adds its key, but with a null value.
        assertTrue(success.containsKey("none") && success.get("none") == null);
        assertNull(success.get("odd"));
        assertEquals("A", ((Map<?, ?>) success.get("inner")).get("name"));
    }

    @Test
    public void aReplyCutShortKeepsTheEntriesBeforeIt() {
        // The element "b" is never closed, so only "a" survives.
        Map<?, ?> reply = TypedMapParser.parseMap("<k-1-k-a type=\"int\">1</k-1-k-a><k-2-k-b type=\"int\">2");

        assertEquals(1, reply.get("a"));
        assertTrue(!reply.containsKey("b"));
        // Text with no elements at all gives an empty map.
        assertTrue(TypedMapParser.parseMap("not a reply").isEmpty());
    }
}
