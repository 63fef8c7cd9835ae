/*
 * Stand-in for a paired remote, which no machine here has. It is a Robolectric shadow of
 * BluetoothSocket: connecting to a remote set up with addRemote starts a device thread that
 * decodes the RFCOMM frames the app sends (F0 ... F1 with F2 escapes; command, 0, payload, 16-bit
 * sum) and answers each in one frame (command, error code, data, 16-bit sum) from the remote's
 * own state: version text, battery, serial number and flash. A reflash checks the header at
 * address 0 (size, CRC32, image id) against the image written after it.
 */
package remote;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

@Implements(BluetoothSocket.class)
public class ShadowRemoteSocket extends ShadowBluetoothSocket {
    private static final Map<String, Remote> sRemotes = new ConcurrentHashMap<String, Remote>();

    @RealObject
    private BluetoothSocket mSocket;

    private Remote mRemote;

    /**
     * Sets up the remote that answers at the address; serial may be null.
     */
    public static Remote addRemote(String address, String versionText, String upgradedVersionText,
            int battery, String serial) {
        Remote remote = new Remote(versionText, upgradedVersionText, battery, serial);
        sRemotes.put(address, remote);
        return remote;
    }

    /**
     * Forgets every remote.
     */
    public static void reset() {
        sRemotes.clear();
    }

    @Implementation
    protected void connect() throws IOException {
        mRemote = sRemotes.get(mSocket.getRemoteDevice().getAddress());
        if (mRemote == null) {
            throw new IOException("No remote answers at " + mSocket.getRemoteDevice().getAddress());
        }
        super.connect();
        mRemote.setConnected(true);
        Thread device = new Thread(new Runnable() {
            @Override
            public void run() {
                mRemote.serve(getOutputStreamSink(), getInputStreamFeeder());
            }
        }, "remote " + mSocket.getRemoteDevice().getAddress());
        device.setDaemon(true);
        device.start();
    }

    /**
     * The app's stream, flushed after each write so that the device thread wakes at once.
     */
    @Implementation
    protected OutputStream getOutputStream() {
        return new FilterOutputStream(super.getOutputStream()) {
            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                out.write(bytes, offset, length);
                out.flush();
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
        getOutputStreamSink().close();
        if (mRemote != null) {
            mRemote.setConnected(false);
        }
    }

    /**
     * The state of one remote.
     */
    public static class Remote {
        private static final int CMD_DEVICE_STATUS = 0x01;
        private static final int CMD_STATUS = 0x02;
        private static final int CMD_ERASE = 0x03;
        private static final int CMD_SPI_WRITE = 0x05;
        private static final int CMD_REFLASH = 0x06;
        private static final int CMD_RESET = 0x07;
        private static final int CMD_VERSION = 0x08;
        private static final int CMD_BATTERY = 0x09;
        private static final int CMD_REMOTE_WIPE = 0x0C;
        private static final int CMD_SERIAL_NUMBER = 0x0D;
        private static final int ERROR_INVALID = 2;
        private static final int ERROR_CHECKSUM = 3;
        private static final int STATUS_READY = 0;
        private static final byte IMAGE_ID = 1;

        private String mVersionText;
        private final String mUpgradedVersionText;
        private final int mBattery;
        private String mSerial;
        private byte[] mFlash = new byte[0];
        private int mHeaderSize;
        private boolean mConnected;
        private boolean mSilent;
        private boolean mFlashFault;

        Remote(String versionText, String upgradedVersionText, int battery, String serial) {
            mVersionText = versionText;
            mUpgradedVersionText = upgradedVersionText;
            mBattery = battery;
            mSerial = serial;
        }

        /** The version text the remote reports now. */
        public synchronized String getVersionText() {
            return mVersionText;
        }

        /** Whether an RFCOMM link to the remote is open. */
        public synchronized boolean isConnected() {
            return mConnected;
        }

        synchronized void setConnected(boolean connected) {
            mConnected = connected;
        }

        /** A silent remote takes frames and answers none. */
        public synchronized void setSilent(boolean silent) {
            mSilent = silent;
        }

        /** A faulty flash stores the first byte of each image write inverted. */
        public synchronized void setFlashFault(boolean flashFault) {
            mFlashFault = flashFault;
        }

        void serve(InputStream in, OutputStream out) {
            try {
                ByteArrayOutputStream frame = null;
                boolean escape = false;
                int b;
                while ((b = in.read()) != -1) {
                    if (b == 0xF0) {
                        frame = new ByteArrayOutputStream();
                    } else if (b == 0xF1 && frame != null) {
                        byte[] reply = answer(frame.toByteArray());
                        if (reply != null) {
                            out.write(reply);
                            out.flush();
                        }
                        frame = null;
                    } else if (b == 0xF2) {
                        escape = true;
                    } else if (frame != null) {
                        frame.write(escape ? b ^ 0xF2 : b);
                        escape = false;
                    }
                }
            } catch (IOException e) {
                // The link was closed.
            }
        }

        private synchronized byte[] answer(byte[] body) {
            if (mSilent || body.length < 4) {
                return null;
            }
            int command = body[0];
            if (sum(body, body.length - 2) != ByteBuffer.wrap(body, body.length - 2, 2).getShort()) {
                return frame(command, ERROR_CHECKSUM);
            }
            byte[] payload = Arrays.copyOfRange(body, 2, body.length - 2);
            switch (command) {
                case CMD_VERSION:
                    return frame(command, 0, mVersionText.getBytes());
                case CMD_BATTERY:
                case CMD_DEVICE_STATUS:
                    return frame(command, 0, (byte) mBattery);
                case CMD_SERIAL_NUMBER:
                    return mSerial == null ? frame(command, 0, (byte) 0xFF)
                            : frame(command, 0, mSerial.getBytes());
                case CMD_ERASE:
                    mFlash = new byte[0];
                    return frame(command, 0);
                case CMD_STATUS:
                    return frame(command, 0, (byte) STATUS_READY);
                case CMD_SPI_WRITE:
                    write(ByteBuffer.wrap(payload).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(),
                            Arrays.copyOfRange(payload, 4, payload.length));
                    return frame(command, 0);
                case CMD_REFLASH:
                    return frame(command, reflash() ? 0 : ERROR_CHECKSUM);
                case CMD_REMOTE_WIPE:
                    mSerial = null;
                    return frame(command, 0);
                case CMD_RESET:
                    return frame(command, 0);
                default:
                    return frame(command, ERROR_INVALID);
            }
        }

        private void write(int address, byte[] data) {
            if (address == 0) {
                mHeaderSize = data.length;
            } else if (mFlashFault && data.length > 0) {
                data[0] = (byte) ~data[0];
            }
            if (mFlash.length < address + data.length) {
                mFlash = Arrays.copyOf(mFlash, address + data.length);
            }
            System.arraycopy(data, 0, mFlash, address, data.length);
        }

        /**
         * Takes the image written after the header if its size, CRC32 and image id match the
         * header, and reports the upgraded version from then on.
         */
        private boolean reflash() {
            if (mHeaderSize < 9 || mFlash.length < mHeaderSize) {
                return false;
            }
            ByteBuffer header = ByteBuffer.wrap(mFlash);
            int size = header.getInt(0);
            if (size <= 0 || mHeaderSize + size > mFlash.length || mFlash[8] != IMAGE_ID) {
                return false;
            }
            CRC32 crc = new CRC32();
            crc.update(mFlash, mHeaderSize, size);
            if ((int) crc.getValue() != header.getInt(4)) {
                return false;
            }
            mVersionText = mUpgradedVersionText;
            return true;
        }

        private static short sum(byte[] bytes, int length) {
            int sum = 0;
            for (int i = 0; i < length; i++) {
                sum += bytes[i] & 0xff;
            }
            return (short) sum;
        }

        /**
         * One escaped reply frame: command, error code, data, then the 16-bit sum of those.
         */
        private static byte[] frame(int command, int errorCode, byte... data) {
            ByteBuffer body = ByteBuffer.allocate(data.length + 4);
            body.put((byte) command).put((byte) errorCode).put(data);
            body.putShort(sum(body.array(), data.length + 2));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0xF0);
            for (byte b : body.array()) {
                if ((b & 0xff) >= 0xF0 && (b & 0xff) <= 0xF2) {
                    out.write(0xF2);
                    out.write(b ^ 0xF2);
                } else {
                    out.write(b);
                }
            }
            out.write(0xF1);
            return out.toByteArray();
        }
    }
}
