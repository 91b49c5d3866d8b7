/*
 * Holds one download's met record: master hash, per-chunk and per-crumb hashes, names, sizes,
 * priorities and the File it came from (parent). It also keeps match state used to work out how
 * much of the file another hash set already covers. checkMatchingHashes compares a supplied chunk
 * or crumb hash set with the stored one, marks matching pieces in pMatches or cMatches, counts
 * them in match and sets useCrumbs. calculateAmountTransferred, countNumberOfGaps and findGaps
 * then read that shared state to derive bytes transferred and the unmatched byte ranges. Hashes
 * must therefore be set before checking, and countNumberOfGaps must run after a check to refresh
 * fileGaps.
 */
package com.lansavo.overnet;

import java.io.File;
import java.util.logging.Logger;

public class MetFileObject implements Comparable, eDonkeyConstants {
  public final static byte[] HELLO_MESSAGE =
  {(byte)0xE3, 0x47, 0x00, 0x00, 0x00, 0x01,
   0x10, 0x22, 0x66, 0x65, 0x75, (byte)0xCE, 0x13, (byte)0x86, (byte)0xDB,
   (byte)0x82, (byte)0x8C, (byte)0x9E, 0x45, 0x6D, (byte)0x8E, (byte)0x89, (byte)0xEF, 0x00,
   0x00, 0x00, 0x00, 0x36, 0x12, 0x02, 0x00, 0x00, 0x00, 0x02,
   0x01, 0x00, 0x01, 0x17, 0x00, 0x4D, 0x65, 0x74, 0x61, 0x6C, 0x41, 0x5A,
   0x4F, 0x20, 0x65, 0x44, 0x6F, 0x6E, 0x6B, 0x65, 0x79, 0x20, 0x30, 0x2E,
   0x34, 0x34, 0x2E, 0x37, 0x03, 0x01, 0x00, 0x11, 0x28, (byte)0xCF, 0x00,
   0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
  
  
  private boolean newMets = false;
  private boolean newParts = false;
  private boolean large = false; //>4GB
  
  private byte[] mHash = new byte[HASH_SIZE];
  /**
   * pHashes holds one 16-byte hash per chunk, and cHashes holds up to 20 crumb hashes per chunk,
   * each a pair of ints. pMatches and cMatches run parallel to them, with cMatches flattened as
   * chunk * 20 + crumb.
   */
  private byte[][] pHashes = new byte[0][0];
  private int[][][] cHashes = new int[0][0][0];
  private long[][] fileGaps = new long[0][0];

  private String fileDescription = "";
  private String fileExtension = "";
  private String fileName = "";
  private String fileType = "";
  private String localPart = "";
  private String partFileName = "";

  private byte downloadPriority;
  private byte pauseState;
  private byte uploadPriority;

  private long fileSize;
  private long amountTransferred;
  private long version;
  
  private File parent;
  
  private boolean[] cMatches = new boolean[0];
  private boolean[] pMatches = new boolean[0];
  private boolean printNewMets = true;
  private boolean useCrumbs;
  private boolean worthless;
  private int index;
  /**
   * match counts the pieces currently flagged true by the last check; hashMatches raises or lowers
   * it only when a piece's flag changes.
   */
  private int match;
  private int numGaps;
  

  public MetFileObject () {
    super ();
  }

  public MetFileObject (File parent) {
    super ();
    this.parent = parent;
  }
  
  public void setNewMets (boolean newMets) {
    this.newMets = newMets;
  }

  public boolean isNewMets () {
    return newMets;
  }

  public void setNewParts (boolean newParts) {
    this.newParts = newParts;
  }

  public boolean isNewParts () {
    return newParts;
  }
  
  public void setLarge (boolean large) {
    this.large = large;
  }
  
  public boolean isLarge () {
    return large;
  }
  
  public boolean isEMule () {
    return large || !newMets;
  }
  
  public void setMasterHash (byte[] hash) {
    // Shorter input leaves the hash unchanged; longer input contributes only its first 16 bytes,
    // copied into the existing array.
    if (hash.length < HASH_SIZE) return;
    
    for (int i = 0; i < HASH_SIZE; i++) {
      mHash[i] = hash[i];
    }
  }

  public byte[] getMasterHash () {
    return mHash;
  }
  
  public String getMasterHashString () {
    int h;
    String str = "", temp;
    
    for (int i = 0; i < HASH_SIZE; i++) {
      // (b + 256) % 256 turns the signed byte into 0..255, so -1 gives 255 and hex ff; single
      // digits get a leading zero, giving 32 uppercase hex characters in all.
      h = (mHash[i] + 256) % 256;
      temp = Integer.toHexString (h);
      if (temp.length () == 1) str = str + "0";
      str = str + temp;
    }
    
    return str.toUpperCase ();
  }
  
  public void setChunkHashes (byte[][] hashes) {
    // Copies the first 16 bytes of each supplied hash and clears every chunk's match flag.
    pHashes = new byte[hashes.length][HASH_SIZE];
    pMatches = new boolean[hashes.length];

    for (int i = 0; i < hashes.length; i++) {
      for (int j = 0; j < HASH_SIZE; j++) {
        pHashes[i][j] = hashes[i][j];
      }
      pMatches[i] = false;
    }
  }
  
  public byte[][] getChunkHashes () {
    return pHashes;
  }
  
  public void setCrumbHashes (int[][][] hashes) {
    if (hashes.length == 0) {
      cHashes = new int[0][0][0];
      cMatches = new boolean[0];
      return;
    }
    
    // 20 crumbs per chunk
    int last = hashes.length;
    cHashes = new int[hashes.length][][]; 
    // The flat match array assumes every chunk but the last has 20 crumbs: 3 chunks with 7 crumbs
    // in the last give (3 - 1) * 20 + 7 = 47 flags.
    cMatches = new boolean[(last - 1) * 20
                           + hashes[last - 1].length];

    for (int i = 0; i < hashes.length; i++) {
      cHashes[i] = new int[hashes[i].length][2];
      for (int j = 0; j < hashes[i].length; j++) {
        cHashes[i][j][0] = hashes[i][j][0];
        cHashes[i][j][1] = hashes[i][j][1];
        cMatches[i * 20 + j] = false;
      }
    }
  }
  
  public int[][][] getCrumbHashes () {
    return cHashes;
  }

  public void setFileGaps (long[][] gaps) {
    fileGaps = gaps;
  }
  
  public long[][] getFileGaps () {
    return fileGaps;
  }
  
  public void setFileName (String fileName) {
    this.fileName = fileName;
  }

  public String getFileName () {
    return fileName;
  }

  public void setFileType (String fileType) {
    this.fileType = fileType;
  }

  public String getFileType () {
    return fileType;
  }

  public void setFileExtension (String fileExtension) {
    this.fileExtension = fileExtension;
  }

  public String getFileExtension () {
    return fileExtension;
  }

  public void setDescription (String fileDescription) {
    this.fileDescription = fileDescription;
  }

  public String getDescription () {
    return fileDescription;
  }

  public void setPartFileName (String partFileName) {
    this.partFileName = partFileName;
  }

  public String getPartFileName () {
    return partFileName;
  }

  public void setParent (File parent) {
    this.parent = parent;
  }

  public File getParent () {
    return parent;
  }
  
  public void setFileSize (long fileSize) {
    this.fileSize = fileSize;
    
    if (this.fileSize < 0) {
      this.fileSize += 1L << 32;
    }

    // large is derived here from the size under the current newMets value and is not recomputed
    // when newMets changes, so newMets must be set first.
    if (newMets) {
      large = (this.fileSize > ED_MAX_SIZE);
    } else {
      large = (this.fileSize > EM_MAX_SIZE);
    }
  }

  public long getFileSize () {
    return fileSize;
  }
  
  public String getFileSizeString () {
    return formatSize (this.fileSize);
  }
  
  public void setAmountTransferred (long amountTransferred) {
    this.amountTransferred = amountTransferred;
    
    if (this.amountTransferred < 0) {
      this.amountTransferred += 1L << 32;
    }
  }

  public long getAmountTransferred () {
    return amountTransferred;
  }
  
  public String getAmountTransferredString () {
    return formatSize (this.amountTransferred);
  }

  public void setVersion (long version) {
    this.version = version;
  }

  public long getVersion () {
    return version;
  }

  public void setUploadPriority (byte uploadPriority) {
    this.uploadPriority = uploadPriority;
  }

  public byte getUploadPriority () {
    return uploadPriority;
  }

  public void setDownloadPriority (byte downloadPriority) {
    this.downloadPriority = downloadPriority;
  }

  public byte getDownloadPriority () {
    return downloadPriority;
  }

  public void setPauseState (byte pauseState) {
    this.pauseState = pauseState;
  }

  public byte getPauseState () {
    return pauseState;
  }

  public void setLocalPart (File f, File tempDir) {
    this.localPart = f.toString ();
    // Keeps the path relative to tempDir by dropping its prefix and the separator: tempDir /t and
    // f /t/a.part give a.part. f is expected to lie inside tempDir.
    this.localPart = localPart.substring (tempDir.toString ().length () + 1);
  }

  public void setLocalPart (String localPart) {
    this.localPart = localPart;
  }

  public String getLocalPart () {
    return localPart;
  }

  public void setWorthlessStatus (boolean isWorthless) {
    worthless = isWorthless;
  }
  
  public boolean getWorthlessStatus () {
    return worthless;
  }
  
  public int getNumberChunks () {
    return pHashes.length;
  }

  public int getNumberCrumbs () {
    return cHashes.length;
  }

  public boolean[] getChunkMatchArray () {
    return pMatches;
  }

  public boolean[] getCrumbMatchArray () {
    return cMatches;
  }
  /**
   * Reports whether any crumb flag among the chunk's 20 slots is set; running past the end of the
   * flat array ends the scan with false.
   */
  public boolean getCrumbMatchesAtChunk (int chunk) {
    for (int i = chunk * 20;
         i < (chunk + 1) * 20;
         i++) {
      try {
        if (cMatches[i]) return true;
      } catch (ArrayIndexOutOfBoundsException e) {
        return false;
      }
    }
    
    
    return false;
  }
  
  public boolean checkMatchingHashes (byte[][] other) {
    match = 0;
    try {
      // Each flag is cleared before comparing, and those past the end of other are cleared too,
      // so match, reset to 0, ends as the count of equal hashes. If other is longer than the
      // stored list, the out-of-range index ends the loop and the extra hashes are ignored.
      for (int i = other.length; i < pMatches.length; i++) {
        pMatches[i] = false;
      }
      for (int i = 0; i < other.length; i++) {
        pMatches[i] = false;
        hashMatches (other[i], i);
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      Logger.global.fine ("Chunk hash arrays different lengths");
    }

    // Any match switches later calculations to chunk granularity; no match sets amountTransferred
    // to 0.
    if (match != 0) {
      useCrumbs = false;
      calculateAmountTransferred ();
      return true;
    } else {
      amountTransferred = 0;
      return false;
    }
  }


  public boolean checkMatchingHashes (int[][][] other) {
    match = 0;
    try {
      // All crumb flags are cleared first, and null crumb rows in other are skipped, so absent
      // crumbs count as unmatched.
      for (int i = 0; i < cMatches.length; i++ ) {
        cMatches[i] = false;
      }
      
      for (int i = 0; i < other.length; i++) {
        if (other[i] == null) continue;
        for (int j = 0; j < other[i].length; j++) {
          hashMatches (other[i][j], i, j);
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      Logger.global.fine ("Crumb hash arrays different lengths");
    }

    if (match != 0) {
      useCrumbs = true;
      calculateAmountTransferred ();
      return true;
    } else {
      amountTransferred = 0;
      return false;
    }
  }
  
  private void calculateAmountTransferred () {
    boolean[] arr = (useCrumbs) ? cMatches : pMatches;
    // Piece sizes in bytes: a chunk of 9,728,000 equals 20 crumbs of 486,400.
    long byteSize = (useCrumbs) ? CRUMB_SIZE : CHUNK_SIZE;
    // When the last piece matched, its possibly short length is covered by subtracting full-size
    // unmatched pieces from fileSize. For example, a 25,000,000-byte file with 3 chunk flags [T,
    // F, T] gives 25,000,000 - 1 * 9,728,000 = 15,272,000. Otherwise, match full pieces are
    // counted.
    if (arr[arr.length - 1]) {
      amountTransferred = fileSize - (arr.length - match) * byteSize;
    } else {
      amountTransferred = match * byteSize;
    }
  }
  
  public int countNumberOfGaps () {
    Logger.global.finer ("Counting gaps");
    boolean[] arr = (useCrumbs) ? cMatches : pMatches;
    boolean finding = true;
    numGaps = 0;
    
    for (int i = 0; i < arr.length; i++) {
      // A gap starts at each unmatched flag that follows a matched one or the array start; runs of
      // equal flags are skipped, so [T, F, F, T, F] gives 2 gaps.
      if ((finding && arr[i]) || (!finding && !arr[i])) {
        continue;
      } else {
        if (finding) {
          finding = false;
          numGaps++;
        } else {
          finding = true;
        }
      }
    }
    
    findGaps ();
    return numGaps;
  }
  
  private void findGaps () {
    Logger.global.finer ("Setting gaps.");
    // Each gap is stored as start and end bytes. With chunks, [T, F, F, T, F] gives [9,728,000,
    // 29,184,000] and a second gap from 38,912,000 whose end stays 0 during the loop.
    fileGaps = new long[numGaps][2];
    boolean[] arr = (useCrumbs) ? cMatches : pMatches;
    long byteSize = (useCrumbs) ? CRUMB_SIZE : CHUNK_SIZE;
    boolean finding = true;
    int gapIndex = 0;
    
    for (int i = 0; i < arr.length; i++) {
      if (finding && !arr[i]) {
        finding = false;
        fileGaps[gapIndex][0] = i * byteSize;
      } else if (!finding && arr[i]) {
        finding = true;
        fileGaps[gapIndex][1] = i * byteSize;
        // An end past fileSize is clamped to it and the scan stops there.
        if (fileGaps[gapIndex][1] > fileSize) {
          fileGaps[gapIndex][1] = fileSize;
          return;
        }
        gapIndex++;
      }
    }
    
    // A gap still open at the end of the array is closed at fileSize, so the example's second gap
    // becomes [38,912,000, fileSize].
    if (numGaps != 0 && fileGaps[numGaps-1][1] == 0) {
      fileGaps[numGaps-1][1] = fileSize;
    }
  }
  
  
  public static String formatSize (double size) {
    int i;
    // Divides by 1024 until the value is at most 1024, then rounds to two decimals, so 1536 gives
    // 1.5KB with a trailing space. Sizes needing more than three divisions return ERROR.
    for (i = 0; size > 1024; i++) {
      size /= 1024;
    }
    
    size = Math.round (size * 100)/100.;
    switch (i) {
      case 0: return size + "B ";
      case 1: return size + "KB ";
      case 2: return size + "MB ";
      case 3: return size + "GB ";
    }
    return "ERROR";
  }

  private boolean hashMatches (int[] other, int chunk, int crumb) {
    if (other == null) {
      return false;
    }
    
    try {
      if (other[0] == cHashes[chunk][crumb][0] &&
          other[1] == cHashes[chunk][crumb][1])
      {
        if (!cMatches[chunk * 20 + crumb]) match++;
        cMatches[chunk * 20 + crumb] = true;
        return true;
      } else {
        // A mismatch is thrown on purpose so it shares the catch with index errors: either way the
        // flag is cleared, and match is lowered if the flag was set.
        throw new ArrayIndexOutOfBoundsException ("planned");
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      Logger.global.finest ("Array mismatch or failed comparison");
      if (cMatches[chunk * 20 + crumb]) match--;
      cMatches[chunk * 20 + crumb] = false;
      return false;
    }
  }

  private boolean hashMatches (byte[] other, int chunk) {
    if (other == null) {
      return false;
    }
    
    try {
      // match changes only when the chunk's flag flips, keeping it equal to the number of true
      // flags.
      if (hashMatches (other, pHashes[chunk])) {
        if (!pMatches[chunk]) match++;
        pMatches[chunk] = true;
        return true;
      } else {
        if (pMatches[chunk]) match--;
        pMatches[chunk] = false;
        return false;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      Logger.global.finer ("Array mismatch");
      if (pMatches[chunk]) match--;
      pMatches[chunk] = false;
      return false;
    }
  }
  
  /**
   * Compares only the first 16 bytes, so both arrays need at least that many.
   */
  public static boolean hashMatches (byte[] h1, byte[] h2) {
    for (int i = 0; i < HASH_SIZE; i++) {
      if (h1[i] != h2[i])
        return false;
    }

    return true;
  }
  
  public boolean equals (Object o) {
    if (!(o instanceof MetFileObject)) return false;
    
    // Two records are equal when size and master hash agree. hashCode uses the same two fields,
    // summing fileSize and the signed hash bytes, so equal records hash alike.
    if ((this.fileSize == ((MetFileObject)o).getFileSize ()) &&
        (hashMatches (this.mHash, ((MetFileObject)o).getMasterHash ())))
    {
      return true;
    }
    return false;
  }
  
  /**
   * Orders by amountTransferred ascending; any other object compares as equal.
   */
  public int compareTo (Object o) {
    if (o instanceof MetFileObject) {
      if (((MetFileObject)o).amountTransferred < this.amountTransferred) return 1; 
      if (((MetFileObject)o).amountTransferred > this.amountTransferred) return -1;
    }
    
    return 0;
  }
  
  public int hashCode () {
    long hash = fileSize;
    
    for (int i = 0; i < HASH_SIZE; i++) {
      hash += mHash[i];
    }
    
    return (int)hash;
  }
  
  /**
   * Builds a link string from name, decimal size and the uppercase hex master hash, separated by
   * |.
   */
  public String toED2KLink () {
    return "ed2k://|file|"+ fileName +"|"+ fileSize +"|"+
    getMasterHashString () + "|";
  }
}
