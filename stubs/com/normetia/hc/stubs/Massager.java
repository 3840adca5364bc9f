package com.normetia.hc.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the EMS massager's controller, shared by the USB and the Bluetooth LE stand-ins.
 * It decrypts the app's 32-byte commands with the transport's TEA key, keeps the state they set
 * (program, step, remaining seconds; running, paused, finished) and answers with 8-byte reports:
 * [0] the running program (0 when idle or paused), [1] 1 running, 2 contact fault, 4 finished,
 * [2..3] remaining seconds, high byte first.
 */
public class Massager {

    /** 0 stop, 0xFF reset, 0xF1 pause, 0xF2 resume; 0x7F a scene; anything else a program. */
    public static final int STOP = 0x00, RESET = 0xFF, PAUSE = 0xF1, RESUME = 0xF2, SCENE = 0x7F;

    private final int[] key;
    /** Every command received, decrypted, in order; those with a bad checksum are not kept. */
    public final List<byte[]> commands = new ArrayList<byte[]>();
    /** Every transfer received, decrypted, as long as it came (the test screen sends 8 bytes). */
    public final List<byte[]> received = new ArrayList<byte[]>();
    public volatile int program, step, remainingSeconds;
    public volatile boolean running, paused, finished, contactFault;

    protected Massager(int[] key) {
        this.key = key;
    }

    public synchronized void receive(byte[] data) {
        byte[] plain = new byte[32];
        for (int i = 0; i + 8 <= Math.min(data.length, 32); i += 8) {
            System.arraycopy(crypt(Arrays.copyOfRange(data, i, i + 8), false), 0, plain, i, 8);
        }
        received.add(Arrays.copyOf(plain, Math.min(data.length, 32)));
        int sum = 0;
        for (byte b : plain) {
            sum += b;
        }
        if ((sum & 0xff) != 0 || plain[30] != 0x5A) {
            return;
        }
        commands.add(plain);
        int code = plain[0] & 0xff;
        if (code == STOP || code == RESET) {
            running = paused = finished = false;
            program = step = remainingSeconds = 0;
        } else if (code == PAUSE) {
            paused = running;
            contactFault = false;
        } else if (code == RESUME) {
            paused = false;
        } else {
            program = code;
            step = plain[1] & 0xff;
            remainingSeconds = (plain[2] & 0xff) << 8 | (plain[3] & 0xff);
            running = remainingSeconds > 0;
            paused = finished = false;
        }
    }

    public synchronized byte[] lastCommand() {
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    /** Lets seconds of treatment pass; at 0 the treatment is finished. */
    public synchronized void tick(int seconds) {
        if (running && !paused) {
            remainingSeconds = Math.max(0, remainingSeconds - seconds);
            if (remainingSeconds == 0) {
                running = false;
                finished = true;
            }
        }
    }

    /** The pads lose the skin: reported until the next pause. */
    public void faultContact() {
        contactFault = true;
    }

    public synchronized byte[] report() {
        byte[] plain = new byte[8];
        plain[0] = (byte) (running && !paused ? program : 0);
        plain[1] = (byte) (contactFault ? 2 : finished ? 4 : running ? 1 : 0);
        plain[2] = (byte) (remainingSeconds >> 8);
        plain[3] = (byte) remainingSeconds;
        return crypt(plain, true);
    }

    /** TEA, 32 rounds, on one 8-byte block read as two little-endian words. */
    protected byte[] crypt(byte[] block, boolean encrypt) {
        int v0 = word(block, 0), v1 = word(block, 4), delta = 0x9E3779B9;
        int sum = encrypt ? 0 : delta << 5;
        for (int i = 0; i < 32; i++) {
            if (encrypt) {
                sum += delta;
                v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
                v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
            } else {
                v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
                v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
                sum -= delta;
            }
        }
        byte[] out = new byte[8];
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) (v0 >>> (8 * i));
            out[i + 4] = (byte) (v1 >>> (8 * i));
        }
        return out;
    }

    private static int word(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}
