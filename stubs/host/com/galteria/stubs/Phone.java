/*
 * Stand-in for the phone, a peer device: after the program's start it pairs with the watch through the radio
 * (WatchHost.pairingRequest; the watch confirms, the radio bonds), opens the RFCOMM link to the service record
 * the watch's own link code listens on (communication.bluetooth.BluetoothConnection, started by
 * profiles.rfcomm.RfcommProfileWrapper) and sends the messages of a file over it the way an Android phone does:
 * each line one JSON Message, decoded by the program's own Message.jsonDecode(String), then framed as
 * BluetoothService.readBytes reads it (version byte 2, int length, the Java-serialized Message). A line the
 * decoding rejects is reported and the other lines still go. What the watch sends over the link is read, decoded
 * and printed; given a folder of files (-Dfiles=DIR), it answers each ChunkRequest with the FileChunk of the file
 * DIR/<fileIdentifier> that the program's own FileTransferer cuts, as a phone serves the files it offered. It
 * answers nothing else. After the last message it prints what the watch stored: the rows
 * of the notifications, DataProvider, requests and analytics providers, the files under olio/, the time and
 * zone the watch set. The system's alarm service behind AlarmManager.setTime is stood in for by a recorder
 * (Robolectric's does nothing with it). Used by the start command (-Dmessages=FILE) and by the tests.
 */
package com.galteria.stubs;

import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.galteria.bluetooth.BluetoothConstants;
import com.galteria.communication.filetransfer.FileTransferer;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.files.ChunkRequest;
import com.galteria.communication.messages.files.FileChunk;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.Utilities;
import com.galteria.data.object.analytics.database.AnalyticsDataContract;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.olios.model.DataContract;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.server.request.RequestsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    public static final String ADDRESS = "00:11:22:33:AA:BB";
    public static final String NAME = "Phone";
    /** The service record of the watch's RFCOMM link, as the phone app knows it. */
    public static final UUID SERVICE_RECORD = UUID.fromString("8b207c33-b2f4-4035-9551-9c7cd6ae7fe9");
    /** How long of the watch's time the phone stays linked after its last line before it prints what the watch stored. */
    private static final long LINGER_MILLIS = 15000;

    private final WatchHost host;
    private final BluetoothSocket socket;
    private final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());
    private final List<Long> timesSet = Collections.synchronizedList(new ArrayList<Long>());
    private volatile boolean reading = true;
    private volatile FileServer files;

    private Phone(WatchHost host, BluetoothSocket socket) {
        this.host = host;
        this.socket = socket;
    }

    /**
     * Start command: pairs, connects, sends the file's lines, then prints what the watch stored. With a folder of
     * files (else null) it serves the watch's chunk requests from it.
     */
    public static Phone run(WatchHost host, File messages, File files, PrintStream out) {
        Phone phone = connect(host);
        out.println("phone: paired and connected over RFCOMM as " + NAME + " " + ADDRESS);
        if (files != null) {
            phone.files = phone.new FileServer(files, out);
            out.println("phone: serves the files in " + files);
        }
        try {
            phone.send(Files.readAllLines(messages.toPath(), StandardCharsets.UTF_8), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // the phone stays linked while the watch finishes what it got (a firmware update reboots 10 s after unpacking)
        WatchHost.advance(LINGER_MILLIS);
        phone.print(out);
        return phone;
    }

    /** Pairs with the started watch and opens the RFCOMM link to it; waits until the watch reports it connected. */
    public static Phone connect(WatchHost host) {
        BluetoothDevice device = WatchHost.pairingRequest(ADDRESS, NAME, 123456);
        ContentResolver resolver = host.context().getContentResolver();
        // the watch power cycles its radio once paired, then listens again
        if (!WatchHost.idleUntil(() -> BluetoothStatus.bluetoothStatus(resolver).getBluetooth3ConnectionStatus() == BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_LISTENING, 5000)) {
            throw new IllegalStateException("The watch does not listen for the phone after pairing");
        }
        Phone phone = new Phone(host, WatchHost.rfcommConnect(device, SERVICE_RECORD));
        phone.recordClock(host.context());
        phone.startReading();
        if (!WatchHost.idleUntil(() -> BluetoothStatus.bluetoothStatus(resolver).getBluetooth3ConnectionStatus() == BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_CONNECTED, 5000)) {
            throw new IllegalStateException("The watch did not take the phone's RFCOMM link");
        }
        phone.settle();
        return phone;
    }

    /**
     * Sends each line as one message; a line Message.jsonDecode rejects is reported and skipped. Blank lines are
     * left out. Returns the number of messages sent.
     */
    public int send(List<String> lines, PrintStream out) throws IOException {
        int sent = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.trim().isEmpty()) {
                continue;
            }
            Message message = Message.jsonDecode(line);
            if (message == null) {
                out.println("phone: line " + (i + 1) + ": Message.jsonDecode returned null (the program's decoding"
                        + " rejected it), not sent: " + line);
                continue;
            }
            byte[] frame = frame(message);
            write(frame);
            sent++;
            out.println("phone: line " + (i + 1) + ": sent " + describe(message.getPayload()) + " ("
                    + frame.length + " bytes)");
            settle();
        }
        return sent;
    }

    /** Writes a frame to the link; the reader's chunk answers and the lines sent do not interleave. */
    private synchronized void write(byte[] frame) throws IOException {
        OutputStream link = shadowOf(socket).getInputStreamFeeder();
        link.write(frame);
        link.flush();
    }

    /** The frame BluetoothService.readBytes reads: version byte 2, int length, the Java-serialized Message. */
    public static byte[] frame(Message message) {
        byte[] serialized = message.encodeWithSerialization();
        return ByteBuffer.allocate(1 + 4 + serialized.length).put((byte) BluetoothConstants.MESSAGE_VERSION).putInt(serialized.length).put(serialized)
                .array();
    }

    /** The non-blank lines of examples/FILE, as the phone sends them. */
    public static List<String> exampleLines(String file) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("examples", file), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The messages of examples/FILE in order, decoded with Message's own JSON decoding. */
    public static List<Message> examples(String file) throws IOException {
        List<Message> messages = new ArrayList<Message>();
        for (String line : exampleLines(file)) {
            Message message = Message.jsonDecode(line);
            if (message == null || message.getPayload() == null) {
                throw new AssertionError("example does not decode: " + line);
            }
            messages.add(message);
        }
        return messages;
    }

    /** The messages of examples/FILE whose payload has the given type, in order. */
    public static List<Message> examples(String file, Class<?> payloadType) throws IOException {
        List<Message> messages = new ArrayList<Message>();
        for (Message message : examples(file)) {
            if (payloadType.isInstance(message.getPayload())) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** The messages the watch sent to the phone over the link so far, decoded. */
    public List<Message> received() {
        synchronized (received) {
            return new ArrayList<Message>(received);
        }
    }

    /** The times (ms since the epoch) the watch set its clock to through AlarmManager.setTime. */
    public List<Long> timesSet() {
        synchronized (timesSet) {
            return new ArrayList<Long>(timesSet);
        }
    }

    /** Prints what the watch stored and sent. */
    public void print(PrintStream out) {
        settle();
        ContentResolver resolver = host.context().getContentResolver();
        out.println("watch stored: notifications (NotificationContract)");
        printRows(resolver, NotificationContract.Notifications.CONTENT_URI, out);
        out.println("watch stored: DataProvider (olios.model)");
        for (DatabaseRecord.DatabaseRecordFactory table : DataContract.getDatabaseTables()) {
            printRows(resolver, DataContract.contentUri(table), out);
        }
        out.println("watch stored: requests (RequestsContract)");
        printRows(resolver, RequestsContract.Requests.CONTENT_URI, out);
        out.println("watch stored: analytics (AnalyticsDataContract)");
        for (DatabaseRecord.DatabaseRecordFactory table : AnalyticsDataContract.getDatabaseTables()) {
            printRows(resolver, AnalyticsDataContract.contentUri(table), out);
        }
        out.println("watch stored: files under olio/ (" + WatchHost.olioDirectory() + ")");
        if (printFiles(WatchHost.olioDirectory(), "", out) == 0) {
            out.println("  (none)");
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        out.println("watch clock: time zone " + TimeZone.getDefault().getID());
        for (Long time : timesSet()) {
            out.println("watch clock: AlarmManager.setTime(" + time + ") = " + utc.format(new Date(time)));
        }
        PowerManager power = (PowerManager) host.context().getSystemService(Context.POWER_SERVICE);
        for (String reason : shadowOf(power).getRebootReasons()) {
            out.println("watch power: reboot requested (reason " + (reason == null ? "none" : "\"" + reason + "\"") + ")");
        }
        for (PackageInstaller.SessionInfo session
                : host.context().getPackageManager().getPackageInstaller().getAllSessions()) {
            out.println("watch installer: install session " + session.getSessionId());
        }
        out.println("watch sent to the phone: " + received().size() + " messages");
        for (Message message : received()) {
            out.println("  " + describe(message.getPayload()) + " destination=" + message.getDestination()
                    + " " + shorten(String.valueOf(message.getPayload()), 300));
        }
    }

    /** Lets the watch's link, main looper and background loopers work off what is pending. */
    public void settle() {
        InputStream watchEnd;
        try {
            watchEnd = socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (int round = 0; round < 3; round++) {
            WatchHost.idleUntil(() -> {
                try {
                    return watchEnd.available() == 0;
                } catch (IOException e) {
                    return true;
                }
            }, 5000);
            sleep(20);
            WatchHost.idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    drain(looper);
                }
            }
            WatchHost.idle();
        }
    }

    private static void drain(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        if (looper.getThread().isAlive() && new Handler(looper).post(done::countDown)) {
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Reads the watch's frames (version 2, length, serialized Message) off the link on a thread of its own. */
    private void startReading() {
        final InputStream fromWatch = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (reading) {
                try {
                    int available = fromWatch.available();
                    if (available == 0) {
                        sleep(5);
                        continue;
                    }
                    int count = fromWatch.read(buffer, 0, Math.min(available, buffer.length));
                    pending.write(buffer, 0, count);
                } catch (IOException e) {
                    sleep(5);
                    continue;
                }
                byte[] bytes = pending.toByteArray();
                int used = 0;
                while (bytes.length - used >= 5) {
                    ByteBuffer frame = ByteBuffer.wrap(bytes, used, bytes.length - used);
                    byte version = frame.get();
                    int length = frame.getInt();
                    if (version != 2) {
                        used = bytes.length;
                        break;
                    }
                    if (frame.remaining() < length) {
                        break;
                    }
                    byte[] serialized = new byte[length];
                    frame.get(serialized);
                    Message message = Message.decodeFromSerialization(serialized);
                    if (message != null) {
                        received.add(message);
                        if (files != null && message.getPayload() instanceof ChunkRequest) {
                            files.answer((ChunkRequest) message.getPayload());
                        }
                    }
                    used += 5 + length;
                }
                pending.reset();
                pending.write(bytes, used, bytes.length - used);
            }
        }, "PhoneLinkReader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The phone's side of a file transfer: the program's own FileTransferer cuts the chunk that a ChunkRequest asks
     * for from the file folder/<fileIdentifier>, and it goes over the link like the phone's other messages.
     */
    private final class FileServer extends FileTransferer {
        private final File folder;
        private final PrintStream out;

        FileServer(File folder, PrintStream out) {
            this.folder = folder;
            this.out = out;
        }

        private File file(String fileIdentifier) {
            return new File(folder, fileIdentifier);
        }

        void answer(ChunkRequest request) {
            if (!file(request.getFileIdentifier()).isFile()) {
                out.println("phone: the watch asks for " + request.getFileIdentifier() + " from byte "
                        + request.getRequestedStartingByte() + ", which " + folder + " does not hold: not answered");
                return;
            }
            sendChunkForRequest(request);
        }

        @Override
        protected long getFileSize(ChunkRequest request) {
            return file(request.getFileIdentifier()).length();
        }

        @Override
        protected FileInputStream getFileInputStreamForRequest(ChunkRequest request) throws IOException {
            return new FileInputStream(file(request.getFileIdentifier()));
        }

        @Override
        protected void sendFileChunk(FileChunk chunk) {
            try {
                write(frame(new MessageBuilder().setDestination("watch").setPayload(chunk).build()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            int length = chunk.getBytes() == null ? 0 : chunk.getBytes().length;
            out.println("phone: sent FileChunk " + chunk.getFileIdentifier() + " bytes " + chunk.getStartingByte()
                    + "-" + (chunk.getStartingByte() + length) + " of " + file(chunk.getFileIdentifier()).length());
        }

        @Override
        protected String getSender() {
            return NAME;
        }

        /** The phone only sends files. */
        @Override
        protected FileOutputStream getFileOutputStreamForChunk(FileChunk chunk) {
            throw new UnsupportedOperationException("the phone receives no file");
        }

        @Override
        protected void fileTransferComplete(FileTransfer fileTransfer) {
        }
    }

    /** Stops reading the link. */
    public void stop() {
        reading = false;
    }

    /**
     * The watch's AlarmManager hands setTime to the system's alarm service; here a recorder takes it (and passes
     * every other call to the service Robolectric gives).
     */
    private void recordClock(Context context) {
        try {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Field serviceField = AlarmManager.class.getDeclaredField("mService");
            serviceField.setAccessible(true);
            final Object service = serviceField.get(alarms);
            Class<?> serviceType = serviceField.getType();
            Object recorder = Proxy.newProxyInstance(serviceType.getClassLoader(), new Class<?>[]{serviceType},
                    (proxy, method, args) -> {
                        if (method.getName().equals("setTime")) {
                            timesSet.add((Long) args[0]);
                            return Boolean.TRUE;
                        }
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        try {
                            return method.invoke(service, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            serviceField.set(alarms, recorder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot stand in for the alarm service", e);
        }
    }

    private static void printRows(ContentResolver resolver, Uri uri, PrintStream out) {
        Cursor cursor;
        try {
            cursor = resolver.query(uri, null, null, null, null);
        } catch (RuntimeException e) {
            out.println("  " + uri + ": query failed: " + e);
            return;
        }
        if (cursor == null) {
            out.println("  " + uri + ": no cursor");
            return;
        }
        try {
            String table = uri.getLastPathSegment();
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder("  " + table + ":");
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    if (cursor.isNull(column)) {
                        continue;
                    }
                    row.append(' ').append(cursor.getColumnName(column)).append('=');
                    if (cursor.getType(column) == Cursor.FIELD_TYPE_BLOB) {
                        byte[] blob = cursor.getBlob(column);
                        boolean serialized = blob.length > 2 && (blob[0] & 0xff) == 0xac && (blob[1] & 0xff) == 0xed;
                        Object value = serialized ? Utilities.decode(blob) : null;
                        row.append(value instanceof Message ? "Message[" + describe(((Message) value).getPayload()) + "]"
                                : value != null ? value.getClass().getSimpleName() : "<" + blob.length + " bytes>");
                    } else {
                        row.append(shorten(cursor.getString(column), 120));
                    }
                }
                out.println(row);
            }
        } finally {
            cursor.close();
        }
    }

    private static int printFiles(File directory, String prefix, PrintStream out) {
        File[] files = directory.listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                count += printFiles(file, prefix + file.getName() + "/", out);
            } else {
                out.println("  olio/" + prefix + file.getName() + " (" + file.length() + " bytes)");
                count++;
            }
        }
        return count;
    }

    private static String describe(Object payload) {
        return payload == null ? "no payload" : payload.getClass().getSimpleName();
    }

    private static String shorten(String text, int length) {
        String line = text.replace('\n', ' ');
        return line.length() <= length ? line : line.substring(0, length) + "...";
    }
}
