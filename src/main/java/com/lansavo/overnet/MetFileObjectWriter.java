/*
 * Serializes a MetFileObject into a part-file metadata file. print first builds every tag in
 * memory through the write* helpers, each of which returns how many tags it emitted so the counts
 * can be summed. It then writes the header, the tag count and the buffered tags to disk; the
 * buffering is needed because the count comes before the tags. Each tag is a type byte, a 2-byte
 * name length, the name, and the value; multi-byte numbers go through write, low byte first.
 */
package com.lansavo.overnet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

public class MetFileObjectWriter implements eDonkeyConstants {

    /**
     * Bit flags that callers OR together into print's options argument.
     */
    public static final int OPT_CACHE = 1;
    public static final int OPT_LOCAL = 2;
    public static final int OPT_MAKEOLD = 4;

    private MetFileObjectWriter() {
        //not to be constructed
    }

    /**
     * Requires mfo's arrays and hashes to be non-null, and metFile to sit in a directory.
     */
    public static void print(File metFile, MetFileObject mfo, int options) throws IOException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();

    	int numTags=0;
    	numTags+=writeFileName(baos, mfo);
    	numTags+=writeFileSize(baos, mfo);
    	numTags+=writeAmountTransferred(baos, mfo);

    	// The new-parts layout records one timestamp tag per existing chunk part file, while other
    	// layouts record a single part file name tag.
    	if(mfo.isNewParts()) {
    		numTags+=writePartFiles(baos, metFile, mfo.getChunkHashes().length);
    	} else {
    		numTags+=writePartFile(baos, metFile);
    	}

    	numTags+=writeFileGaps(baos, mfo);
    	numTags+=writeDownloadPriority(baos, mfo);
    	numTags+=writeUploadPriority(baos, mfo);
    	numTags+=writePauseState(baos, mfo);

    	if((options&OPT_CACHE)==OPT_CACHE) {
    		numTags+=writeCacheTag(baos);
    	}

    	if((options&OPT_LOCAL)==OPT_LOCAL) {
    		numTags+=writeLocalPart(baos, mfo);
    	}

    	// New-format mets append hashes after the tags instead of in the header; the chunk hashes
    	// get a 1 marker only when present, while the crumb hashes always get a marker, 1 with
    	// data or 0 without.
    	if(mfo.isNewMets()) {
    		if(mfo.getChunkHashes().length!=0) {
    			baos.write(1);
    			writeChunkHashes(baos, mfo.getChunkHashes());
    		}
    		
    		if(mfo.getCrumbHashes().length!=0) {
    			baos.write(1);
    			writeCrumbHashes(baos, mfo.getCrumbHashes());
    		} else {
				baos.write(0);
    		}
    	}

    	File oldMetFile = new File(metFile.getParent(), metFile.getName()+".old");
    	// The backup is made only when a file already exists and OPT_MAKEOLD is set; an earlier
    	// backup is removed first, as a rename onto an existing file fails on some platforms. The
    	// FileOutputStream below then creates a fresh file at the original path.
    	if(metFile.exists()&&(options&OPT_MAKEOLD)==OPT_MAKEOLD) {
    		oldMetFile.delete();
    		metFile.renameTo(oldMetFile);
    	}

    	FileOutputStream fos = new FileOutputStream(metFile);
    	// The new-parts format byte wins over the large one when both flags are set.
    	if(mfo.isNewParts()) {
    		fos.write(NEW_PART_FILE);
    	} else if (mfo.isLarge()) {
    		fos.write(LARGE_PART_FILE);
    	} else {
    		fos.write(OLD_PART_FILE);
    	}

		if(mfo.isNewMets()) {
			fos.write(NEW_MET_TAG);
		}

		if(!mfo.isNewParts()) {
			// Drops the last four characters, so "001.part.met" gives "001.part"; its modification
			// time is stored in seconds, and File.lastModified gives 0 for a missing file.
			String shortName = metFile.getName().substring(0, metFile.getName().length()-4);
			write(fos, INT_SIZE, (new File(metFile.getParent(), shortName).lastModified()/1000));
		} else {
			write(fos, INT_SIZE, 0);
		}

    	fos.write(mfo.getMasterHash());

    	// Old-format mets carry a 2-byte chunk count and the raw chunk hashes in the header.
    	if(!mfo.isNewMets()) {
    		write(fos, LEN_SIZE, mfo.getChunkHashes().length);
    		writeChunkHashes(fos, mfo.getChunkHashes());
    	}

    	write(fos, INT_SIZE, numTags);
    	baos.writeTo(fos);
    	fos.close();
    }

    public static int writeAmountTransferred(OutputStream os, MetFileObject mfo) throws IOException {
        Logger.global.finer("Writing amount transferred: "+mfo.getAmountTransferred());
    	// Large files use an 8-byte value with the long tag type, others 4 bytes with the int
    	// type.
    	os.write(mfo.isLarge()?LONG_TAG:INT_TAG);
    	write(os, LEN_SIZE, SPECIAL_LEN);
    	os.write(AMT_TRANS);
    	write(os, (mfo.isLarge()?LONG_SIZE:INT_SIZE), mfo.getAmountTransferred());
    	return 1;
    }

    /**
     * Writes hashes back to back with no count, so a caller needing one must write it first.
     */
    public static void writeChunkHashes(OutputStream os, byte[][] chunks) throws IOException {
        Logger.global.finer("Writing chunk hashes: "+chunks.length);
    	for(int i=0;i<chunks.length;i++) {
    		os.write(chunks[i]);
    	}
    }

    /**
     * Each crumb entry needs at least two ints; both are written as 4-byte values.
     */
    public static void writeCrumbHashes(OutputStream os, int[][][] crumbs) throws IOException {
        Logger.global.finer("Writing crumb hashes: "+crumbs.length);
    	for(int i=0;i<crumbs.length;i++) {
			for(int j=0;j<crumbs[i].length;j++) {
				write(os, INT_SIZE, crumbs[i][j][0]);
				write(os, INT_SIZE, crumbs[i][j][1]);
			}
    	}
    }

    public static int writeDownloadPriority(OutputStream os, MetFileObject mfo) throws IOException {
        Logger.global.finer("Writing download priority: "+mfo.getDownloadPriority());
    	os.write(INT_TAG);
    	write(os, LEN_SIZE, SPECIAL_LEN);
    	os.write(DLOAD_PRIO);
    	// Non-eMule priorities are shifted down by one, so 2 is stored as 1.
    	write(os, INT_SIZE, (mfo.getDownloadPriority()-(mfo.isEMule()?0:1)));
    	return 1;
    }

    public static int writePauseState(OutputStream os, MetFileObject mfo) throws IOException {
        Logger.global.finer("Writing pause state: "+mfo.getPauseState());
    	os.write(INT_TAG);
    	write(os, LEN_SIZE, SPECIAL_LEN);
    	os.write(PAUSE_STATE);
    	write(os, INT_SIZE, mfo.getPauseState());
    	return 1;
    }

    /**
     * Two tags per gap, named by the start or end id byte followed by the gap index digits, so gap
     * 12 has name length 3. An empty gap array writes nothing and returns 0.
     */
    public static int writeFileGaps(OutputStream os, MetFileObject mfo) throws IOException {
        Logger.global.finer("Writing gaps: "+mfo.getFileGaps().length);
    	for(int i=0;i<mfo.getFileGaps().length;i++) {
    		String gap_str = i+"";
    		os.write(mfo.isLarge()?LONG_TAG:INT_TAG);
    		write(os, LEN_SIZE, gap_str.getBytes().length+SPECIAL_LEN);
    		os.write(GAP_START);
    		os.write(gap_str.getBytes());
    		write(os, (mfo.isLarge()?LONG_SIZE:INT_SIZE), mfo.getFileGaps()[i][0]);
    		os.write(mfo.isLarge()?LONG_TAG:INT_TAG);
    		write(os, LEN_SIZE, gap_str.getBytes().length+SPECIAL_LEN);
    		os.write(GAP_END);
    		os.write(gap_str.getBytes());
    		write(os, (mfo.isLarge()?LONG_SIZE:INT_SIZE), mfo.getFileGaps()[i][1]);
    	}
    	return mfo.getFileGaps().length*2;
    }

    public static int writeFileName(OutputStream os, MetFileObject mfo) throws IOException {
        Logger.global.finer("Writing filename: "+mfo.getFileName());
    	int count=0;
    	// A name with any character above 256 gets an extra UTF-8 tag whose length counts the 3
    	// byte order mark bytes.
    	if(unicodeString(mfo.getFileName())) {
    		os.write(STRING_TAG);
    		write(os, LEN_SIZE, SPECIAL_LEN);
    		os.write(FILE_NAME);
    		write(os, LEN_SIZE, mfo.getFileName().getBytes("UTF-8").length+3);
    		// UTF-8 byte order mark
    		os.write(239);
    		os.write(187);
    		os.write(191);
    		os.write(mfo.getFileName().getBytes("UTF-8"));
    		count++;
    	}
		// The default-charset name tag is always written; a null name becomes "No name" with
		// length 7.
		os.write(STRING_TAG);
		write(os, LEN_SIZE, SPECIAL_LEN);
		os.write(FILE_NAME);
    	if(mfo.getFileName()!=null) {
    		write(os, LEN_SIZE, mfo.getFileName().getBytes().length);
    		os.write(mfo.getFileName().getBytes());
    	} else {
    		write(os, LEN_SIZE, 7);
    		os.write("No name".getBytes());
    	}
    	count++;
    	return count;
    }

    public static int writeFileSize(OutputStream os, MetFileObject mfo) throws IOException {
        Logger.global.finer("Writing file size: "+mfo.getFileSize());
    	os.write(mfo.isLarge()?LONG_TAG:INT_TAG);
    	write(os, LEN_SIZE, SPECIAL_LEN);
    	os.write(FILE_SIZE);
    	write(os, (mfo.isLarge()?LONG_SIZE:INT_SIZE), mfo.getFileSize());
    	return 1;
    }

    public static int writeLocalPart(OutputStream os, MetFileObject mfo) throws IOException {
		os.write(STRING_TAG);
		// The 9-byte name "localpart" is written literally, so its length is SPECIAL_LEN+8.
		write(os, LEN_SIZE, SPECIAL_LEN+8);
		os.write("localpart".getBytes());
		write(os, LEN_SIZE, mfo.getLocalPart().getBytes().length);
		os.write(mfo.getLocalPart().getBytes());
		return 1;
    }

    public static int writePartFile(OutputStream os, File metFile) throws IOException {
		// Strips the 4-character extension, so "001.part.met" gives "001.part".
		String partName = metFile.getName().substring(0, metFile.getName().length()-4);
        Logger.global.finer("Writing part file name: "+partName);
		os.write(STRING_TAG);
		write(os, LEN_SIZE, SPECIAL_LEN);
		os.write(PART_FILE_NAME);
		write(os, LEN_SIZE, partName.getBytes().length);
		os.write(partName.getBytes());
		return 1;
    }

    public static int writePartFiles(OutputStream os, File metFile, int chunks) throws IOException {
        Logger.global.finer("Writing part file timestamps");
    	// Uses the text before the first dot, so "007.part.met" looks for "007.1.part",
    	// "007.2.part" and so on, while tag names use the zero-based index ("0mod"). Missing part
    	// files are skipped, so the return value can be less than chunks.
    	String baseName = metFile.getName().substring(0, metFile.getName().indexOf("."));
    	int count=0;
    	for(int i=0;i<chunks;i++) {
	        File partFile = new File(metFile.getParentFile(), baseName+"."+(i+1)+".part");
	        if(partFile.exists()) {
	        	String mod_name = i+"mod";
	    		os.write(INT_TAG);
	    		write(os, LEN_SIZE, mod_name.getBytes().length);
	    		os.write(mod_name.getBytes());
	    		write(os, INT_SIZE, partFile.lastModified()/1000);
	    		count++;
	        }
    	}
    	return count;
    }

    private static int writeCacheTag(OutputStream os) throws IOException {
		os.write(INT_TAG);
		write(os, LEN_SIZE, SPECIAL_LEN);
		os.write(MFR_CACHE);
		write(os, INT_SIZE, 0);
		return 1;
    }

    public static int writeUploadPriority(OutputStream os, MetFileObject mfo) throws IOException {
        Logger.global.finer("Writing upload priority: "+mfo.getUploadPriority());
    	byte ulPrio = mfo.getUploadPriority();
    	if(!mfo.isEMule()) {
    		// map priority values for non-eMule clients
    		ulPrio=(byte)(ulPrio==0||ulPrio==1?-2:ulPrio==3?2:0);
    	}
		os.write(INT_TAG);
		write(os, LEN_SIZE, SPECIAL_LEN);
		os.write(mfo.isEMule()?EM_ULOAD_PRIO:ULOAD_PRIO);
		write(os, INT_SIZE, ulPrio);
		return 1;
    }

    /**
     * Emits the low size bytes of value, least significant first, dropping the rest: 0x1234 with
     * size 2 gives 0x34 then 0x12.
     */
    public static void write(OutputStream os, int size, long value) throws IOException {
    	for(int i=0;i<size;i++) {
    		os.write((int)((value>>(i*8))&0xFF));
    	}
    }

    /**
     * True when any character code exceeds 256; null and 256 itself give false.
     */
    public static boolean unicodeString(String str) {
    	if(str!=null) {
    		for(int i=0;i<str.length();i++) {
                    if ((str.charAt(i) & 0xFFFF) > 256) {
    				return true;
                    }
    		}
    	}
    	return false;
    }
}
