/*
 * Stand-in for an eDonkey client, for View/Edit's crumb-hash retrieval (not the real client).
 * It listens on 127.0.0.1 at the port given, answers the hello that
 * MetFileRegenerator.processVerification sends, and answers its hash-set request (opcode 105 with
 * the master hash) with the crumb hashes of the data file given, computed with the project's MD4,
 * in the packet that MetFileObjectReader.readFromNetworkStream reads: 0xE3, a 4-byte length,
 * opcode 104, the master hash, a 2-byte crumb count and two 4-byte ints per crumb, low byte first.
 *
 * Start: java -cp target/mfr.jar stubs/HashSetClient.java PORT FILE
 * (port 0 takes a free port; the port used is printed).
 */
import com.lansavo.mfr.MD4;
import com.lansavo.overnet.MetFileObjectWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class HashSetClient {
	private static byte[] master;
	private static ArrayList crumbs = new ArrayList();

	public static void main(String[] args) throws IOException {
		hashFile(new File(args[1]));
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getByName("127.0.0.1"));
		System.out.println("Listening on " + server.getLocalPort());
		System.out.flush();
		while (true) {
			Socket s = server.accept();
			try {
				serve(s);
			} catch (IOException e) {
				System.out.println("Connection ended: " + e);
			}
			s.close();
		}
	}

	/** Chunk and crumb hashes of the file; the master hash is the chunk hash or the hash of all chunk hashes. */
	private static void hashFile(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		for (long offset = 0; offset == 0 || offset < raf.length(); offset += 9728000L) {
			MD4.HashObject ho = new MD4().hash(offset, false, raf, null, null);
			chunks.write(ho.getChunk());
			int[][] c = ho.getCrumbs();
			for (int i = 0; i < c.length; i++) crumbs.add(c[i]);
		}
		raf.close();
		master = chunks.size() == 16 ? chunks.toByteArray() : new MD4().hash(chunks.toByteArray()).getChunk();
	}

	private static void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		while (true) {
			if (in.read() != 0xE3) return;
			byte[] len = new byte[4];
			in.readFully(len);
			byte[] packet = new byte[(int) number(len, 0, 4)];
			in.readFully(packet);
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if ((packet[0] & 0xFF) == 1) {
				// Hello: the answer (opcode 0x4C) carries the rest of the hello back.
				reply.write(0x4C);
				reply.write(packet, 2, packet.length - 2);
			} else if ((packet[0] & 0xFF) == 105) {
				for (int i = 0; i < 16; i++) {
					if (packet[1 + i] != master[i]) {
						System.out.println("Asked for an unknown download");
						return;
					}
				}
				reply.write(104);
				reply.write(master);
				MetFileObjectWriter.write(reply, 2, crumbs.size());
				for (int i = 0; i < crumbs.size(); i++) {
					int[] c = (int[]) crumbs.get(i);
					MetFileObjectWriter.write(reply, 4, c[0]);
					MetFileObjectWriter.write(reply, 4, c[1]);
				}
			} else {
				continue;
			}
			out.write(0xE3);
			MetFileObjectWriter.write(out, 4, reply.size());
			reply.writeTo(out);
			out.flush();
		}
	}

	private static long number(byte[] b, int from, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) value |= (b[from + i] & 0xFFL) << (i * 8);
		return value;
	}
}
