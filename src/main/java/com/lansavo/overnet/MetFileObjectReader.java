/*
 * Parses part-file metadata back into MetFileObjects: the reading half of MetFileObjectWriter.
 * A .part.met is a format byte, the new-met marker for new layouts, a 4-byte date, the master
 * hash, for old layouts a 2-byte chunk count and the chunk hashes, then a 4-byte tag count and
 * the tags; new layouts follow the tags with the marked chunk and crumb hashes. A known.met is a
 * format byte and a record count, each record laid out like an old-layout met after its format
 * byte. Numbers are little-endian. getMetContent remembers the files it returned until clear.
 */
package com.lansavo.overnet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import com.lansavo.util.ProgressListener;

public class MetFileObjectReader implements eDonkeyConstants {

    /**
     * Met files already returned by getMetContent, so no file is a candidate twice.
     */
    private static HashMap seen = new HashMap();

    private MetFileObjectReader() {
        //not to be constructed
    }

    public static void clear() {
        seen.clear();
    }

    public static MetFileObject readFromPartMet(File file) throws IOException {
        byte[] data = readAll(new FileInputStream(file));
        if(data.length < 30) throw new EOFException(file.toString());
        int[] pos = {1};
        // The new-met marker shares its place with the first date byte of old layouts; new
        // layouts are told apart by the file name tag that starts their tags at offset 26.
        boolean newMets = data[1]==NEW_MET_TAG && data[26]==STRING_TAG && data[27]==1
                && data[28]==0 && data[29]==FILE_NAME;
        if(newMets) pos[0]++;
        MetFileObject mfo = new MetFileObject(file);
        mfo.setNewMets(newMets);
        mfo.setNewParts((data[0]&0xFF)==NEW_PART_FILE);
        readRecord(data, pos, mfo, !newMets, (data[0]&0xFF)==LARGE_PART_FILE);
        if(newMets && pos[0] < data.length) {
            readTrailingHashes(data, pos, mfo);
        }
        return mfo;
    }

    public static MetFileObject[] readFromKnownMet(File file) throws IOException {
        byte[] data = readAll(new FileInputStream(file));
        int[] pos = {1};
        long count = number(data, pos, INT_SIZE);
        ArrayList list = new ArrayList();
        for(long i=0; i<count; i++) {
            MetFileObject mfo = new MetFileObject(file);
            readRecord(data, pos, mfo, true, (data[0]&0xFF)==LARGE_KNOWN_MET_TAG);
            list.add(mfo);
        }
        return (MetFileObject[]) list.toArray(new MetFileObject[list.size()]);
    }

    public static MetFileObject[] getMetContent(File root) {
        return getMetContent(root, new File[0]);
    }

    /**
     * Reads every file below root whose name holds ".part.met" (.old and .bak copies too),
     * skipping the excluded folders and files that cannot be read.
     */
    public static MetFileObject[] getMetContent(File root, File[] excluded) {
        ArrayList list = new ArrayList();
        collect(root, excluded, list);
        return (MetFileObject[]) list.toArray(new MetFileObject[list.size()]);
    }

    private static void collect(File dir, File[] excluded, ArrayList list) {
        for(int i=0; i<excluded.length; i++) {
            if(dir.equals(excluded[i])) return;
        }
        File[] files = dir.listFiles();
        if(files == null) return;
        for(int i=0; i<files.length; i++) {
            if(files[i].isDirectory()) {
                collect(files[i], excluded, list);
            } else if(files[i].getName().toLowerCase().indexOf(".part.met") != -1
                    && seen.get(files[i].getAbsoluteFile()) == null) {
                try {
                    list.add(readFromPartMet(files[i]));
                    seen.put(files[i].getAbsoluteFile(), files[i]);
                } catch(Exception e) {
                    Logger.global.fine("Unreadable met file: " + files[i]);
                }
            }
        }
    }

    /**
     * Reads packets from a client until a hash set answer (HASHES_TAG) for mfo's master hash
     * arrives: the hash, a 2-byte crumb count and two 4-byte ints per crumb, 20 crumbs to a
     * chunk. Other packets are skipped; the end of the stream returns with nothing set.
     */
    public static void readFromNetworkStream(InputStream is, MetFileObject mfo, ProgressListener progress) throws IOException {
        DataInputStream in = new DataInputStream(is);
        byte[] head = new byte[5];
        while(true) {
            try {
                in.readFully(head, 0, 1);
            } catch(EOFException e) {
                return;
            }
            if((head[0]&0xFF) != NETWORK_TAG) continue;
            in.readFully(head, 1, 4);
            int[] pos = {1};
            byte[] packet = new byte[(int) number(head, pos, INT_SIZE)];
            in.readFully(packet);
            if(packet.length < 19 || (packet[0]&0xFF) != HASHES_TAG) continue;
            byte[] hash = new byte[HASH_SIZE];
            System.arraycopy(packet, 1, hash, 0, HASH_SIZE);
            if(!MetFileObject.hashMatches(hash, mfo.getMasterHash())) continue;
            pos[0] = 17;
            int count = (int) number(packet, pos, LEN_SIZE);
            int[][][] crumbs = new int[(count + 19) / 20][][];
            for(int i=0; i<crumbs.length; i++) {
                crumbs[i] = new int[Math.min(20, count - i * 20)][2];
                for(int j=0; j<crumbs[i].length; j++) {
                    crumbs[i][j][0] = (int) number(packet, pos, INT_SIZE);
                    crumbs[i][j][1] = (int) number(packet, pos, INT_SIZE);
                }
                if(progress != null) progress.incrementProgress();
            }
            mfo.setCrumbHashes(crumbs);
            return;
        }
    }

    /**
     * Reads the date, master hash, header chunk hashes (when headerHashes is set) and the tags
     * of one record into mfo.
     */
    private static void readRecord(byte[] data, int[] pos, MetFileObject mfo, boolean headerHashes, boolean large) throws IOException {
        number(data, pos, INT_SIZE);
        mfo.setMasterHash(bytes(data, pos, HASH_SIZE));
        if(headerHashes) {
            byte[][] chunks = new byte[(int) number(data, pos, LEN_SIZE)][];
            for(int i=0; i<chunks.length; i++) chunks[i] = bytes(data, pos, HASH_SIZE);
            mfo.setChunkHashes(chunks);
        }
        long tags = number(data, pos, INT_SIZE);
        TreeMap starts = new TreeMap(), ends = new TreeMap();
        boolean unicodeName = false;
        long download = 0, upload = 0;
        boolean oldUpload = false;
        for(long t=0; t<tags; t++) {
            int type = data[pos[0]++] & 0xFF;
            String name = new String(bytes(data, pos, (int) number(data, pos, LEN_SIZE)), "ISO-8859-1");
            String text = null;
            boolean bom = false;
            long value = 0;
            if(type == STRING_TAG) {
                byte[] b = bytes(data, pos, (int) number(data, pos, LEN_SIZE));
                bom = b.length >= 3 && (b[0]&0xFF) == 239 && (b[1]&0xFF) == 187 && (b[2]&0xFF) == 191;
                if(bom) {
                    text = new String(b, 3, b.length - 3, "UTF-8");
                } else {
                    text = new String(b);
                }
            } else if(type == LONG_TAG) {
                value = number(data, pos, LONG_SIZE);
                if(name.length() == 1 && name.charAt(0) == FILE_SIZE) large = true;
            } else if(type == INT_TAG || type == FLOAT_TAG) {
                value = number(data, pos, INT_SIZE);
            } else if(type == HASH_TAG) {
                pos[0] += HASH_SIZE;
            } else {
                throw new IOException("Unknown tag type " + type);
            }
            int id = name.length() == 0 ? 0 : name.charAt(0);
            if(name.equals("localpart")) {
                mfo.setLocalPart(text);
            } else if(name.length() > 1 && (id == GAP_START || id == GAP_END)) {
                (id == GAP_START ? starts : ends).put(Integer.valueOf(name.substring(1)), new Long(value));
            } else if(name.length() == 1) {
                switch(id) {
                    case FILE_NAME:
                        // The UTF-8 name comes first and wins over the default-charset copy.
                        if(!unicodeName) mfo.setFileName(text);
                        unicodeName |= bom;
                        break;
                    case FILE_SIZE: mfo.setFileSize(value); break;
                    case FILE_TYPE: mfo.setFileType(text); break;
                    case FILE_EXT: mfo.setFileExtension(text); break;
                    case DESCRIPTION: mfo.setDescription(text); break;
                    case AMT_TRANS: mfo.setAmountTransferred(value); break;
                    case VERSION: mfo.setVersion(value); break;
                    case PART_FILE_NAME: mfo.setPartFileName(text); break;
                    case PAUSE_STATE: mfo.setPauseState((byte) value); break;
                    case DLOAD_PRIO: download = value; break;
                    case ULOAD_PRIO: oldUpload = true; upload = value; break;
                    case EM_ULOAD_PRIO: upload = value; break;
                    case MFR_CACHE: mfo.setWorthlessStatus(true); break;
                }
            }
        }
        mfo.setLarge(large);
        // Undoes the writer's priority mapping for non-eMule mets: download is stored one lower,
        // upload as -2, 0 or 2.
        mfo.setDownloadPriority((byte) (download + (mfo.isEMule() ? 0 : 1)));
        if(oldUpload) upload = ((byte) upload) == -2 ? 1 : ((byte) upload) == 2 ? 3 : 2;
        mfo.setUploadPriority((byte) upload);
        long[][] gaps = new long[starts.size()][2];
        Object[] keys = starts.keySet().toArray();
        for(int i=0; i<keys.length; i++) {
            gaps[i][0] = ((Long) starts.get(keys[i])).longValue();
            Long end = (Long) ends.get(keys[i]);
            gaps[i][1] = end == null ? mfo.getFileSize() : end.longValue();
        }
        mfo.setFileGaps(gaps);
    }

    /**
     * Reads the hashes that new layouts write after the tags. Their counts are not stored: a
     * file of s bytes has ceil(s / CHUNK_SIZE) chunk and ceil(s / CRUMB_SIZE) crumb hashes, and
     * the length left tells whether the chunk hashes are there.
     */
    private static void readTrailingHashes(byte[] data, int[] pos, MetFileObject mfo) throws IOException {
        int chunks = (int) ((mfo.getFileSize() + CHUNK_SIZE - 1) / CHUNK_SIZE);
        int crumbs = (int) ((mfo.getFileSize() + CRUMB_SIZE - 1) / CRUMB_SIZE);
        int left = data.length - pos[0];
        if(data[pos[0]] == 1 && left != 1 + crumbs * 8) {
            pos[0]++;
            byte[][] hashes = new byte[chunks][];
            for(int i=0; i<chunks; i++) hashes[i] = bytes(data, pos, HASH_SIZE);
            mfo.setChunkHashes(hashes);
        }
        if(data[pos[0]++] == 1) {
            int[][][] c = new int[chunks][][];
            for(int i=0; i<chunks; i++) {
                c[i] = new int[Math.min(20, crumbs - i * 20)][2];
                for(int j=0; j<c[i].length; j++) {
                    c[i][j][0] = (int) number(data, pos, INT_SIZE);
                    c[i][j][1] = (int) number(data, pos, INT_SIZE);
                }
            }
            mfo.setCrumbHashes(c);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        try {
            while((n = in.read(b)) != -1) out.write(b, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static byte[] bytes(byte[] data, int[] pos, int size) throws IOException {
        if(pos[0] + size > data.length) throw new EOFException();
        byte[] b = new byte[size];
        System.arraycopy(data, pos[0], b, 0, size);
        pos[0] += size;
        return b;
    }

    /**
     * Reads size bytes, low byte first, as an unsigned number and moves pos past them.
     */
    private static long number(byte[] data, int[] pos, int size) throws IOException {
        if(pos[0] + size > data.length) throw new EOFException();
        long value = 0;
        for(int i=0; i<size; i++) {
            value |= (data[pos[0]++] & 0xFFL) << (i * 8);
        }
        return value;
    }
}
