// Stand-in for the host (Minecraft): only what the mod calls, plain code, renders nothing.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A byte buffer written and then read back in order: VarInts, UUIDs as two longs, UTF-8 strings with a VarInt length. */
public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] data;
    private int readIndex;

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = nextByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            if (shift >= 28) throw new IllegalStateException("VarInt too big");
        }
    }

    public void writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public void writeUtf(String text, int maxLength) {
        // The real buffer throws an EncoderException here, not IllegalArgumentException.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        written.writeBytes(bytes);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // The real buffer rejects an encoded length above maxLength times three before decoding
        // and throws DecoderException, whereas here only the decoded length is checked, after the
        // bytes are read.
        String text = new String(data, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        if (text.length() > maxLength) throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        return text;
    }

    private void writeLong(long value) {
        for (int i = 7; i >= 0; i--) written.write((int) (value >>> (i * 8)));
    }

    private long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = (value << 8) | nextByte();
        return value;
    }

    private int nextByte() {
        if (data == null || readIndex >= data.length) data = written.toByteArray();
        if (readIndex >= data.length) throw new IndexOutOfBoundsException("No more bytes to read");
        return data[readIndex++] & 0xFF;
    }
}
