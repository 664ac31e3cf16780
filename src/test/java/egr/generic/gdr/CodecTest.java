/*
 * Drives the CBOR decoder over hex input and the encoder into a byte buffer, then checks JSON
 * Lines output, numeric equality and the JSON decoder. Each decode runs beginDecoding, then the
 * item calls, then endDecoding. A source without record marks yields one record per top-level
 * item, until beginDecoding returns false. Encoding mirrors this with beginEncoding and
 * endEncoding, and a sink may frame the record or drop it.
 */
package egr.generic.gdr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import egr.generic.gdr.cbor.CBORDecoder;
import egr.generic.gdr.cbor.CBOREncoder;
import egr.generic.gdr.json.JSONDecoder;
import egr.generic.gdr.json.JSONEncoder;

/** CBOR against the examples of RFC 8949 Appendix A, and JSON decoding. */
class CodecTest {

    /**
     * Builds a decoder over the hex bytes and opens its first record, failing the test if there is
     * none.
     */
    static CBORDecoder cbor(String hex) throws GDRDecodingException {
        CBORDecoder d = new CBORDecoder(new InputStreamSource(new ByteArrayInputStream(HexFormat.of().parseHex(hex))));
        assertTrue(d.beginDecoding());
        return d;
    }

    /** Decodes one item as a value, shown in JSON. */
    static String cborValue(String hex) throws GDRDecodingException {
        CBORDecoder d = cbor(hex);
        // decodeGDRValue builds the whole tree, and its toString is compact JSON.
        GDRValue v = d.decodeGDRValue();
        d.endDecoding(false);
        return v.toString();
    }

    @Test
    void cborDecodesAppendixA() throws Exception {
        // Integers past the unsigned 64-bit range come from tagged bignums and print in full.
        // Indefinite-length strings, arrays and maps decode like their definite forms.
        // Supplementary characters print as escaped surrogate pairs, while ü and 水 stay raw.
        String[][] items = {{"00", "0"}, {"17", "23"}, {"1818", "24"}, {"1903e8", "1000"},
                {"1bffffffffffffffff", "18446744073709551615"}, {"c249010000000000000000", "18446744073709551616"},
                {"3bffffffffffffffff", "-18446744073709551616"}, {"c349010000000000000000", "-18446744073709551617"},
                {"20", "-1"}, {"3903e7", "-1000"}, {"f4", "false"}, {"f5", "true"}, {"f6", "null"},
                {"60", "\"\""}, {"6449455446", "\"IETF\""}, {"62225c", "\"\\\"\\\\\""}, {"62c3bc", "\"\u00fc\""},
                {"63e6b0b4", "\"\u6c34\""}, {"64f0908591", "\"\\uD800\\uDD51\""},
                {"80", "[]"}, {"8301820203820405", "[1,[2,3],[4,5]]"}, {"a0", "{}"},
                {"a26161016162820203", "{\"a\":1,\"b\":[2,3]}"}, {"7f657374726561646d696e67ff", "\"streaming\""},
                {"9fff", "[]"}, {"9f018202039f0405ffff", "[1,[2,3],[4,5]]"},
                {"bf61610161629f0203ffff", "{\"a\":1,\"b\":[2,3]}"}, {"826161bf61626163ff", "[\"a\",{\"b\":\"c\"}]"}};
        for (String[] item : items) {
            assertEquals(item[1], cborValue(item[0]), item[0]);
        }
        // Half, single and double precision floats, with the special values.
        String[] floats = {"f90000", "f98000", "f93c00", "fb3ff199999999999a", "f93e00", "f97bff", "fa47c35000",
                "fb7e37e43c8800759c", "f90001", "f90400", "f9c400", "f97c00", "f97e00", "f9fc00"};
        double[] values = {0.0, -0.0, 1.0, 1.1, 1.5, 65504.0, 100000.0, 1.0e300, 5.960464477539063e-8,
                0.00006103515625, -4.0, Double.POSITIVE_INFINITY, Double.NaN, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < floats.length; i++) {
            // JUnit compares doubles by bit pattern, so NaN matches itself and -0.0 must keep its
            // sign. Half and single forms widen to double exactly.
            assertEquals(values[i], cbor(floats[i]).decodeDouble(), floats[i]);
        }
        // Byte strings, definite and indefinite: h'01020304', (_ h'0102', h'030405').
        CBORDecoder d = cbor("44010203045f42010243030405ff");
        assertEquals("01020304", HexFormat.of().formatHex(bytes(d.decodeBytes())));
        d.endDecoding(false);
        assertTrue(d.beginDecoding());  // a source without record marks holds one item a record
        // The byte stream joins the chunks into 0102030405 and is closed before endDecoding.
        try (ByteStream bs = d.decodeByteStream()) {
            assertEquals("0102030405", HexFormat.of().formatHex(bs.readAllBytes()));
        }
        d.endDecoding(false);
        // Both items are used up, so no third record opens.
        assertFalse(d.beginDecoding());
        d = cbor("5f42010243030405ff");
        // Only the first byte is read, which leaves the string open for endDecoding(true).
        assertEquals(1, d.decodeByteStream().read());
        d.endDecoding(true);  // skips the rest of the open byte string
        assertFalse(d.beginDecoding());
        // {1: 2, 3: 4}
        d = cbor("a201020304");
        // Flattening each entry to key then value checks both the pairing and the order.
        assertEquals(List.of(1, 2, 3, 4), d.decodeMap(GDRDecoder::decodeInt, GDRDecoder::decodeInt).entrySet().stream()
                .flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toList());
        // Truncated and invalid data.
        assertThrows(GDREndOfDataException.class, () -> cborValue("1903"));
        assertThrows(GDRInvalidDataException.class, () -> cborValue("1c"));
    }

    static byte[] bytes(java.nio.ByteBuffer b) {
        // Copies only the bytes from position to limit, shifted by arrayOffset, since the buffer
        // may view part of a larger array.
        return Arrays.copyOfRange(b.array(), b.arrayOffset() + b.position(), b.arrayOffset() + b.limit());
    }

    @Test
    void cborEncodesAppendixA() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CBOREncoder e = new CBOREncoder(out);
        e.beginEncoding();
        // 1000000000000 exceeds 32 bits, so it takes the 8-byte argument form.
        e.encodeInteger(1000000000000L);
        // 2^64 fits no unsigned 64-bit argument, so it is written as a tagged bignum.
        e.encodeInteger(new BigInteger("18446744073709551616"));
        e.encodeInteger(-1000);
        // 1.1 is not exact in half or single precision, so the full double is written.
        e.encodeFloatingPoint(1.1);
        e.encodeString("\ud800\udd51");
        e.encodeBytes(new byte[] {1, 2, 3, 4});
        // The element encoder writes one-element lists as bare integers and the others as nested
        // arrays, giving [1,[2,3],[4,5]].
        e.encodeArray(List.of(List.of(1), List.of(2, 3), List.of(4, 5)),
                (enc, l) -> { if (l.size() == 1) enc.encodeInteger(l.get(0)); else enc.encodeArray(l, GDREncoder::encodeInteger); });
        // beginOfMap(2) writes a counted header, so exactly two key-value pairs must follow before
        // endOfMap.
        e.beginOfMap(2);
        e.encodeString("a");
        e.encodeInteger(1);
        e.encodeString("b");
        // With no count the array is indefinite-length, and endOfArray writes its closing break.
        e.beginOfArray();
        e.encodeInteger(2);
        e.encodeInteger(3);
        e.endOfArray();
        e.endOfMap();
        e.encodeNull();
        e.encodeBoolean(true);
        e.endEncoding();
        // The stream sink frames the record with a 4-byte header; the CBOR items follow it.
        byte[] data = out.toByteArray();
        assertEquals("1b000000e8d4a51000" + "c249010000000000000000" + "3903e7" + "fb3ff199999999999a" + "64f0908591"
                + "4401020304" + "8301820203820405" + "a26161016162" + "9f0203ff" + "f6" + "f5",
                HexFormat.of().formatHex(data, 4, data.length));
    }

    @Test
    void cborMapTakesArrayKey() throws Exception {
        // {[1]: "v"}: a composite key is followed by its value, not taken for one.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CBOREncoder e = new CBOREncoder(out);
        e.beginEncoding();
        e.beginOfMap(1);
        // The array key is encoded whole, and the string after it becomes its value, so the map
        // holds one pair.
        e.encodeArray(List.of(1), GDREncoder::encodeInteger);
        e.encodeString("v");
        e.endOfMap();
        e.endEncoding();
        byte[] data = out.toByteArray();
        assertEquals("a181016176", HexFormat.of().formatHex(data, 4, data.length));
        CBORDecoder d = cbor("a181016176");
        d.beginOfMap();
        assertEquals(List.of(1), d.decodeArray(GDRDecoder::decodeInt));
        assertEquals("v", d.decodeString());
        d.endOfMap();
    }

    @Test
    void jsonLinesDropAbortedRecord() throws Exception {
        StringWriter out = new StringWriter();
        JSONLinesWriterSink sink = new JSONLinesWriterSink(out);
        JSONEncoder e = new JSONEncoder(sink);
        e.beginEncoding();
        e.encodeInteger(1);
        e.endEncoding();
        e.beginEncoding();
        e.beginOfArray();
        e.encodeInteger(2);
        // abortEncoding discards the half-built record, so nothing of [2 reaches the writer.
        e.abortEncoding();
        e.beginEncoding();
        e.encodeInteger(3);
        e.endEncoding();
        // Each kept record is followed by CR LF, as the expected text shows.
        sink.endOfInput();
        assertEquals("1\r\n3\r\n", out.toString());
    }

    @Test
    void numbersEqualByExactValue() {
        // 2^30 is past the bound where int and float compare directly.
        assertEquals(GDRNumber.of(1 << 30), GDRNumber.of(0x1p30f));
        // Equal float and double hash alike.
        assertEquals(GDRNumber.of(0.1f).hashCode(), GDRNumber.of((double) 0.1f).hashCode());
    }

    @Test
    void jsonDecodes() throws GDRDecodingException {
        // The document mixes escapes, a surrogate pair, exponent forms, a 20-digit integer past
        // the long range, a Base64 string and an empty map, with spaces around it all.
        String doc = " {\"name\": \"Gr\\u00fc\\u00dfe \\ud83d\\ude00\\n\", \"n\": [0, -12, 3.25e2, 1E-2, 12345678901234567890],"
                + " \"ok\": true, \"none\": null, \"data\": \"Zm9vYmFy\", \"empty\": {}} ";
        JSONDecoder d = new JSONDecoder(doc);
        assertTrue(d.beginDecoding());
        d.beginOfMap();
        assertEquals("name", d.decodeString());
        assertEquals("Gr\u00fc\u00dfe \ud83d\ude00\n", d.decodeString());
        assertEquals("n", d.decodeString());
        d.beginOfArray();
        assertEquals(0, d.decodeInt());
        assertEquals(-12L, d.decodeLong());
        assertEquals(325.0, d.decodeDouble());
        assertEquals(0.01, d.decodeDouble());
        assertEquals(new BigInteger("12345678901234567890"), d.decodeBigInteger());
        // tryEndOfArray returns true because all five elements have been read.
        assertTrue(d.tryEndOfArray());
        assertEquals("ok", d.decodeString());
        assertTrue(d.decodeBoolean());
        assertEquals("none", d.decodeString());
        assertTrue(d.tryDecodeNull());
        assertEquals("data", d.decodeString());
        // A JSON string asked for as bytes is read as Base64: Zm9vYmFy gives foobar.
        assertEquals("foobar", new String(bytes(d.decodeBytes()), StandardCharsets.US_ASCII));
        // The two skips pass over the key empty and its value {}, leaving only the map's end.
        d.skipItem();
        d.skipItem();
        d.endOfMap();
        d.endDecoding(false);
        // Ending the record returns the decoder to Idle.
        assertEquals(GDRState.Idle, d.getState());

        assertEquals("[1,{\"a\":[true,null]},\"x\"]", GDRValue.parse("[1, {\"a\": [true, null]}, \"x\"]").toString());
        // Each of these must fail: a trailing comma, a missing colon, an unclosed string, a
        // partial literal and a missing comma.
        for (String bad : new String[] {"[1,]", "{\"a\" 1}", "\"abc", "tru", "[1 2]"}) {
            assertThrows(GDRDecodingException.class, () -> GDRValue.parse(bad), bad);
        }
    }
}
