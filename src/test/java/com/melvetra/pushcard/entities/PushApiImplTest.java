package com.melvetra.pushcard.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvetra.pushcard.entities.api.PushApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parser's error branches, which every answer of the backend goes through. */
@RunWith(RobolectricTestRunner.class)
public class PushApiImplTest {

    private final PushApiImpl parser = new PushApiImpl();

    @Test
    public void errArrayGivesItsFirstCode() {
        Result<String> token = parser.getToken("{\"err\":[\"PLATFORM_REQUIRED\",\"OTHER\"],\"token\":\"t\"}");
        assertEquals("PLATFORM_REQUIRED", token.error);
        assertNull(token.result);
        assertEquals("BAD_TEL", parser.isTelUsed("{\"err\":[\"BAD_TEL\"]}").error);
    }

    @Test
    public void malformedAnswersAreParserExceptions() {
        assertEquals("PARSER_EXCEPTION", parser.getPositions("{\"pos\":[{\"title\":\"no id\"}]}").error);
        assertEquals("PARSER_EXCEPTION", parser.isSuccess("not json").error);
        assertEquals("PARSER_EXCEPTION", parser.getTotalCount("{\"err\":[]}").error);
        assertEquals("PARSER_EXCEPTION", parser.getPlace("{ }").error);
    }

    @Test
    public void emptyBodyMeansNothingFound() {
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
        assertTrue(ids.result.isEmpty());
    }
}
