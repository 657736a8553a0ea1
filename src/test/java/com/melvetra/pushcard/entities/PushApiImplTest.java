/*
 * Runs PushApiImpl's parsing methods on raw JSON strings and checks the error and result of each
 * Result returned. Covers an err array, missing or wrongly shaped fields, text that is not JSON,
 * an empty object, and equality of two parses of the same place.
 */
package com.melvetra.pushcard.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvetra.pushcard.entities.api.PushApiImpl;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parser's error branches, which every answer of the backend goes through. */
@RunWith(RobolectricTestRunner.class)
public class PushApiImplTest {

    private final PushApiImpl parser = new PushApiImpl();

    @Test
    public void errArrayGivesItsFirstCode() {
        // With an err array, its first entry becomes the error and the result is null, even though
        // a token field is present.
        Result<String> token = parser.getToken("{\"err\":[\"PLATFORM_REQUIRED\",\"OTHER\"],\"token\":\"t\"}");
        assertEquals("PLATFORM_REQUIRED", token.error);
        assertNull(token.result);
        assertEquals("BAD_TEL", parser.isTelUsed("{\"err\":[\"BAD_TEL\"]}").error);
        Result<Catalog> catalog = parser.getInterests("{\"err\":[\"BAD_TOKEN\"]}");
        assertEquals("BAD_TOKEN", catalog.error);
        assertNull(catalog.result);
        // With no err but without the expected shape, the body is reported as PARSER_EXCEPTION.
        assertEquals("PARSER_EXCEPTION", parser.getInterests("{\"categories\":[]}").error);
    }

    @Test
    public void placeParsedTwiceIsOneKey() {
        String body = "{\"pos\":{\"id\":\"c1\",\"title\":\"Зёрна\",\"is_favorite\":false,\"city\":{\"name\":\"Москва\"},"
                + "\"geo\":{\"lat\":55.7579,\"lon\":37.6117},\"photos\":[\"c1-1\"],\"contacts\":[{\"type\":\"TEL\",\"value\":\"+74951011111\"}]}}";
        // Two separate parses of one body fall into one set entry, so the parsed CompanyDetail
        // values agree in equals and hashCode.
        assertEquals(1, new HashSet<>(List.of(parser.getPlace(body).result, parser.getPlace(body).result)).size());
    }

    @Test
    public void malformedAnswersAreParserExceptions() {
        assertEquals("PARSER_EXCEPTION", parser.getPositions("{\"pos\":[{\"title\":\"no id\"}]}").error);
        assertEquals("PARSER_EXCEPTION", parser.isSuccess("not json").error);
        // An empty err array is still a parser error, not a success; the body with a space inside
        // the braces fails too, unlike the exact body checked below.
        assertEquals("PARSER_EXCEPTION", parser.getTotalCount("{\"err\":[]}").error);
        assertEquals("PARSER_EXCEPTION", parser.getPlace("{ }").error);
    }

    @Test
    public void emptyBodyMeansNothingFound() {
        // The exact body {} is a success with a null result for both place and detail.
        Result<CompanyDetail> place = parser.getPlace("{}");
        assertTrue(place.isSuccess());
        assertNull(place.result);
        assertNull(parser.getDetail("{}").result);
        assertTrue(parser.getDetail("{}").isSuccess());
    }

    @Test
    public void beaconIdsStayAListOnError() {
        Result<java.util.List<String>> ids = parser.getBeaconIds("{\"beacons\":\"a\"}");
        assertEquals("PARSER_EXCEPTION", ids.error);
        // The result is an empty list rather than null, so a caller can iterate it even on error.
        assertTrue(ids.result.isEmpty());
    }
}
