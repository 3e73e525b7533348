/*
 * Stand-in for the database server's shared-memory transport, which can't be had. A server with
 * sharedMemory set offers it to a client that asks for it (an SHM| host in CN): it names its install
 * directory after the version, as the server does, and listens for the job on a Unix domain socket,
 * <install dir>/bin/xdev<job>.sock, where the stand-in native library (stubs/native/xdevshm.c, loaded
 * from that bin/) connects in place of shared memory. Once the client has moved there and closed its
 * TCP connection, the session goes on over the channel. The install directory is the parent of the
 * java.library.path directory that holds the library; without one, nothing is offered.
 * For a client's FILE device (com.cyvodex.shm.SharedMemoryDevice), attach plays the server's part on
 * the file the client names: it maps the file and answers the client's connected state with its own.
 */
package com.cyvodex.stub;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInSharedMemory {

	/** A session's channel: the listener until the client comes, then the connection. */
	private static final class Link {
		Path path;
		ServerSocketChannel listener;
		SocketChannel channel;
	}

	private static final Map<StandInSession, Link> links = new ConcurrentHashMap<>();

	/** The directory whose bin/ on java.library.path holds the library, or null. */
	static Path installDir() {
		for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
			Path bin = Paths.get(dir).toAbsolutePath();
			if (bin.getFileName() != null && bin.getFileName().toString().equals("bin")
					&& Files.isRegularFile(bin.resolve(System.mapLibraryName("xdevshm"))))
				return bin.getParent();
		}
		return null;
	}

	/** For the CN reply: "|install dir" after the version, listening for the job, when offered; else "". */
	static String offer(StandInSession s, String host, String job) throws IOException {
		Path dir = s.server.sharedMemory && host != null && host.startsWith("SHM|") ? installDir() : null;
		if (dir == null) return "";
		Link l = new Link();
		l.path = dir.resolve("bin").resolve("xdev" + job + ".sock");
		Files.deleteIfExists(l.path);
		l.listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		l.listener.bind(UnixDomainSocketAddress.of(l.path));
		links.put(s, l);
		return "|" + dir;
	}

	/**
	 * At the end of the TCP stream: the client connects to the channel before it closes TCP, so a
	 * session that was offered it takes the waiting connection and reads and writes there from now on.
	 */
	static boolean takeOver(StandInSession s) throws IOException {
		Link l = links.get(s);
		if (l == null || l.listener == null) return false;
		l.listener.configureBlocking(false);
		l.channel = l.listener.accept();
		l.listener.close();
		l.listener = null;
		Files.deleteIfExists(l.path);
		if (l.channel == null) return false;
		s.in = new DataInputStream(Channels.newInputStream(l.channel));
		s.out = Channels.newOutputStream(l.channel);
		return true;
	}

	/** Closes the session's listener or channel, if it has one. */
	static void hangUp(StandInSession s) {
		Link l = links.remove(s);
		if (l == null) return;
		try {
			if (l.listener != null) l.listener.close();
			if (l.channel != null) l.channel.close();
			Files.deleteIfExists(l.path);
		} catch (IOException e) {
			// closing anyway
		}
	}

	/**
	 * The server's side of a FILE device on a file: maps its 40960 bytes and, in the background, stores
	 * the server's state 1 (at 4) once the client's state (at 0) is 1, waiting 10 seconds at most.
	 */
	public static void attach(Path file) throws IOException {
		MappedByteBuffer m;
		try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			m = ch.map(FileChannel.MapMode.READ_WRITE, 0, 40960);
		}
		m.order(ByteOrder.LITTLE_ENDIAN);
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 10000 && m.getInt(0) != 1; i++) Thread.sleep(1);
				m.putInt(4, 1);
			} catch (InterruptedException e) {
				// not attached
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
