/*
 * Frames Codec-encoded objects on a Netty channel: write encodes an object and prefixes a length
 * header, and Decoder strips that header and passes each complete body to Codec.decode. Bodies
 * under 0x80 bytes get a one-byte length. Longer bodies get a marker byte whose low three bits
 * give the count of little-endian length bytes that follow.
 */
package pridalia.ubsi.common;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 *  客户端/服务端 IO 数据帧编解码
 *
 *  帧格式:
 *    1. length <= 127  : 1字节长度 + data
 *    2. length >= 128  : 10101nnn + nnn字节长度（小端，1~4字节） + data
 */
public class IOData {

    // 帧解码器
    public static class Decoder extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
            int n = in.readableBytes();
            if (n == 0) return;

            int index = in.readerIndex();
            int length = 0xff & in.getByte(index);
            if (length < 0x80) {                    // length <= 127
                // 数据长度字段
                if (n < (1 + length)) return;
                in.skipBytes(1);
            } else {                                // 扩展长度头
                if ((length & 0b11111000) != 0b10101000) throw new Codec.DecodeException("invalid data");

                int size = length & 0b00000111;
                // The low three bits can hold up to 7, but only 1 to 4 length bytes fit an int.
                if (size > 4) throw new Codec.DecodeException("data length overflow");

                if (n < (1 + size)) return;
                length = 0;
                for (int x = 0; x < size; x++) {
                    // Example: header bytes 0xAA 0x2C 0x01 give size 2 and length 0x2C | 0x01 << 8
                    // = 300.
                    length |= (0xff & in.getByte(index + 1 + x)) << (x * 8);
                }

                // With four length bytes, a top byte of 0x80 or more makes the int negative.
                if (length < 0) throw new Codec.DecodeException("invalid data length");
                if (n < (1 + size + length)) return;
                in.skipBytes(1 + size);
            }
            // A zero-length frame is consumed but produces no object.
            if (length == 0) return;        // 空包

            // The slice shares the input buffer's memory rather than copying it.
            ByteBuf frame = in.readSlice(length);
            Object obj = Codec.decode(frame);
            out.add(obj);
        }
    }

    // 写入对象
    public static boolean write(Channel ch, Object obj) {
        // 编码、计算头
        ByteBuf body = Unpooled.directBuffer();
        Codec.encode(body, obj);

        int length = body.readableBytes(), size = 0;
        if (length >= 0x80) {       // 需要附加头的size
            // size is the fewest bytes that hold length, so 300 needs 2, giving the header 0xAA
            // 0x2C 0x01.
            if (length < 0x100) size = 1;
            else if (length < 0x10000) size = 2;
            else if (length < 0x1000000) size = 3;
            else size = 4;
        }

        byte[] buf = new byte[1 + size];
        if (length < 0x80) {
            buf[0] = (byte)length;                          // length <= 127
        } else {
            buf[0] = (byte)(0b10101000 | size);
            for (int n = 0; n < size; n++) {
                buf[1 + n] = (byte)(length >> (n * 8));
            }
        }
        ByteBuf head = Unpooled.wrappedBuffer(buf);                                 // 封装
        ByteBuf data = Unpooled.wrappedBuffer(new ByteBuf[]{head, body});           // 拼接
        // On a closed channel, releasing the combined buffer also frees the encoded body;
        // otherwise writeAndFlush takes ownership, and true means only that the write was queued.
        if (! ch.isActive()) {
            data.release();
            return false;
        }

        ch.writeAndFlush(data);
        return true;
    }

}
