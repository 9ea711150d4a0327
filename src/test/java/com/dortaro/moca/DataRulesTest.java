/*
 * Checks the data rules the SDK relies on, end to end against the cloud the test case serves.
 * These are how HTTP statuses map to success, retry or final failure; how records pack entities
 * and events and sign them with a payload token; and how the property codec round-trips values.
 * Also checked: how segment queries parse or report their error, how they evaluate against the
 * instance and its user, and how switches resolve their state. Helpers at the end build segment
 * JSON and property maps, send raw payload calls, restart the SDK under other credentials and wait
 * on the asynchronous save. Tests share the SDK singleton, so restartSdk and MOCA.shutdown change
 * what every later call in the same test sees.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortaro.moca.cloud.HTTPs;
import com.dortaro.moca.cloud.HttpCall;
import com.dortaro.moca.cloud.Record;
import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.SegmentParseException;
import com.dortaro.moca.segments.SegmentParser;
import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.switches.Switch;
import com.dortaro.moca.switches.Switchboard;
import com.dortaro.moca.utils.PropertyCodec;

import org.json.JSONObject;
import org.junit.Test;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the data jobs rest on: HTTP status mapping, records and tokens, property codec, segments, switches. */
public class DataRulesTest extends MocaTestCase {
    /**
     * The application key that send() always puts in its header and that restartSdk uses for the
     * key-and-secret configuration; the cloud accepts it, unlike the key used below to draw a 401.
     */
    private static final String KEY = "redgol-app-key";
    private static final String SECRET = "redgol-app-secret";

    @Test
    public void cloudAnswersMapToSuccessNotModifiedOrClientError() {
        // 201 then 200 for the same entity are both a success
        assertNull(save());
        assertNull(save());
        // 200 with the data, then 304 for the same digest: the cached data stays
        ProximityData data = (ProximityData) SegmentSwitchJobsTest.fetch();
        // assertSame rather than assertEquals: the 304 must hand back the very object cached from
        // the first fetch, not a reparsed copy.
        assertSame(data, SegmentSwitchJobsTest.fetch());
        // an unknown application key: 401 on PUT and GET
        restartSdk("intruder-key", SECRET);
        assertEquals(MOCAException.ErrorCode.HTTPClientError, save().getErrorCode());
        // The fetch hands back the exception object itself instead of data, hence the cast before
        // reading its code.
        assertEquals(MOCAException.ErrorCode.HTTPClientError, ((MOCAException) SegmentSwitchJobsTest.fetch()).getErrorCode());
        // a wrong secret: the cloud refuses the payload token (403)
        restartSdk(KEY, "not-the-secret");
        // Only the save is checked after the secret changes; the application key is still the
        // accepted one.
        assertEquals(MOCAException.ErrorCode.HTTPClientError, save().getErrorCode());
        // codes the stand-in never sends: no answer, timeouts, throttling and 5xx retry, the rest is final
        for (int code : new int[]{0, 408, 429, 500, 503, 599}) {
            // The edges of the band are probed: 500 and 599 bound the retried 5xx codes, while
            // 600, checked below, falls outside them.
            assertEquals(String.valueOf(code), HTTPs.StatusCode.ErrorAndRetry, HTTPs.getStatusCode(code));
        }
        for (int code : new int[]{100, 302, 400, 404, 600}) {
            assertEquals(String.valueOf(code), HTTPs.StatusCode.ErrorAndNoRetry, HTTPs.getStatusCode(code));
        }
    }

    @Test
    public void recordPacksEntitiesAndItsTokenSignsThePayload() throws Exception {
        // The entity holds one value of each property type, including an array and a nested map,
        // so the check below shows each survives packing, the token and the cloud's decoding.
        PropertyContainer card = container("_id", "card-7", "name", "Ana", "goals", 12L, "rating", 4.5,
                "member", true, "teams", new Object[]{"RedGol", "Liga"}, "seat", map("row", 3L, "vip", false));
        Record record = Record.newBuilder().add(card).build();
        // The payload goes base64 as the SDK sends it, with the token the record made for it; 201
        // means a new entity was stored under its _id.
        assertEquals(201, send("PUT", "/entities/card-7", record.getPayloadBase64(), record.getPayloadToken()));
        Map<String, Object> stored = cloud.getEntities().get("card-7");
        // Arrays come back from the cloud as lists, so the expected teams value is a list.
        assertEquals(Arrays.asList("Ana", 12L, 4.5, true, Arrays.asList("RedGol", "Liga"), map("row", 3L, "vip", false)),
                Arrays.asList(stored.get("name"), stored.get("goals"), stored.get("rating"), stored.get("member"),
                        stored.get("teams"), stored.get("seat")));
        // a tampered token, or another payload under this token, is refused
        String token = record.getPayloadToken();
        // Flips only the first character, to 1 if it was 0 and to 0 otherwise, so the forged token
        // keeps its length and differs in exactly one place.
        String forged = (token.charAt(0) == '0' ? "1" : "0") + token.substring(1);
        assertEquals(403, send("PUT", "/entities/card-7", record.getPayloadBase64(), forged));
        Record other = Record.newBuilder().add(container("_id", "card-7", "name", "Eve")).build();
        // Same _id, different content: a valid token for one payload must not cover another.
        assertEquals(403, send("PUT", "/entities/card-7", other.getPayloadBase64(), token));
        // Neither refused PUT touched the stored entity.
        assertEquals("Ana", cloud.getEntities().get("card-7").get("name"));

        // events go as one array, in order
        Record events = Record.newBuilder().add(container("type", "_custom", "verb", "rec-1"))
                .add(container("type", "_custom", "verb", "rec-2")).buildAsArray();
        assertEquals(201, send("POST", "/events", events.getPayloadBase64(), events.getPayloadToken()));
        List<Map<String, Object>> all = cloud.getEvents();
        // Only the last two stored events are read, so the check does not depend on how many
        // events were posted before.
        assertEquals(Arrays.asList("rec-1", "rec-2"),
                Arrays.asList(all.get(all.size() - 2).get("verb"), all.get(all.size() - 1).get("verb")));

        // stored events round-trip; a packed array is not an event
        assertEquals(card, Record.unpackObjectRecord(Record.packObjectRecord(card)));
        try {
            // An empty msgpack array is well-formed data but not an object, so unpacking it as an
            // object record throws IOException.
            Record.unpackObjectRecord(PropertyCodec.encodeValue(ValueFactory.createArrayValue(new Value[0])));
            fail("an array unpacked as an event");
        } catch (IOException expected) {
        }
        try {
            // The exception may come from the second add or from build; the try covers both.
            Record.newBuilder().add(card).add(card).build();
            fail("two entities built as one");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void httpCallSendsItsPayloadInBytesAndHandsBackTheAnswer() throws Exception {
        // a JSON body with letters outside ASCII: the fixed length counts its bytes; the answer is read
        HttpURLConnection c = new HttpCall.Builder(new URL(MOCA.getConfig().getCloudBaseURL() + "/reco"))
                .setMethod("POST").setPayloadToken("unsigned")
                .setPayload("{\"userId\":\"Zoë Muñoz\",\"method\":\"TopTrends\"}", "application/json").build();
        // The body holds two letters of two UTF-8 bytes each, so a length counted in characters
        // would be two short of the bytes sent; a 200 shows the cloud read the whole body.
        assertEquals(200, c.getResponseCode());
        // The answer echoes userId back, read as UTF-8, so the name survives both directions.
        assertEquals("Zoë Muñoz", new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).get("userId"));
        c.disconnect();
    }

    @Test
    public void propertyCodecRoundTripsEveryPropertyType() throws Exception {
        // Forty repeats of five ASCII bytes plus the three-byte ball give 320 UTF-8 bytes, more
        // than the 255 that a one-byte msgpack string length can hold.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            longText.append("Gol ⚽ ");
        }
        Object[] sent = {null, "RedGol", longText.toString(), 7L, true, 2.5, new Object[]{"a", 1L, new Object[]{false}},
                map("row", 3L, "seat", map("vip", null))};
        for (Object value : sent) {
            // Wrapping each value in a one-element array lets Arrays.deepEquals compare nested
            // Object[] by content and handle null, which a plain equals would not.
            assertTrue(String.valueOf(value), Arrays.deepEquals(new Object[]{value},
                    new Object[]{PropertyCodec.decodeObject(PropertyCodec.encodeObject(value))}));
        }
        // integers come back as Long and floats as Double
        assertEquals(7L, PropertyCodec.decodeObject(PropertyCodec.encodeObject(7)));
        // 2.5 is exact as a float, so widening to Double yields exactly 2.5 and the equals check
        // cannot fail on rounding.
        assertEquals(2.5, PropertyCodec.decodeObject(PropertyCodec.encodeObject(2.5f)));
        // A null byte array decodes to null rather than throwing.
        assertNull(PropertyCodec.decodeObject(null));
        // decodeValue of null gives a msgpack nil value, not null.
        assertTrue(PropertyCodec.decodeValue(null).isNilValue());
        // other types are refused, also inside maps and arrays
        for (Object unsupported : new Object[]{new Date(), map("when", new Date()), new Object[]{new StringBuilder()}}) {
            try {
                // The refusal reaches into containers: a Date as a map value, or a StringBuilder
                // inside an array, throws just as a bare Date does.
                PropertyCodec.encodeObject(unsupported);
                fail("encoded " + unsupported);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void segmentQueriesParseOrNameTheirError() throws Exception {
        // Besides an array, $any here takes an object holding several property expressions, and
        // the parser accepts it.
        Segment segment = SegmentParser.parseQuery(segmentJson("s-1", "Fans", "{\"$any\":{\"session\":1,\"tags\":\"boots\"}}"));
        assertEquals(Arrays.asList("s-1", "Fans"), Arrays.asList(segment.getId(), segment.getName()));
        // Each pair is a query and a fragment its error message must contain; only containment is
        // checked, so messages may carry more context.
        String[][] bad = {
                {"{session", "Invalid JSON syntax"},
                {"{}", "Expected one element at query root"},
                {"{\"$all\":[{\"a\":1}],\"$any\":[{\"b\":1}]}", "Expected one element at query root"},
                {"{\"session\":1}", "Invalid expression 'session'"},
                {"{\"$all\":[]}", "Expected non empty expression"},
                {"{\"$all\":{}}", "Expected non empty expression"},
                {"{\"$all\":[{\"a\":1,\"b\":2}]}", "Expected property expression"},
                {"{\"$all\":[{\"1user\":1}]}", "Invalid identifier '1user'"},
                {"{\"$all\":[{\"user..age\":1}]}", "Invalid identifier 'user..age'"},
                {"{\"$all\":[{\"user.\":1}]}", "Invalid identifier 'user.'"},
                {"{\"$all\":[{\"user age\":1}]}", "Invalid identifier 'user age'"},
                {"{\"$all\":[{\"age\":{\"$like\":1}}]}", "Unsupported operator '$like'"},
                {"{\"$all\":[{\"age\":{\"$gt\":1,\"$lt\":9}}]}", "Expected relational operator for 'age'"},
                {"{\"$all\":[{\"age\":{\"$in\":[]}}]}", "Value array must not be empty"},
                {"{\"$all\":[{\"age\":{\"$in\":[{\"a\":1}]}}]}", "Could not parse expression"},
                {"{\"$all\":[{\"age\":{\"$eq\":{}}}]}", "Expected operator in arithmetic expression"},
                {"{\"$all\":[{\"age\":{\"$eq\":{\"$pow\":[2,3]}}}]}", "Expected arithmetic operator but found '$pow'"},
                {"{\"$all\":[{\"age\":{\"$eq\":{\"$add\":[1],\"$multiply\":[2]}}}]}", "found many"},
                {"{\"$all\":[{\"age\":{\"$eq\":{\"$add\":[]}}}]}", "Expected at least one addition operand"},
                {"{\"$all\":[{\"age\":{\"$eq\":{\"$subtract\":[1,2,3]}}}]}", "Expected two substract operands"},
                {"{\"$all\":[{\"age\":{\"$eq\":{\"$divide\":[1]}}}]}", "Expected two divide operands"},
        };
        for (String[] c : bad) {
            assertParseError(segmentJson("s-1", "Fans", c[0]), c[1]);
        }
        // a segment needs its id, name and creation time
        assertParseError(segmentJson(" ", "Fans", "{\"$all\":[{\"a\":1}]}"), "Invalid JSON syntax");
        // A blank name is refused like a blank id, and under the same message as broken JSON.
        assertParseError(segmentJson("s-1", "", "{\"$all\":[{\"a\":1}]}"), "Invalid JSON syntax");
        // No createdAt: the segment is refused although its query is valid.
        assertParseError(new JSONObject("{\"segmentId\":\"s-1\",\"config\":{\"name\":\"N\",\"query\":\"{\\\"$all\\\":[{\\\"a\\\":1}]}\"}}"),
                "Invalid JSON syntax");
        // Only an id and createdAt: without config there is neither name nor query.
        assertParseError(new JSONObject("{\"segmentId\":\"s-1\",\"createdAt\":1}"), "Invalid JSON syntax");
    }

    @Test
    public void segmentQueriesEvaluateAgainstTheInstanceAndItsUser() throws Exception {
        MOCAInstance instance = MOCA.getInstance();
        instance.setProperty("age", 30);
        instance.setProperty("team", "RedGol");
        instance.setProperty("cards", new Object[]{"yellow", "red"});
        instance.addTag("boots");
        // The "=2" form gives the tag the value 2, as the tags.vip query below expects, while the
        // plain addTag leaves boots at a count of at least one.
        instance.addTag("vip", "=2");
        // login returns the user; its properties are reached only through the user. prefix in
        // queries.
        instance.login("fan-7").setProperty("goals", 12);
        // Strings compare in order too, so RedGol is greater than Blue. An array property matches
        // a single element it contains, and an array value matches the same elements in any order.
        String[] match = {
                "{\"$all\":[{\"age\":30},{\"session\":0}]}", "{\"$all\":[{\"age\":{\"$ne\":31}}]}",
                "{\"$all\":[{\"age\":{\"$gt\":29}},{\"age\":{\"$gte\":30}},{\"age\":{\"$lt\":31}},{\"age\":{\"$lte\":30}}]}",
                "{\"$all\":[{\"team\":{\"$gt\":\"Blue\"}}]}", "{\"$all\":[{\"team\":{\"$in\":[\"RedGol\",\"Liga\"]}}]}",
                "{\"$all\":[{\"team\":{\"$nin\":[\"Liga\"]}}]}", "{\"$all\":[{\"cards\":\"red\"}]}",
                "{\"$all\":[{\"cards\":[\"red\",\"yellow\"]}]}", "{\"$all\":[{\"cards\":{\"$in\":[\"red\",\"green\"]}}]}",
                "{\"$all\":[{\"tags\":\"boots\"},{\"tags\":{\"$in\":[\"vip\"]}},{\"tags.vip\":2},{\"tags.boots\":{\"$gte\":1}}]}",
                "{\"$all\":[{\"tags.shoes\":{\"$exists\":false}},{\"team\":{\"$exists\":true}}]}",
                "{\"$all\":[{\"user.goals\":{\"$eq\":{\"$add\":[10,2]}}}]}",
                "{\"$all\":[{\"user.goals\":{\"$eq\":{\"$multiply\":[{\"$subtract\":[10,4]},2]}}}]}",
                "{\"$all\":[{\"age\":{\"$eq\":{\"$divide\":[60,2]}}}]}",
                "{\"$any\":[{\"age\":1},{\"$all\":{\"team\":\"RedGol\",\"tags\":\"boots\"}}]}",
        };
        // Comparing across types gives false, not an error. An array value must hold every stored
        // element, so ["red"] alone fails, and an unset property matches nothing.
        String[] noMatch = {
                "{\"$all\":[{\"age\":30},{\"team\":\"Liga\"}]}", "{\"$any\":[{\"age\":{\"$lt\":30}},{\"age\":{\"$gt\":30}}]}",
                "{\"$all\":[{\"team\":{\"$gt\":3}}]}", "{\"$all\":[{\"age\":{\"$gt\":\"3\"}}]}",
                "{\"$all\":[{\"cards\":[\"red\"]}]}", "{\"$all\":[{\"cards\":{\"$nin\":[\"red\"]}}]}",
                "{\"$all\":[{\"tags.boots\":{\"$exists\":false}}]}", "{\"$all\":[{\"nickname\":\"Ana\"}]}",
        };
        for (String q : match) {
            assertTrue(q, evaluate(q));
        }
        for (String q : noMatch) {
            assertFalse(q, evaluate(q));
        }
        // arithmetic needs numbers and no zero divisor; $exists needs a boolean
        for (String q : new String[]{"{\"$all\":[{\"age\":{\"$eq\":{\"$divide\":[1,0]}}}]}",
                "{\"$all\":[{\"age\":{\"$eq\":{\"$add\":[\"a\",1]}}}]}", "{\"$all\":[{\"age\":{\"$exists\":\"yes\"}}]}"}) {
            try {
                // Each of these queries parses, so the EvaluationException shows the failure comes
                // at evaluation; a parse error would escape the catch and fail the test.
                evaluate(q);
                fail(q);
            } catch (EvaluationException expected) {
            }
        }
        // the user's properties count only while logged in
        instance.getUser().logout();
        // The same value matched through $eq arithmetic before logout.
        assertFalse(evaluate("{\"$all\":[{\"user.goals\":12}]}"));
    }

    @Test
    public void switchesFollowTheirConfigUntilSetAndStartOnlyWhatMayRun() {
        // MOCA.properties turns remote push off and reco on; the defaults of a key and secret do the opposite
        assertFalse(MOCA.remotePushEnabled());
        // reco starts enabled under MOCA.properties.
        assertTrue(MOCA.getLibContext().switchboard().reco().isEnabled());
        restartSdk(KEY, SECRET);
        Switchboard board = MOCA.getLibContext().switchboard();
        assertTrue(MOCA.remotePushEnabled());
        // A disabled switch reports disabled before any other check.
        assertEquals("disabled", board.reco().getStatusString());
        // a set state wins over any config, and is kept
        MOCA.setRemotePushEnabled(false);
        // Enabling reco starts it at once: the status goes straight to running.
        board.reco().setEnabled(true);
        assertEquals("running", board.reco().getStatusString());
        // Back to MOCA.properties, which says the opposite for both, so the values set above must
        // outlast the restart.
        restartSdk(null, null);
        board = MOCA.getLibContext().switchboard();
        assertFalse(MOCA.remotePushEnabled());
        assertTrue(board.reco().isRunning());

        // start() starts only an enabled service; stop() leaves it enabled, stopped until started again
        Switch tracking = board.eventTracking();
        tracking.stop();
        assertEquals("stopped", tracking.getStatusString());
        tracking.start();
        assertEquals("running", tracking.getStatusString());
        // Disabled while running; start() below then leaves it disabled.
        MOCA.setEventTrackingEnabled(false);
        tracking.start();
        assertEquals("disabled", tracking.getStatusString());
        // the checks come in order: disabled, not available, not permitted
        assertEquals("not available", board.proximity().getStatusString());
        MOCA.setProximityEnabled(false);
        assertEquals("disabled", board.proximity().getStatusString());
        // geoTracking passes the earlier checks here, so the last one, permission, decides its
        // status.
        assertEquals("not permitted", board.geoTracking().getStatusString());
        // shutting the SDK down stops every service
        MOCA.setEventTrackingEnabled(true);
        // Enabling it again starts it without a start() call.
        assertTrue(tracking.isRunning());
        MOCA.shutdown();
        assertFalse(tracking.isRunning() || board.reco().isRunning());
    }

    private static boolean evaluate(String query) throws Exception {
        // Parses the query into a throwaway segment and evaluates it with a fresh Evaluator, which
        // reads the instance and user as they stand at that moment.
        return SegmentParser.parseQuery(segmentJson("s-q", "Query", query)).evaluate(new Evaluator());
    }

    private static JSONObject segmentJson(String id, String name, String query) throws Exception {
        JSONObject config = new JSONObject().put("name", name).put("query", query);
        // createdAt is a fixed millisecond value, so every segment this helper builds passes the
        // creation time check.
        return new JSONObject().put("segmentId", id).put("createdAt", 1735732800000L).put("config", config);
    }

    private static void assertParseError(JSONObject json, String message) {
        try {
            SegmentParser.parseQuery(json);
            fail("parsed " + json);
        } catch (SegmentParseException e) {
            // Passes only when parsing throws SegmentParseException whose message holds the
            // fragment; a successful parse fails, and any other exception escapes as a test error.
            assertTrue(e.getMessage() + " for " + json, e.getMessage().contains(message));
        }
    }

    private static PropertyContainer container(Object... keysAndValues) {
        return PropertyContainer.fromObjectMap(map(keysAndValues));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Arguments alternate key and value: keys must be strings, an odd count throws
            // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Sends a payload call to the cloud stand-in as the SDK does; returns the HTTP status. */
    private static int send(String method, String path, String payload, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(MOCA.getConfig().getCloudBaseURL() + path).openConnection();
        c.setRequestMethod(method);
        // Needed before getOutputStream, since this call carries a body.
        c.setDoOutput(true);
        // The payload travels as a form field and is URL-encoded below, so the base64 characters
        // +, / and = are not read as form syntax.
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Always KEY, whatever key the SDK currently holds, so restarts do not change what this
        // helper sends.
        c.setRequestProperty("X-MOCA-Application-Key", KEY);
        c.setRequestProperty("X-MOCA-Payload-Token", token);
        c.setRequestProperty("X-MOCA-Payload-Codec", "mp");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("payload=" + URLEncoder.encode(payload, "UTF-8")).getBytes("UTF-8"));
        }
        // getResponseCode returns 4xx codes as a number instead of throwing, which lets refused
        // calls come back as 403.
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    /** Re-initialises the SDK with a key and secret, or from MOCA.properties when both are null. */
    private static void restartSdk(String key, String secret) {
        MOCA.shutdown();
        // Shutdown may finish after it returns; the SDK is initialized again only once the storage
        // singleton is gone.
        waitFor("storage closed", new Callable<Boolean>() {
            public Boolean call() {
                return StorageManager.getInstance() == null;
            }
        });
        // Only the key is checked: a null key is taken to mean both are null.
        if (key == null) {
            MOCA.initializeSDK(app());
        } else {
            MOCA.initializeSDK(app(), key, secret);
        }
    }

    /** MOCAInstance.save: null on success, else the error. */
    private static MOCAException save() {
        // Holds whichever arrives, the saved instance or the exception, and is polled by waitFor
        // below.
        final AtomicReference<Object> result = new AtomicReference<>();
        MOCA.getInstance().save(new MOCACallback<MOCAInstance>() {
            public void success(MOCAInstance instance) {
                result.set(instance);
            }

            public void failure(MOCAException e) {
                result.set(e);
            }
        });
        waitFor("instance saved", new Callable<Boolean>() {
            public Boolean call() {
                return result.get() != null;
            }
        });
        return result.get() instanceof MOCAException ? (MOCAException) result.get() : null;
    }
}
