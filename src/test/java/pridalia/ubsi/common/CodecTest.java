/*
 * Checks that Codec values survive a round trip through IOData's framing on Netty embedded
 * channels, that bad frames fail with Codec.DecodeException, and how JsonCodec handles patterns,
 * numbers and unsupported types.
 */
package pridalia.ubsi.common;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import org.bson.types.ObjectId;
import org.junit.Test;
import pridalia.tools.mongo.Dump;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

public class CodecTest {

    // 经IOData.write写出，再经另一通道的IOData.Decoder读回
    static Object transfer(Object value, int head) {
        EmbeddedChannel out = new EmbeddedChannel();
        assertTrue(IOData.write(out, value));
        ByteBuf frame = out.readOutbound();
        // With head below 0x80 only the top bit is compared, so it must be clear; otherwise the
        // whole first byte must equal head.
        assertEquals(head, frame.getUnsignedByte(0) & (head < 0x80 ? 0x80 : 0xff));
        EmbeddedChannel in = new EmbeddedChannel(new IOData.Decoder());
        in.writeInbound(frame);
        return in.readInbound();
    }

    @Test
    public void framesCarryEveryType() {
        List<Object> small = Arrays.asList(1, "ab", 2.5);
        Object back = transfer(small, 0);
        assertEquals(small, back);
        // Decoding gives a new ArrayList, not the Arrays.asList type that went in.
        assertTrue(back instanceof ArrayList);

        // Dump.Index has public instance fields, so it travels as a map of them.
        Dump.Index index = new Dump.Index();
        index.name = "n_1";
        index.key.add("n");
        Map<String, Object> map = new LinkedHashMap<>();
        // Keys k0..k11 come from map.size(); the nested copy holds k0..k9, and the 70000-byte
        // array, k6, makes the frame large enough for a wider length.
        for (Object v : new Object[]{null, true, 7, 3.0, 5L, "帽子", new byte[70000], new ObjectId(),
                Pattern.compile("^H.*T$", 2), small, new LinkedHashMap<>(map), index})
            map.put("k" + map.size(), v);
        back = transfer(map, 0b10101011);       // 3字节长度
        assertTrue(back instanceof LinkedHashMap && ((Map) back).get("k6") instanceof byte[]);
        // Comparison goes through JSON text, since byte[] and Pattern lack value equality and the
        // Index comes back as a map.
        assertEquals(JsonCodec.toJson(map).toString(), JsonCodec.toJson(back).toString());
    }

    @Test
    public void badFramesAreRefused() {
        for (byte[] bad : new byte[][]{{(byte) 0x90, 1, 1}, {2, 99, 0}}) {
            try {
                new EmbeddedChannel(new IOData.Decoder()).writeInbound(Unpooled.wrappedBuffer(bad));
                fail();
            } catch (DecoderException e) {
                // Netty wraps the decoder's exception in DecoderException, so the cause is checked
                // instead.
                assertTrue(e.getCause() instanceof Codec.DecodeException);
            }
        }
    }

    @Test
    public void patternFlags() {
        // The split at the last '/' gives the pattern "^H.*T/$" with flags 2, which lets lowercase
        // "hat/" match.
        Pattern p = (Pattern) JsonCodec.fromJson("{'$t':'pattern','$v':'^H.*T/$/2'}");
        assertEquals("^H.*T/$", p.pattern());
        assertTrue(p.matcher("hat/").matches());
        // With flags 0 case matters, so "hat" fails.
        assertFalse(((Pattern) JsonCodec.fromJson("{'$t':'pattern','$v':'^H.*T$/0'}")).matcher("hat").matches());
        assertEquals("{\"$t\":\"pattern\",\"$v\":\"a/b/2\"}", JsonCodec.toJson(Pattern.compile("a/b", 2)).toString());
    }

    @Test
    public void numbersKeepTheirType() {
        // This exceeds int range, so it parses as Long without a tag.
        assertEquals(5000000000L, JsonCodec.fromJson("5000000000"));
        assertEquals(5L, JsonCodec.fromJson("{'$t':'long','$v':5}"));
        assertEquals(5, JsonCodec.fromJson("5"));
        assertEquals("{\"$t\":\"long\",\"$v\":5}", JsonCodec.toJson(5L).toString());
        assertEquals(3.0, JsonCodec.fromJson("3.0"));
        assertEquals(1000.0, JsonCodec.fromJson("1E3"));
        assertEquals("3.0", JsonCodec.toJson(3.0).toString());
    }

    @Test
    public void otherTypesAreRefused() {
        for (Runnable r : new Runnable[]{() -> JsonCodec.toJson(new Date()), () -> Codec.encode(Unpooled.buffer(), new Date())}) {
            try {
                r.run();
                fail();
            } catch (IllegalArgumentException e) {
                // Both paths name the refused class in their message.
                assertTrue(e.getMessage().contains("java.util.Date"));
            }
        }
    }
}
