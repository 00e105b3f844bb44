/*
 * Writes the tests' fixture files under the external storage root, creating parent folders and
 * overwriting existing files. It also provides the DSD definitions for the type Clock and reruns
 * the Application's onCreate so the app loads them as it would at start. Binary profiles get a
 * valid header, and the XML profiles match that DSD.
 */
package com.zebra.ses.nfcwriter;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Files that the tests lay in external storage, and the device's DSD definitions.
 */
class TestFiles {

    /** Header of a valid data file: 00 08, the length, then the signature 0B 0C 0D 0E. */
    static byte[] profile(int payloadLength) {
        // The length field counts the header too. profile(10) is 18 bytes, so byte 2 is 0 and byte
        // 3 is 18. Only the low 16 bits of the length are stored, and byte 0 stays zero.
        byte[] data = new byte[8 + payloadLength];
        data[1] = 0x08;
        data[2] = (byte) (data.length >> 8);
        data[3] = (byte) data.length;
        data[4] = 0x0b;
        data[5] = 0x0c;
        data[6] = 0x0d;
        data[7] = 0x0e;
        // Payload bytes are i * 7 + 3 cut to a byte, so they are fixed and the tests can compare
        // them.
        for (int i = 8; i < data.length; i++) {
            data[i] = (byte) (i * 7 + 3);
        }
        return data;
    }

    static File write(String path, byte[] data) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates missing parent folders, which is how stagenow/dsd comes to exist.
        file.getParentFile().mkdirs();
        FileOutputStream output = new FileOutputStream(file);
        output.write(data);
        output.close();
        return file;
    }

    static File write(String path, String text) throws IOException {
        return write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A device's DSD for the type Clock, loaded as the app does at start. */
    static void installDefinitions() throws IOException {
        // The codes and sizes here are what WriterActivityTest expects in the encoded payload. For
        // example, Mode has datasize 2 and maps "Fast" to 300 through the modes list, which
        // encodes as 2C 01.
        write("stagenow/dsd/Clock.dsd", "<wap-semanticsdoc version=\"4.2\">\n"
                + " <encode name=\"TimeZone\" code=\"258\" codesize=\"2\" method=\"string\"/>\n"
                + " <encode name=\"Mode\" code=\"3\" codesize=\"1\" datasize=\"2\" method=\"integer\"/>\n"
                + " <encode name=\"Enabled\" code=\"4\" codesize=\"1\" method=\"boolean\"/>\n"
                + " <list name=\"modes\"><item code=\"300\" text=\"Fast\"/><item code=\"7\" text=\"Slow\"/></list>\n"
                + " <characteristic type=\"Clock\">\n"
                + "  <parm name=\"TimeZone\"/>\n"
                + "  <characteristic type=\"Alarm\"><parm name=\"Mode\" encoderef=\"modes\"/></characteristic>\n"
                + "  <parm name=\"Enabled\"/>\n"
                + " </characteristic>\n"
                + "</wap-semanticsdoc>\n");
        // Has to run before an activity is built, or that activity works without the definitions.
        RuntimeEnvironment.getApplication().onCreate();
    }

    static File clockProfile(String path, String mode) throws IOException {
        // Mode is written as given. Only Fast and Slow are in the DSD's list, so another value
        // such as Medium gives a profile that does not load.
        return write(path, "<wap-provisioningdoc>\n"
                + " <characteristic type=\"Clock\">\n"
                + "  <parm name=\"TimeZone\" value=\"UTC\"/>\n"
                + "  <characteristic type=\"Alarm\"><parm name=\"Mode\" value=\"" + mode + "\"/></characteristic>\n"
                + "  <parm name=\"Enabled\" value=\"true\"/>\n"
                + " </characteristic>\n"
                + "</wap-provisioningdoc>\n");
    }
}
