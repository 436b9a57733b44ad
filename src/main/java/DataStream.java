/**
 * A cursor over a byte array: the save record is read and written through it at absolute
 * positions, and the map's actor lists are read through it in order.
 */
final class DataStream {
    byte[] data;
    int position;
    boolean bigEndian;

    DataStream(byte[] data) {
        this(data, true);
    }

    /** The map's pack data is little-endian (bigEndian false). */
    DataStream(byte[] data, boolean bigEndian) {
        this.data = data;
        this.bigEndian = bigEndian;
    }

    int read() {
        // Masking gives 0..255 instead of a signed byte.
        return data[position++] & 0xff;
    }

    byte readByte() {
        return data[position++];
    }

    int readUByte() {
        return read();
    }

    short readShort() {
        int a = read(), b = read();
        return (short) (bigEndian ? (a << 8) | b : (b << 8) | a);
    }

    int readInt() {
        // In little-endian the first short is the low half.
        int a = readShort() & 0xffff, b = readShort() & 0xffff;
        return bigEndian ? (a << 16) | b : (b << 16) | a;
    }

    void writeByte(int v) {
        data[position++] = (byte) v;
    }

    void writeShort(int v) {
        // Only the low 16 bits are written: 0x1234 big-endian gives 12 34.
        writeByte(bigEndian ? v >> 8 : v);
        writeByte(bigEndian ? v : v >> 8);
    }

    void writeInt(int v) {
        writeShort(bigEndian ? v >> 16 : v);
        writeShort(bigEndian ? v : v >> 16);
    }

    boolean isAtEnd() {
        // The array never grows, so reads or writes past the end throw.
        return position >= data.length;
    }

    void close() {
    }
}
