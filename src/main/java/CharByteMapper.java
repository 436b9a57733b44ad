/**
 * Converts an int character code to a byte value in two stages. First a fixed switch folds the
 * code into one byte. Then a caller-supplied table, indexed by that byte, remaps it. setTable must
 * run before encode, because the table field starts null and encode reads it directly.
 */
public final class CharByteMapper extends Sprite2 {

    /**
     * Stays null until setTable is called. Encode indexes it with values from 0 to 255, so it
     * needs at least 256 entries to cover every input.
     */
    byte[] table = null;

    CharByteMapper() {
    }

    final void setTable(byte[] table) {
        this.table = table;
        // Runs after the assignment, so the field already holds the new array when refresh is
        // invoked.
        refresh();
    }

    final int encode(int c) {
        byte b = charToByte(c);

        // Masking turns the signed byte into an index from 0 to 255 and makes the result unsigned.
        // For example, 8364 folds to 0x80, which is byte -128 and becomes index 128.
        return table[b & 0xFF] & 0xFF;
    }

    // Maps a code point to a single-byte code; values up to 0xFF pass through, unmapped ones become 0.
    private static byte charToByte(int c) {

        // Negative input also takes this path: -1 casts to byte -1, which encode masks to index
        // 255.
        if (c <= 0xFF) {
            return (byte) c;
        }

        switch (c) {
            case 260:
                return (byte) 0x99;
            case 261:
                return (byte) 0xA4;
            case 262:
                return (byte) 0x9C;
            case 263:
                return (byte) 0xA7;
            case 265:
                return (byte) 0xA5;
            case 268:
                return (byte) 0x87;
            case 269:
                return (byte) 0x8C;
            case 270:
                return (byte) 0x93;
            case 271:
                return (byte) 0x94;
            case 280:
                return (byte) 0x9A;
            case 281:
                return (byte) 0xB3;
            case 282:
                return (byte) 0x85;
            case 283:
                return (byte) 0x8A;
            case 286:
                return (byte) 0x96;
            case 287:
                return (byte) 0xB2;
            case 304:
                return (byte) 0xA1;
            case 305:
                return (byte) 0xA3;
            case 321:
                return (byte) 0x9F;
            case 322:
                return (byte) 0xB7;
            case 323:
                return (byte) 0xAE;
            case 324:
                return (byte) 0xAB;
            case 327:
                return (byte) 0xAD;
            case 328:
                return (byte) 0x92;
            case 344:
                return (byte) 0x88;
            case 345:
                return (byte) 0x8D;
            case 346:
                return (byte) 0x9B;
            case 347:
                return (byte) 0xA6;
            case 350:
                return (byte) 0x97;
            case 351:
                return (byte) 0xA2;
            case 352:
                return (byte) 0x86;
            case 353:
                return (byte) 0x8B;
            case 357:
                return (byte) 0x91;
            case 366:
                return (byte) 0x8F;
            case 367:
                return (byte) 0x90;
            case 377:
                return (byte) 0x9D;
            case 378:
                return (byte) 0xA8;
            case 379:
                return (byte) 0x9E;
            case 380:
                return (byte) 0xAC;
            case 381:
                return (byte) 0x89;
            case 382:
                return (byte) 0x8E;
            // Maps to the ASCII hyphen, which is below 0x80, unlike every other mapped case.
            case 8211:
                return (byte) '-';
            case 8364:
                return (byte) 0x80;
            // Unmapped codes share index 0 with code point 0 itself, so encode cannot tell them
            // apart.
            default:
                return 0;
        }
    }
}
