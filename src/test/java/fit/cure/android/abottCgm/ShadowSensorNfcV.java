package fit.cure.android.abottCgm;

import android.nfc.TagLostException;
import android.nfc.tech.NfcV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sensor on the other side of an NfcV tag: ISO 15693 Read Multiple Blocks (0x23, one-byte
 * block number) and its extended form (0x33, two-byte block number) answer from memory, 8 bytes a
 * block; any other command (activation) succeeds unless the sensor refuses. Blocks past memory
 * answer with the error flag.
 */
@Implements(NfcV.class)
public class ShadowSensorNfcV extends ShadowBasicTagTechnology {
    static byte[] memory = new byte[0];
    static final List<byte[]> sent = new ArrayList<>();
    /** Thrown by the next transceive, once. */
    static RuntimeException failure;
    /** The tag has left the field: every transceive throws. */
    static boolean gone;
    /** Activation answers with the error flag. */
    static boolean refusing;

    @Implementation
    protected byte[] transceive(byte[] cmd) throws IOException {
        sent.add(cmd);
        if (gone) {
            throw new TagLostException();
        }
        if (failure != null) {
            RuntimeException e = failure;
            failure = null;
            throw e;
        }
        boolean extended = cmd[1] == 0x33;
        if (cmd[1] != 0x23 && !extended) {
            return new byte[] {(byte) (refusing ? 1 : 0)};
        }
        int block = (cmd[2] & 0xFF) | (extended ? (cmd[3] & 0xFF) << 8 : 0);
        int end = (block + (cmd[extended ? 4 : 3] & 0xFF) + 1) * 8;
        if (end > memory.length) {
            return new byte[] {1, 0x10};
        }
        byte[] response = new byte[end - block * 8 + 1];
        System.arraycopy(memory, block * 8, response, 1, response.length - 1);
        return response;
    }

    static void reset(byte[] sensorMemory) {
        memory = sensorMemory;
        sent.clear();
        failure = null;
        gone = false;
        refusing = false;
    }

    static byte[] lastSent() {
        return sent.get(sent.size() - 1);
    }
}
