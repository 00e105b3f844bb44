/*
 * Stands in for NFC tags in the tests. nfcV() and ndef() reset the static state of the matching
 * shadow and build a mock Tag that lists one technology with its extras. Only one tag can exist at
 * a time, because every factory call wipes the previous tag's memory and results. A test only gets
 * these shadows if it registers them in @Config, as WriterActivityTest does.
 */
package com.zebra.ses.nfcwriter;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * NFC tags for the tests: Robolectric has no shadow for a tag's I/O, so these play the tag.
 */
class NfcTags {

    /**
     * ISO 15693 sends the UID least significant byte first, so the 0xE0 that such UIDs start with
     * comes last here.
     */
    static final byte[] UID = {1, 2, 3, 4, 5, 6, 7, (byte) 0xE0};

    static Tag nfcV(int blocks) {
        // Each block holds 4 bytes, so nfcV(64) gives 256 bytes of zeros.
        NfcVTag.memory = new byte[blocks * 4];
        NfcVTag.corruptBlock = -1;
        NfcVTag.locked = false;
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        // In Tag's technology list, 5 is NfcV and 6 is Ndef. The extras bundle at the same index
        // configures that technology.
        return Tag.createMockTag(UID, new int[]{5}, new Bundle[]{extras}, 0);
    }

    static Tag ndef(int maxSize, boolean writable) {
        NdefTag.written = null;
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        // The card state decides whether Ndef.isWritable() reports the tag as writable or
        // read-only.
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return Tag.createMockTag(UID, new int[]{6}, new Bundle[]{extras}, 0);
    }

    /** An ISO 15693 tag of 4-byte blocks answering Get System Information, Write and Read Single Block. */
    @Implements(NfcV.class)
    public static class NfcVTag extends ShadowBasicTagTechnology {
        static byte[] memory;
        static int corruptBlock;
        static boolean locked;

        @Implementation
        protected byte[] transceive(byte[] command) throws IOException {
            // Addressed commands are laid out as flags, command code, 8 UID bytes at 2 to 9, the
            // block number at 10, and data from 11. Get System Information is only 10 bytes long,
            // so its block is 0.
            int block = command.length > 10 ? command[10] & 0xff : 0;
            // A locked tag still answers Get System Information. Every other command gets the
            // error flag and error code 0x12.
            if (locked && command[1] != 0x2B) {
                return new byte[]{1, 0x12}; // error flag: block locked
            }
            switch (command[1]) {
                case 0x2B:
                    // The reply holds the flags byte, the info flags, the UID at bytes 2 to 9, the
                    // block count minus one at byte 10, and the block size minus one at byte 11 (3
                    // means 4 bytes). nfcV(200) stores 199 in byte 10, which reads as -57 unless
                    // it is masked with 0xff.
                    byte[] info = new byte[14];
                    info[1] = 0x04; // memory size present
                    System.arraycopy(UID, 0, info, 2, 8);
                    info[10] = (byte) (memory.length / 4 - 1);
                    info[11] = 0x03;
                    return info;
                case 0x21:
                    // Copies 4 bytes into the block. A block past the memory throws
                    // ArrayIndexOutOfBoundsException.
                    System.arraycopy(command, 11, memory, block * 4, 4);
                    return new byte[]{0};
                case 0x20:
                    // The reply is a zero flags byte and then the block's 4 bytes. Only this copy
                    // is corrupted and memory keeps the written data, so a check that reads back
                    // after writing sees a mismatch.
                    byte[] read = new byte[5];
                    System.arraycopy(memory, block * 4, read, 1, 4);
                    if (block == corruptBlock) {
                        read[1] ^= 0x55;
                    }
                    return read;
                default:
                    throw new IOException("unknown command");
            }
        }
    }

    /** An NDEF tag that keeps the message written to it. */
    @Implements(Ndef.class)
    public static class NdefTag extends ShadowBasicTagTechnology {
        /**
         * Holds the last message written. ndef() resets it to null, so null means the current tag
         * got no write.
         */
        static NdefMessage written;

        @Implementation
        protected void writeNdefMessage(NdefMessage message) {
            written = message;
        }
    }
}
