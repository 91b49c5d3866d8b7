/*
 * Rebuilds, splits, merges, recovers and checks download data that is held either as one data file
 * named by its .part.met, or as a folder of numbered segment files of 9728000 bytes each (20
 * blocks of 486400 bytes). The public static entry points read their settings and MetFileObject
 * from an MFRWizardObject and report through its ProgressListener. They move byte ranges between
 * the two layouts with MD4.moveTo, and they check the current thread's interrupt flag between
 * steps. Recovery hashes the local data and keeps the hashes in the static hashCache and in
 * .part.met.old files under a cache folder, so unchanged files are not hashed again; it then keeps
 * only the candidate part.met objects whose hashes match. Gap arrays hold start and end offset
 * pairs for the missing bytes. Merge and verification rebuild these arrays and set the amount
 * transferred to the file size minus the summed gap lengths before writing the part.met back.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.MetFileObjectReader;
import com.lansavo.overnet.MetFileObjectWriter;
import com.lansavo.overnet.eDonkeyConstants;
import com.lansavo.util.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Does most of the real work in regenerating part.met files.
 */
public class MetFileRegenerator implements eDonkeyConstants {

    /** Stores the hashCache data between instances of object so caching
     * will be preserved.
     */
    private static HashMap hashCache = new HashMap();

    /**
     * Private constructor to prevent new instances from being created.
     */
    private MetFileRegenerator() {
    }

    /** Moves chunks from the part files into the completions folder converting
     * a .part file into the finished version.
     *
     * @param wizard the <code>MFRWizard</code> object containing settings
     * @throws any IOExceptions that are thrown.
     */
    public static void processCompletion(MFRWizardObject wizard) throws Exception {

        // Get the ProgressListener
        ProgressListener progress = wizard.getProgressListener();

        // Get the full object
        MetFileObject met = wizard.getMetFileObject();

        // Initialize the streams to null
        FileInputStream in = null;
        // Both streams start as null so that the catch block at the end can close only the streams
        // that were actually opened.
        FileOutputStream out = null;

        // Get the partFile and now for the shenanigans
        File partFile = wizard.getPartFile();
        // The dots in the part file's name decide the layout. One dot, as in 12.part, means a
        // single data file. Two or more, as in 12.3.part, means numbered segment files.
        final String name = partFile.getName();
        // pref is the text before the first dot. Both 12.part and 12.3.part give 12, so segment
        // names can be rebuilt as pref.N.part.
        final String pref = name.substring(0,name.indexOf("."));

        // old is true when the first dot is also the last one. This is the single-file layout, and
        // it picks the simple branch below.
        final boolean old = name.indexOf(".") == name.lastIndexOf(".");

        // Matches the part files belonging to this download
        FilenameFilter filter = new FilenameFilter() {
            // In the single-file layout a file matches when its name starts with the whole
            // part-file name, so 12.part matches both itself and 12.part.met. In the segmented
            // layout it must start with pref and a dot and contain at least two dots.
            public boolean accept(File dir, String fileName) {
                if(old) {
                    return fileName.startsWith(name);
                } else
                    return fileName.startsWith(pref + ".") && fileName.indexOf(".") != fileName.lastIndexOf(".");
            }
        };
        // The matched files serve two purposes. The segmented branch scans them for the highest
        // segment number, and the delete option removes them at the end.
        File[] list = partFile.getParentFile().listFiles(filter);

        // Number of progress steps
        int steps = 0;

        // Any exception inside this block closes the streams, deletes the half-written completion
        // file and is rethrown.
        try {
            // Simple case where we obtained it from a .part.met file
            if(old) {
                // In the single-file layout the data file itself is the input and the completion
                // file is the output.
                out = new FileOutputStream(wizard.getCompletionOutputFile());
                in = new FileInputStream(partFile);
                // The aligned case transfers whole 486400-byte blocks in order, then the
                // remainder. For a length of 1000000 that is 2 blocks, 0-486400 and 486400-972800,
                // then 972800-1000000, which is why the progress length is chunks + 1.
                if(wizard.getCompletionAlign()) {
                    int chunks = (int) (partFile.length() / CRUMB_SIZE);
                    progress.setLength(chunks + 1);
                    long start = 0;
                    for(int x=0; x<chunks; x++) {
                        // The interrupt flag is checked before each block. On interruption both
                        // streams are closed and the partial completion file is deleted. out is
                        // nulled so that nothing later closes it again.
                        if(Thread.currentThread().isInterrupted()) {
                            in.close();
                            out.close();
                            out=null;
                            wizard.getCompletionOutputFile().delete();
                            System.gc();
                            return;
                        }
                        try {
                            // The block runs from start to start + 486400 on the same pair of
                            // streams. Blocks are handed over strictly in ascending order.
                            MD4.moveTo(start,start + CRUMB_SIZE,in,out,progress);
                        } catch(InterruptedIOException e) {
                            // An interrupted transfer is only logged and the loop carries on. The
                            // interrupt-flag check at the top of the next pass, or the one after
                            // the try block, is what ends the work.
                            Logger.global.info("Interrupted!");
                        }
                        start += CRUMB_SIZE;
                    }
                    // And the last chunk which is slightly smaller.
                    try {
                        // The last range ends at the file's real length, so a length that is not a
                        // multiple of 486400 still gets its tail.
                        MD4.moveTo(start,partFile.length(),in,out,progress);
                    } catch(InterruptedIOException e) {
                        Logger.global.info("Interrupted!");
                    }
                } else {
                    // This required the transfer map to be rebuilt
                    long[][] gaps = met.getFileGaps();
                    // Known data lies between the end of one gap and the start of the next. end
                    // starts at 0 so the bytes before the first gap come first. For gaps
                    // {{100,200},{500,600}}, pass one handles 0-100, pass two 200-500 and pass
                    // three the tail from 600 to the file size.
                    long begin = gaps.length == 0 ? met.getFileSize() : gaps[0][0];
                    long end = 0;
                    // One progress step per pass of the loop below, one more than the gaps.
                    progress.setLength(gaps.length + 1);
                    for(int x=0; x<=gaps.length; x++) {
                        // Same interrupt handling as the aligned loop: close, delete the partial
                        // output and return.
                        if(Thread.currentThread().isInterrupted()) {
                            in.close();
                            out.close();
                            out=null;
                            wizard.getCompletionOutputFile().delete();
                            System.gc();
                            return;
                        }
                        try {
                            // Check if the part file needs to be padded out
                            if(begin - end != 0 && begin > partFile.length()) {
                                MD4.moveTo(end,partFile.length(),in,out,progress);
                                break;
                            // Check if there is data that needs to be transfered
                            } else if(begin - end != 0) {
                                // The range is skipped when begin equals end, which happens when
                                // one gap starts exactly where the previous one ended.
                                MD4.moveTo(end,begin,in,out,progress);
                            }
                        } catch(InterruptedIOException e) {
                            Logger.global.info("Interrupted!");
                        }
                        if(x == gaps.length) break;
                        // end moves to the end of the gap just passed. The next range of known
                        // data starts there.
                        end = gaps[x][1];
                        // Calculate the next begin point the are several cases
                        if(x+1 < gaps.length) {
                            // There is still more known data
                            begin = gaps[x+1][0];
                        } else if(met != null) {
                            // There is a part.met so default to the file size
                            begin = met.getFileSize();
                        } else {
                            // Give up on gaps and use the part file length
                            begin = partFile.length();
                        }
                    }
                }
                // Normal end of the single-file branch. The streams are closed here because the
                // catch block only runs on error.
                out.close();
                in.close();

           // Fun with all the new stuff.
            } else {
                // In the segmented layout, max is the number of the last segment file. Segments
                // are numbered from 1.
                int max = 0;
                // The .part.met was lost which changes the way things work.
                if(met == null) {
                    // This goes through and find out the highest part chunk available
                    for(int x=0; x<list.length; x++) {
                        int number;
                        String tmp = list[x].getName();
                        try {
                            // The segment number is the text between the first and last dot, so
                            // 12.7.part gives 7. Names that don't parse are logged and skipped.
                            number = Integer.parseInt(tmp.substring(tmp.indexOf('.')+1,tmp.lastIndexOf('.')));
                            if(number > max) max = number;
                        } catch(NumberFormatException e) {
                            Logger.global.warning("Bogus part file: " + list[x].getAbsolutePath());
                        } catch(StringIndexOutOfBoundsException e) {
                            Logger.global.warning("Bogus part file: " + list[x].getAbsolutePath());
                        }
                    }
                // The part.met is available so that makes things easy
                } else {
                    // With a part.met there is one chunk hash per segment, so the hash count is
                    // the segment count.
                    max = met.getChunkHashes().length;
                }

                // When ths is checked the .part files will be deleted.

                if(wizard.getCompletionDelete()) {
                    // Deleting adds one progress step per matched file, matching the
                    // incrementProgress calls at the end.
                    steps += list.length;
                }

                // Set the ProgressListener
                if(wizard.getCompletionAlign()) {
                    // Default block size
                    steps = steps + (max * 20);
                } else {
                    // Aligned runs add 20 steps per segment (one per 486400-byte block of a
                    // 9728000-byte segment). Unaligned runs add one step per 486400 bytes already
                    // transferred.
                    steps = (int) (steps + (met.getAmountTransferred() / CRUMB_SIZE));
                }
                // The total covers both the copying and the optional deletion.
                progress.setLength(steps);

                int count = 0;

                // Calculate an easy base for building the part file locations
                File base = partFile.getParentFile();

                // Go ahead and open the Outputstream
                out = new FileOutputStream(wizard.getCompletionOutputFile());

                // The easy condition where everything IS aligned
                if(wizard.getCompletionAlign()) {
                    // Segments are read from 1 up to max inclusive, each into the single
                    // completion stream in order.
                    for(int x=1; x<max+1; x++) {
                        // On interruption only out needs closing here, because each segment's
                        // input is closed before the next one is opened.
                        if(Thread.currentThread().isInterrupted()) {
                            out.close();
                            out=null;
                            wizard.getCompletionOutputFile().delete();
                            System.gc();
                            return;
                        }
                        // For example, pref 12 and x 3 give 12.3.part in the same folder as the
                        // part file.
                        File childDocument = new File(base,"" + pref + "." + x + ".part");
                        long len;
                        // Every segment but the last is taken as a full 9728000 bytes. The last
                        // uses its real length, so the output ends where the data ends.
                        if(x == max) len = childDocument.length();
                        else len = CHUNK_SIZE;
                        // A missing segment leaves in null, and that null is passed to moveTo for
                        // the segment's range.
                        try {
                            in = new FileInputStream(childDocument);
                        } catch(FileNotFoundException e) {
                            in = null;
                        }
                        try {
                            MD4.moveTo(0,len,in,out,progress);
                        } catch(InterruptedIOException e) {
                            Logger.global.info("Interrupted!");
                        }
                        // Each segment's stream is closed before the next segment is opened.
                        if(in != null) in.close();
                    }

                // It was not aligned which makes things significantly harder...
                } else {
                    // start is the offset of the current segment within the whole file. pcount
                    // indexes the gap whose start is held in begin. end is the end of the previous
                    // gap. amount is a flag that tells the inner loop to stop once a range reaches
                    // past this segment.
                    int pcount = 0;
                    long start = 0;
                    long amount;
                    long[][] gaps = met.getFileGaps();
                    long begin = gaps.length == 0 ? met.getFileSize() : gaps[0][0];
                    long end = 0;
                    // Each segment file is opened in turn. The inner loop then passes over the
                    // known ranges that fall inside it.
                    for(int x=1; x<max+1; x++) {
                        in = null;
                        try {
                            in = new FileInputStream(new File(base,"" + pref + "." + x + ".part"));
                        } catch(FileNotFoundException e) {
                            in = null;
                        }
                        // Each pass handles one known range (from end to begin) as far as this
                        // segment reaches, then moves on to the next gap.
                        while(true) {

                            // Sanity Checking
                            if(Thread.currentThread().isInterrupted()) {
                                // On interruption, the current segment and the output are closed
                                // and the partial completion file is removed.
                                if(in != null) in.close();
                                out.close();
                                out=null;
                                wizard.getCompletionOutputFile().delete();
                                System.gc();
                                return;
                            }

                            // The next data starts past this part file so move on to the next one
                            if(begin - end != 0 && end >= start + CHUNK_SIZE) break;

                            // There is data before the next gap that needs to be transfered
                            if(begin - end != 0) {

                                // Figure out the amount of data needing to be transfered
                                long finalBegin;
                                // Offsets given to moveTo are relative to the segment file. A
                                // range that began in an earlier segment starts at 0 here.
                                // Otherwise the absolute end is reduced modulo 9728000. For
                                // example, end 10000000 in segment 2 gives 272000.
                                if(end <= start) {
                                    finalBegin = 0;
                                } else {
                                    finalBegin = end % CHUNK_SIZE;
                                }
                                long finalEnd;
                                // A range that runs past this segment is cut at the segment's end.
                                // amount = 1 makes the loop break without advancing to the next
                                // gap, so the rest of the range is picked up from offset 0 of the
                                // next segment.
                                if(begin > start + CHUNK_SIZE) {
                                    finalEnd = CHUNK_SIZE;
                                    amount = 1;
                                } else {
                                    finalEnd = begin % CHUNK_SIZE;
                                    // A range that ends exactly on a segment boundary gives 0
                                    // after the modulo. It is read as the whole segment, 9728000.
                                    // For example, begin 12000000 in segment 2 gives finalEnd
                                    // 2272000, while begin 19456000 gives 9728000.
                                    if(finalEnd == 0) finalEnd = CHUNK_SIZE;
                                    amount = 0;
                                }
                                try {
                                    MD4.moveTo(finalBegin,finalEnd,in,out,progress);
                                } catch(InterruptedIOException e) {
                                    Logger.global.info("Interrupted!");
                                }

                                // The range continues into the next segment, so this segment is
                                // finished.
                                if(amount != 0) break;
                            }

                            // Calculate the next begin possibilities again.
                            pcount++;
                            // After the last gap, begin becomes the file size, so the known tail
                            // after the final gap still forms a range. Past that there is nothing
                            // left to advance to.
                            if(pcount < gaps.length) {
                                begin = gaps[pcount][0];
                            } else if(pcount == gaps.length) {
                                begin = met.getFileSize();
                            } else {
                                break;
                            }
                            // The new end is the end of the gap whose start was just used up.
                            end = gaps[pcount-1][1];
                        }
                        // start moves to the next segment's first byte, which is always a multiple
                        // of 9728000.
                        start += CHUNK_SIZE;
                        if(in != null)in.close();
                    }
                }
                // Normal end of the segmented branch.
                out.close();
            }

        // Clean up anything opened
        } catch(Exception e) {
            // Error cleanup closes and deletes the output before closing the input, then rethrows
            // so the caller sees the failure.
            if(out!=null)out.close();
            wizard.getCompletionOutputFile().delete();
            if(in!=null)in.close();
            throw e;
        }
        // An interrupt that arrived during a transfer, after the last per-block check, still
        // discards the completion file.
        if(Thread.currentThread().isInterrupted()) {
            wizard.getCompletionOutputFile().delete();
            System.gc();
            return;
        }
        // Cleanup .part files if requested
        if(wizard.getCompletionDelete()) {
            // Each matched part file is deleted with one progress step. Then the parent folder is
            // deleted, which File.delete only does when the folder is already empty.
            for(int x=0; x<list.length; x++) {
                list[x].delete();
                progress.incrementProgress();
            }
            wizard.getPartFile().getParentFile().delete();
        }
        // Clears the interrupt flag so that a stale interrupt does not affect the next operation
        // run on this thread.
        Thread.interrupted();
    }

    /** Moves chunks from the part.met file into multiple part files for use in
     * the next generation clients
     *
     * @param wizard the <code>MFRWizard</code> object containing settings
     * @throws any IOExceptions that are thrown.
     */
    public static void processConversion(MFRWizardObject wizard) throws IOException {

        // Get the ProgressListener
        ProgressListener progress = wizard.getProgressListener();

        // Initialize the streams to null
        FileInputStream in = null;
        // As in completion, the null values tell the catch blocks which streams to close.
        FileOutputStream out = null;

        // Create some convenient references
        final File folder = wizard.getConversionDirectory();
        // The .bak and .old files beside the part.met are only touched when the delete option
        // removes the old layout.
        final File metFile = wizard.getMetFile();
        final File partOld = new File(metFile.getParent(),metFile.getName() + ".bak");
        final File oldOld = new File(metFile.getParent(),metFile.getName() + ".old");
        String name = metFile.getName();

        // The data file is the part.met name cut just after its last .part, so 12.part.met gives
        // 12.part.
        String comment = name.substring(0,name.toLowerCase().lastIndexOf(".part")+5);
        File file = new File(metFile.getParentFile(),comment);
        // max is the data file's length. start is the offset where the next segment begins.
        long max = file.length();
        long start = 0;

        // Set the ProgressListener
        progress.setLength((int) (max / CRUMB_SIZE));

        // Really work on the important part
        try {
            // The conversion folder is created if needed. Every segment and the new 1.part.met are
            // written into it.
            folder.mkdir();
            in = new FileInputStream(file);
            long x;
            // Each full 9728000-byte segment goes to 1.x.part. x is a long, so x*9728000 cannot
            // overflow int. For max 20000000, 1.1.part gets 0-9728000, 1.2.part gets
            // 9728000-19456000, and the loop stops at x 3.
            for(x=1; x*CHUNK_SIZE <= max; x++) {
                // Throwing an InterruptedIOException sends the interruption to the catch block
                // that removes the partial folder.
                if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();
                name = "1." + x + ".part";
                out = new FileOutputStream(new File(folder,name));
                MD4.moveTo(start,x*CHUNK_SIZE,in,out,progress);
                // Each segment's stream is closed before the next one opens, so at most one output
                // file is open.
                out.close();
                start += CHUNK_SIZE;
            }
            // This is the last chunk which has to deal with the leftover stuff
            if(max % CHUNK_SIZE != 0) {
                // The leftover becomes one more segment. In the example, 20000000 / 9728000 + 1
                // gives 1.3.part holding 19456000-20000000. When max is an exact multiple there is
                // no leftover file.
                name = "1." + (max / CHUNK_SIZE + 1) + ".part";
                out = new FileOutputStream(new File(folder,name));
                MD4.moveTo(start,max,in,out,progress);
                out.close();
            }
            // A final check before the part.met is written, so an interrupted conversion never
            // leaves a new part.met behind.
            if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            in.close();

            // Mark the part.met as new style
            wizard.getMetFileObject().setNewMets(true);
            // Both new-layout flags are set on the wizard's object before it is printed, so the
            // written 1.part.met describes the segment files named 1.x.part.
            wizard.getMetFileObject().setNewParts(true);

            // Write the new part.met and remove the old files if requested
            MetFileObjectWriter.print(new File(folder,"1.part.met"),wizard.getMetFileObject(),0);
            // The old files are removed only after the new part.met has been written.
            if(wizard.getConversionDelete()) {
                metFile.delete();
                partOld.delete();
                oldOld.delete();
                file.delete();
            }
            // Clears the interrupt flag once the conversion has completed.
            Thread.interrupted();

        }
        // Just kill the output item and notify it wasn't converted
        catch(InterruptedIOException e) {
            // An interrupted conversion is undone without an error: the streams are closed,
            // everything in the conversion folder is deleted, then the folder itself. This catch
            // must come before the IOException one because InterruptedIOException is a subclass of
            // it.
            if(in != null) in.close();
            if(out != null) out.close();
            File[] files = folder.listFiles();
            if(files != null)
                for(int x=0; x<files.length; x++)files[x].delete();
            folder.delete();
        } catch(IOException e) {
            // Same cleanup as for an interruption, but the failure is rethrown to the caller.
            if(in != null) in.close();
            if(out != null) out.close();
            File[] files = folder.listFiles();
            if(files != null)
                for(int x=0; x<files.length; x++)files[x].delete();
            folder.delete();
            throw e;
        }
    }

    /**
     * Merges the two files together into one.
     *
     * @param wizard the <code>MFRWizard</code> object containing settings
     * @throws any IOExceptions that are thrown.
     */
    public static void processMerge(MFRWizardObject wizard) throws IOException {

        // Get the ProgressListener
        ProgressListener progress = wizard.getProgressListener();

        // Get the merge objects
        MetFileObject destination = wizard.getMergeDestinationObject();
        // The merge copies the ranges listed in the wizard's merge gaps from the source download
        // into the destination, then rewrites the destination's part.met.
        MetFileObject source = wizard.getMergeSourceObject();

        // Tracks whether the source and the destination are each a single data file
        boolean singleSource = false;
        // singleSource is true when the source is a single data file (version -1, or not
        // new-parts). singleDestination is true when the destination is not new-parts. The four
        // combinations pick the four branches below.
        boolean singleDestination = false;

        // Set the two indicators
        if(source.getVersion() == -1 || !source.isNewParts()) {
            // A version of -1 also means the source's parent is the data file itself, as the
            // branches below assume.
            singleSource = true;
        }
        if(!destination.isNewParts()) {
            singleDestination = true;
        }

        // Initialize the stream values to null
        FileInputStream in = null;
        FileOutputStream out = null;
        // Setting the channel's position moves the file position of the FileOutputStream it came
        // from. This is how each range is placed at the right offset in the output.
        FileChannel channel = null;

        // Get the calculated data for this merge
        long[][] gaps = wizard.getMergeGaps();

        // Progress tracking variables
        int count = 0;
        // max is reused in every branch as the absolute end offset of the current segment, and
        // count as that segment's 1-based number.
        long end = 0;
        long max = 0;
        long min = 0;

        // Size of each new style part file
        long segSize = CHUNK_SIZE;

        // Two single archives are being merged
        if(singleSource && singleDestination) {

            // Calculate the file that will be modified
            File partFile;
            // The destination's parent is its part.met. Cutting the name after the last .part
            // gives the data file beside it, for example 12.part.met gives 12.part.
            String name = destination.getParent().getName();

            // Strip out the extra goo from the new partfiles
            String comment = name.substring(0,name.toLowerCase().lastIndexOf(".part")+5);

            // Create a new file descriptor
            partFile = new File(destination.getParent().getParent(),comment);

            // Similarly create a file descriptor for the source file
            File sourceFile;
            // A version -1 source is its own data file. Any other source is resolved from its
            // part.met name in the same way as the destination.
            if(source.getVersion() == -1) {
                sourceFile = source.getParent();
            } else {

            name = source.getParent().getName();
            comment = name.substring(0,name.toLowerCase().lastIndexOf(".part")+5);
            sourceFile = new File(source.getParent().getParent(),comment);
            }

            // Open the input streams
            in = new FileInputStream(sourceFile);
            // Both sides are single files, so source and destination offsets are the same.
            out = new FileOutputStream(new RandomAccessFile(partFile,"rw").getFD());

            // Turn on NIO
            channel = out.getChannel();

            // Move around the data using FileChannel
            for(int x=0; x<gaps.length; x++) {
                // An interrupted merge returns before the part.met is rewritten, which leaves the
                // destination's recorded gaps unchanged.
                if(Thread.currentThread().isInterrupted()){
                    if(in!=null)in.close();
                    if(out!=null)out.close();
                    return;
                }
                try {
                    // The output is positioned at the range start, so the source bytes land at the
                    // same absolute offset in the destination.
                    channel.position(gaps[x][0]);
                    MD4.moveTo(gaps[x][0],gaps[x][1],in,out,progress);
                } catch(ClosedChannelException c) {
                    Logger.global.info("Interrupted!");
                }
            }

        // The source is single into multi
        } else if(singleSource) {
            // Calculate the partfile to read from
            File sourceFile;
            // Same source resolution as in the single-to-single branch.
            if(source.getVersion() == -1) {
                sourceFile = source.getParent();
            } else {

            String name = source.getParent().getName();
            String comment = name.substring(0,name.toLowerCase().lastIndexOf(".part")+5);
            sourceFile = new File(source.getParent().getParent(),comment);
            }
            // Calculate the partfile to write to
            String name = destination.getParent().getName();
            // Segment names are built from the text before the first occurrence of part, so
            // 12.part.met gives 12. and segment 3 becomes 12.3.part.
            final String comment = name.substring(0,name.indexOf("part"));
            // The segments sit in the same folder as the destination's part.met.
            String folder = destination.getParent().getParent();

            // Max will serve as the output stream reference
            max = 0;

            // Open the inputstream that has progressive parts
            in = new FileInputStream(sourceFile);

            // Now import the data into those part files
            for(int x=0; x<gaps.length; x++) {
                // Interruption closes whatever streams are open and leaves the part.met untouched.
                if(Thread.currentThread().isInterrupted()){
                    if(in!=null)in.close();
                    if(out!=null)out.close();
                    return;
                }

                // Make sure we have the correct output stream
                if(gaps[x][0] >= max) {

                    // Determine how long you should be looking at the files
                    while(gaps[x][0] >= max) {
                        // Moves the segment window forward until it contains the range start. For
                        // start 20000000, max passes 9728000 and 19456000 and stops at 29184000,
                        // with count 3. Ranges must come in ascending order because the window
                        // never moves back.
                        max += segSize;
                        count++;
                    }
                    // Open the stream
                    File partFile = new File(folder,"" + comment + count + ".part");

                    // Close the previous stream if there is one
                    if(out != null) out.close();
                    // The previous segment's stream is closed first, so only one output segment is
                    // open at a time.
                    out = new FileOutputStream(new RandomAccessFile(partFile,"rw").getFD());

                    // Turn on NIO
                    channel = out.getChannel();
                }

                // Transfer the data
                long totalTrans = gaps[x][0];
                try {

                    // A previous case wasnt satisfied so now that file is done.
                    if(gaps[x][1] > max) {
                        // A range that crosses the segment end is split at each boundary. For
                        // 29000000-30000000 with max 29184000, the first part goes to offset
                        // 9544000 of segment 3. Then segment 4 is opened and the final part
                        // 29184000-30000000 goes to offset 0.
                        while(gaps[x][1] > max) {

                            // Calculate the next amount of data to read without going over
                            long segmentEnd = max;
                            // Sync up the file offset with the stream
                            channel.position(totalTrans % segSize);

                            // Run and transform the data!
                            MD4.moveTo(totalTrans,segmentEnd,in,out,progress);

                            // Update some altered state variables
                            count++;
                            // max and count now describe the next segment. totalTrans moves to the
                            // boundary just reached.
                            max += segSize;
                            totalTrans = segmentEnd;

                            // Close the previous stream
                            File partFile = new File(folder,"" + comment + count + ".part");
                            // The finished segment is closed and the next numbered segment is
                            // opened in its place.
                            out.close();
                            out = new FileOutputStream(new RandomAccessFile(partFile,"rw").getFD());

                            // Turn on NIO
                            channel = out.getChannel();
                        }
                        // The remainder of the range goes to its offset within the last segment it
                        // reaches.
                        channel.position(totalTrans % segSize);
                        MD4.moveTo(totalTrans,gaps[x][1],in,out,progress);
                    } else {
                        // A range inside one segment only needs its offset reduced modulo the
                        // segment size.
                        channel.position(gaps[x][0] % segSize);
                        MD4.moveTo(gaps[x][0],gaps[x][1],in,out,progress);

                    }
                } catch(ClosedChannelException c) {
                    // Logged only. The loop continues with the next range.
                    Logger.global.info("Interrupted!");
                }
            }
        // The source is multi and the destination is single
        } else if(singleDestination) {
            // Calculate file to write to
            String name = destination.getParent().getName();
            // The destination is a single file named from its part.met, and the source is a set of
            // segment files.
            String comment = name.substring(0,name.toLowerCase().lastIndexOf(".part")+5);

            // convenience reference for easier to read code
            File partFile = new File(destination.getParent().getParent(),comment);

            // Calculate the part file to begin from
            name = source.getParent().getName();
            // Source segment names use the text before part in the source's part.met name, for
            // example 12. for 12.part.met.
            comment = name.substring(0,name.indexOf("part"));
            // Source segments are looked up in the folder of the source's part.met.
            String folder = source.getParent().getParent();

            // Max will now serve as the input stream reference
            max = 0;
            // Only one output file is needed, so its stream and channel stay open for the whole
            // loop.
            out = new FileOutputStream(new RandomAccessFile(partFile,"rw").getFD());

            // Turn on NIO
            channel = out.getChannel();

            // Now import the data into those part files
            for(int x=0; x<gaps.length; x++) {
                // Interruption closes the open streams and returns before the part.met is written.
                if(Thread.currentThread().isInterrupted()){
                    if(in!=null)in.close();
                    if(out!=null)out.close();
                    return;
                }

                // Have to have the right input stream
                if(gaps[x][0] >= max) {

                    // Same window search as the split branch, but here the window selects which
                    // source segment to read from.
                    while(gaps[x][0] >= max) {
                        max += segSize;
                        count++;
                    }
                    // Open the stream
                    File sourceFile = new File(folder,"" + comment + count + ".part");
                    // Close the previous stream if there is one
                    if(in != null) in.close();
                    in = new FileInputStream(sourceFile);
                }

                long totalTrans = gaps[x][0];
                try {
                    // Have to have the right input stream
                    if(gaps[x][1] > max) {
                        while(gaps[x][1] > max) {

                            // Calculate the next amount of data to read without going over
                            long segmentEnd = max;
                            // The output is one file, so it is positioned at the absolute offset.
                            // The input range is given relative to the segment.
                            channel.position(totalTrans);

                            // The segment-relative end of a range that stops exactly on a boundary
                            // is 0 after the modulo, so it is turned into the full segment size.
                            long endInSegment = segmentEnd % segSize;
                            if(endInSegment == 0) endInSegment = segSize;

                            // Reads from the range's offset within the current segment up to that
                            // segment's end.
                            MD4.moveTo(totalTrans % segSize,endInSegment,in,out,progress);

                            // Update some altered state variables
                            count++;
                            max += segSize;
                            totalTrans = segmentEnd;

                            // Close the previous stream
                            partFile = new File(folder,"" + comment + count + ".part");
                            // The finished input segment is closed and the next one is opened for
                            // the rest of the range.
                            in.close();
                            in = new FileInputStream(partFile);
                        }
                        // The rest of the range is written at its absolute offset in the
                        // destination.
                        channel.position(totalTrans);

                        // For example, an end of 19456000 gives 0 after the modulo and becomes
                        // 9728000, meaning the whole tail of segment 2.
                        long endInSegment = gaps[x][1] % segSize;
                        if(endInSegment == 0) endInSegment = segSize;
                        MD4.moveTo(totalTrans % segSize,endInSegment,in,out,progress);
                    } else {
                        // A range inside one source segment is written at its absolute offset but
                        // read at segment-relative offsets.
                        channel.position(gaps[x][0]);

                        // Same boundary rule: an end that falls on a segment boundary means the
                        // segment's full length.
                        long endInSegment = gaps[x][1] % segSize;
                        if(endInSegment == 0) endInSegment = segSize;
                        // The input offsets are reduced modulo the segment size. Only the output
                        // position stays absolute.
                        MD4.moveTo(gaps[x][0] % segSize,endInSegment,in,out,progress);
                    }
                } catch(ClosedChannelException c) {
                    Logger.global.info("Interrupted!");
                }
            }
        // Multi-multi merge
        } else {

            // Calculate output stream
            String name = destination.getParent().getName();
            // Both sides are segment sets. Destination names use comment1 in folder1, and source
            // names use comment in folder.
            final String comment1 = name.substring(0,name.indexOf("part"));
            String folder1 = destination.getParent().getParent();

            name = source.getParent().getName();
            final String comment = name.substring(0,name.indexOf("part"));
            // Source segments live beside the source's part.met.
            String folder = source.getParent().getParent();

            // Max will now serve as the input stream reference
            max = 0;

            // The window starts before segment 1 for both the input and the output.
            count=0;
            end=0;

            // Now import the data into those part files
            for(int x=0; x<gaps.length; x++) {
                // Interruption closes the open streams and returns before the part.met is written.
                if(Thread.currentThread().isInterrupted()){
                    if(in!=null)in.close();
                    if(out!=null)out.close();
                    return;
                }

                // Need the correct input and output streams
                if(gaps[x][0] >= max) {

                    // One window serves both sides, because source and destination segments share
                    // the same numbering and size.
                    while(gaps[x][0] >= max) {
                        max += segSize;
                        count++;
                    }
                    // Open the stream
                    File sourceFile = new File(folder,"" + comment + count + ".part");

                    // Close the previous stream if there is one
                    if(in != null) in.close();
                    in = new FileInputStream(sourceFile);

                    // Open the output stream
                    File partFile = new File(folder1,"" + comment1 + count + ".part");

                    // Close the previous stream if there is one
                    if(out != null) out.close();
                    // Opening the matching destination segment here keeps the input and output
                    // segment numbers equal.
                    out = new FileOutputStream(new RandomAccessFile(partFile,"rw").getFD());
                    // The channel is taken from the newly opened segment so that positioning
                    // affects the right file.
                    channel = out.getChannel();
                }

                // Work MAGIC!
                long totalTrans = gaps[x][0];
                try {
                    // Have to have the right input stream
                    if(gaps[x][1] > max) {
                        while(gaps[x][1] > max) {

                            // Calculate the next amount of data to read without going over
                            long segmentEnd = max;
                            // Both ends use segment-relative offsets, because each side's file
                            // covers only one segment.
                            channel.position(totalTrans % segSize);

                            // A boundary end of 0 after the modulo means the full segment size.
                            long endInSegment = segmentEnd % segSize;
                            if(endInSegment == 0) endInSegment = segSize;

                            // The part of the range up to the segment end is handed to moveTo.
                            MD4.moveTo(totalTrans % segSize,endInSegment,in,out,progress);

                            // Update some altered state variables
                            count++;
                            // The window moves to the next segment number.
                            max += segSize;
                            // The rest of the range starts at the boundary just crossed.
                            totalTrans = segmentEnd;

                            // Close the previous stream
                            File sourceFile = new File(folder,"" + comment + count + ".part");
                            // The next source segment replaces the finished one.
                            in.close();
                            in = new FileInputStream(sourceFile);

                            // The destination segment with the same number is opened so both sides
                            // stay in step.
                            File partFile = new File(folder1,"" + comment1 + count + ".part");
                            out.close();
                            out = new FileOutputStream(new RandomAccessFile(partFile,"rw").getFD());
                            // The channel must come from the new output stream, or later
                            // positioning would act on the closed file.
                            channel = out.getChannel();
                        }
                        // The remaining part of the range starts at offset 0 of the new segment.
                        channel.position(totalTrans % segSize);

                        // The end of the range within its last segment, with a boundary end
                        // meaning the full segment.
                        long endInSegment = gaps[x][1] % segSize;
                        if(endInSegment == 0) endInSegment = segSize;
                        // The last piece of a range that crossed one or more boundaries.
                        MD4.moveTo(totalTrans % segSize,endInSegment,in,out,progress);
                    } else {
                        // A range inside one segment is positioned and read at the same
                        // segment-relative offset on both sides.
                        channel.position(gaps[x][0] % segSize);

                        // A boundary end is treated as the full segment here as well.
                        long endInSegment = gaps[x][1] % segSize;
                        if(endInSegment == 0) endInSegment = segSize;
                        // The range is handed over using segment-relative offsets on both sides.
                        MD4.moveTo(gaps[x][0] % segSize,endInSegment,in,out,progress);
                    }
                } catch(ClosedChannelException c) {
                    // Logged only. The loop continues with the next range.
                    Logger.global.info("Interrupted!");
                }
            }
        }

        // The last input and output streams left open by the branch are closed here.
        in.close();
        out.close();

        // Set the streams to NULL before the cleanup actually happens (not critical)
        in = null;
        // Nulling the streams makes sure nothing further down uses a closed stream.
        out = null;

        // Now fix the part.met
        int y=0;

        // Return if interrupted to avoid overwriting the real part.met
        if(Thread.currentThread().isInterrupted()) return;

        //-------------- MUST HAVE CORRECT GAPS TO PROCEED!! -------------------

        // Find out exactly how much data was transferred
        ArrayList list = new ArrayList();

        // All boundaries go into one list, first the merged ranges and then the destination's
        // existing gaps; they are sorted before pairing.
        for(int loop=0; loop<gaps.length; loop++) {
            list.add(new Long(gaps[loop][0]));
            list.add(new Long(gaps[loop][1]));
        }
        long[][] fileGaps = destination.getFileGaps();
        // The destination's current gaps are read before they are replaced.
        for(int loop=0; loop<fileGaps.length; loop++) {
            list.add(new Long(fileGaps[loop][0]));
            list.add(new Long(fileGaps[loop][1]));
        }
        // A value that occurs twice is removed at both places, which cuts a filled range out of
        // the gap it shared a boundary with. For merged {{100,300}} and destination gap
        // {{100,500}}, the list 100,300,100,500 loses both 100s and leaves 300,500, so the gap
        // becomes {{300,500}}.
        y=0;
        // Drop boundaries shared by two ranges so adjacent ranges join up
        for(int loop=0; loop < list.size()-1; loop++) {
            // Looks for a later copy of the same value among the boundaries.
            y = list.lastIndexOf(list.get(loop));
            if(y != loop) {
                // The later index is removed first so that loop still points at the same element.
                // loop-- then re-examines whatever slid into that slot.
                list.remove(y);
                list.remove(loop--);
            }
        }

        // max is reused as a running total that starts at the full file size.
        max = destination.getFileSize();
        // Boundaries are paired in ascending order: elements 2k and 2k+1 form the k-th gap.
        Collections.sort(list);
        fileGaps = new long[list.size()/2][2];

        for(int loop=0; loop < ((list.size()/2)); loop++) {
            fileGaps[loop][0] = ((Long) list.get((2*loop))).longValue();
            fileGaps[loop][1] = ((Long) list.get((2*loop)+1)).longValue();
            // Each remaining gap's length is subtracted. For a size of 1000 and one gap
            // {{300,500}}, 800 bytes count as transferred.
            max -= (fileGaps[loop][1] - fileGaps[loop][0]);
        }
        // The amount transferred and the gaps are written together, so they stay consistent with
        // each other.
        destination.setAmountTransferred(max);
        destination.setFileGaps(fileGaps);

        // The writer receives OPT_MAKEOLD only when MFRConfig's make-old setting is on.
        int fixedFlags = 0;
        if(MFRConfig.getDefault().getMakeOld()) {
            fixedFlags |= MetFileObjectWriter.OPT_MAKEOLD;
        }
        // Overwrites the destination's own part.met with the merged gaps and amount.
        MetFileObjectWriter.print(destination.getParent(), destination, fixedFlags);
        // Requests garbage collection once the large temporary arrays are no longer needed.
        System.gc();
        // Clears the interrupt flag after a completed merge.
        Thread.interrupted();
    }

    /**
     * Figures out which part files can be converted into a part.met file on
     * recovery.
     *
     * @param wizard the <code>MFRWizard</code> object containing settings
     * @throws any IOExceptions that are thrown.
     * @see MetFileObject#checkMatchingHashes
     */
    public static void processRecovery(MFRWizardObject wizard) throws IOException {

        // Get the ProgressListener
        ProgressListener progress = wizard.getProgressListener();

        // Now for the loading local cache stuff.
        File cacheFolder = new File(wizard.getTempDir(),"MFR_cache");

        // The part file picks the layout. A name with one dot is hashed as one data file,
        // otherwise the numbered segments beside it are hashed.
        File partFile = wizard.getPartFile();

        // Fills the static cache from the cache folder on the first call for that folder. Later
        // calls see the folder marker and return at once.
        loadHashCache(hashCache, cacheFolder);

        // chunks holds one hash per 9728000-byte segment, and crumbs holds the block hashes of
        // each segment.
        byte[][] chunks = null;
        int[][][] crumbs = null;
        MD4 md4 = new MD4();
        // ho holds the result of the latest md4.hash call. Its chunk and crumbs are copied into
        // the arrays.
        MD4.HashObject ho = null;
        String name = partFile.getName();
        // in is the file currently being hashed. The interrupt paths set it to null before
        // returning.
        RandomAccessFile in = null;
        MetFileObject[] links = null;
        // cached is a previous hash result for this same part file, taken from the static cache.
        MetFileObject cached = null;

        // Find all the available part.met files returning an array of gathered data.
        links = findCandidates(wizard.getTempDir(), cacheFolder);

        // Look up any cached hashes for this part file
        cached = (MetFileObject) hashCache.get(partFile);

        // This only logs which hashing mode applies. The choice itself is not made here.
        if ( MD4.isNativeAvailable() && MFRConfig.getDefault().getUseNative() ) {
            Logger.global.finer("Using native hashing");
        } else {
            Logger.global.finer("Using java hashing");
        }

        // Now for the nasty code!
        if(name.indexOf(".") == name.lastIndexOf(".")) {

            // File exists in cache
            boolean match = false;
            // A cache entry for a single file is reused only when its stored size equals the
            // file's length and its amount-transferred field, which holds the modification time in
            // seconds, equals the file's current time.
            if(cached != null) {
                boolean tempMatch = cached.getAmountTransferred() == (partFile.lastModified()/1000);
                // Both the size and the timestamp must match, so a file that was grown or
                // rewritten is hashed again.
                match = cached.getFileSize() == partFile.length() && tempMatch;
            }

            // Use the cached version
            if(match) {
                // Use the cached version
                chunks = cached.getChunkHashes();
                // The cached hashes replace the hashing, so progress is simply marked as complete
                // in one step.
                crumbs = cached.getCrumbHashes();
                // Need to supply progress
                progress.setLength(1);
                // Setting the progress to its full length finishes the progress display for the
                // cached path.
                progress.setProgress(1);
            } else {
                // A stale entry is dropped from the map, and its .part.met.old file is deleted.
                if(cached != null) {
                    hashCache.remove(partFile);
                    cached.getParent().delete();
                }
                // There is one entry per 9728000 bytes, rounded up, so a 20000000-byte file gets 3
                // chunks.
                chunks = new byte[(int) Math.ceil(partFile.length() / (double) CHUNK_SIZE)][];
                crumbs = new int[(int) Math.ceil(partFile.length() / (double) CHUNK_SIZE)][][];
                // One progress step per 486400-byte block.
                progress.setLength((int) (partFile.length() / CRUMB_SIZE));
                in = new RandomAccessFile(partFile,"r");
                long end = 0;
                // Each pass hashes the segment that starts at offset end in the single file.
                for(int x=0, max=(int) Math.ceil((double) partFile.length()/(double) CHUNK_SIZE); x<max; x++) {
                    // On interruption the file is closed and nothing is cached.
                    if(Thread.currentThread().isInterrupted()) {
                        in.close();
                        in=null;
                        System.gc();
                        return;
                    }
                    try {
                        // false is the truncate argument, and no output stream is given.
                        ho = md4.hash(end,false,in,null,progress);
                    } catch(InterruptedIOException e) {
                        Logger.global.info("Interrupted!");
                    }
                    // The chunk and crumb hashes of each segment are stored at that segment's
                    // index.
                    chunks[x] = ho.getChunk();
                    crumbs[x] = ho.getCrumbs();
                    // end moves to the start of the next segment.
                    end += CHUNK_SIZE;
                }
                // The file is closed through its channel once hashing is done.
                in.getChannel().close();
                in = null;
                // The new cache entry records the file's size, its hashes, and its local path
                // relative to the temp folder.
                MetFileObject mfo = new MetFileObject();
                mfo.setNewMets(true);
                mfo.setLocalPart(wizard.getPartFile(),wizard.getTempDir());
                mfo.setFileSize(wizard.getPartFile().length());
                // The modification time in seconds is stored in the amount-transferred field. This
                // is the value the cache check above compares against.
                mfo.setAmountTransferred(wizard.getPartFile().lastModified() / 1000);
                mfo.setChunkHashes(chunks);
                mfo.setCrumbHashes(crumbs);
                // The cache entry is written under the cache folder with a .part.met.old suffix,
                // the only suffix loadHashCache reads back. The writer gets OPT_CACHE and OPT_LOCAL.
                try {
                    if(!cacheFolder.exists()) cacheFolder.mkdir();
                    File cache = new File(cacheFolder,System.currentTimeMillis() + ".part.met.old");
                    mfo.setParent(cache);
                    MetFileObjectWriter.print(cache,mfo,MetFileObjectWriter.OPT_CACHE | MetFileObjectWriter.OPT_LOCAL);
                    hashCache.put(wizard.getPartFile(),mfo);
                } catch(IOException e) {
                    // A cache that cannot be written only costs a rehash next time, so the failure
                    // is logged and recovery goes on.
                    Logger.global.info("Unable to cache hashes.");
                }
                // Requests garbage collection after hashing the whole file.
                System.gc();
            }

        } else {
            // Segmented layout: each numbered file is hashed as one segment.
            Logger.global.finest("Hashing new style part file");
            // Setup the assumed prefixes. part.\d+.part
            String comment = name.substring(0,name.indexOf(".")+1);
            // The prefix kept above includes the dot, so 12.3.part gives 12., and files are
            // matched by that prefix plus the .part suffix.
            File[] list = partFile.getParentFile().listFiles();
            // An empty or unreadable folder stops recovery with the partFolderError message.
            if(list==null || list.length==0) throw new IOException("partFolderError");
            // max becomes the highest segment number found. length becomes the total size of all
            // matching files, which drives the progress length.
            int max = 0;
            int number = 0;
            long length = 0;
            for(int x=0; x<list.length; x++) {
                String segName = list[x].getName();
                if(segName.startsWith(comment) && segName.endsWith(".part")) {
                    length += list[x].length();
                    try {
                        // The segment number is the text between the first and last dot, for
                        // example 7 in 12.7.part.
                        number = Integer.parseInt(segName.substring(segName.indexOf('.')+1,segName.lastIndexOf('.')));
                    } catch(NumberFormatException e) {
                        Logger.global.warning("Bogus part file: " + list[x].getAbsolutePath());
                    } catch(StringIndexOutOfBoundsException e) {
                        Logger.global.warning("Bogus part file: " + list[x].getAbsolutePath());
                    }
                    // Only the highest segment number is kept. Numbering gaps are handled later as
                    // missing segments.
                    if(number > max) max = number;
                }
            }

            // Tell the user how many chunks the program is checking for
            Logger.global.finest("Assumed number of chunks: " + max);

            // One progress step per 486400 bytes across all segments.
            progress.setLength((int) (length / CRUMB_SIZE));
            boolean match = false;
            // match starts true only when a cache entry exists. Any segment that cannot be taken
            // from the cache clears it, which forces a fresh cache entry to be written.
            if(cached != null) match = true;
            // end is the 1-based number of the next segment to fill. It is shared by the split
            // step and the main loop so that segments filled while splitting are not hashed again.
            int end = 1;
            chunks = new byte[max][];
            crumbs = new int[max][][];
            // In this branch each gaps row records a segment's length and its modification time in
            // seconds, not a missing range. The cache later compares against these two values.
            long[][] gaps = new long[max][2];
            // The split option handles a segment 1 that holds more than 9728000 bytes. It is
            // hashed in 9728000-byte slices, each slice after the first goes into the next
            // numbered file, and segment 1 is then cut back to 9728000 bytes.
            if(wizard.getRecoverySplit()) {
                Logger.global.finest("Performing split operations");
                FileOutputStream out = null;
                partFile = new File(partFile.getParentFile(),"" + comment + end + ".part");
                // If segment 1 alone spans more segments than were found, the arrays are made
                // larger. For example, a 25000000-byte first segment needs 3 rows.
                int segments = (int) Math.ceil(partFile.length() / (double) CHUNK_SIZE);
                if(segments > max) {
                    max = segments;
                    chunks = new byte[max][];
                    crumbs = new int[max][][];
                    gaps = new long[max][2];
                }
                // Splitting rewrites files, so the cache can no longer be trusted.
                match = false;

                // The file is opened read-write if possible, otherwise read-only. If both fail, in
                // stays null and splitting is skipped.
                try {
                    in = new RandomAccessFile(partFile,"rw");
                } catch(Exception e) {
                    try {
                        in = new RandomAccessFile(partFile,"r");
                    } catch(Exception e1) {
                        Logger.global.log(Level.WARNING,"Can't open file: " + partFile.getAbsolutePath() , e1);
                    }
                }
                // Only runs when segment 1 could be opened.
                if(in != null) {
                    long splitLength = partFile.length();
                    // Each pass handles the slice starting at offset x of segment 1.
                    for(long x=0; x<splitLength; x+=CHUNK_SIZE) {
                        // The labelled loop runs once per slice, because its body always ends with
                        // break gapfinder, unless an interruption returns first.
                        gapfinder:
                        while(true) {
                            // On interruption the file is closed and the method returns without
                            // changing the cache.
                            if(Thread.currentThread().isInterrupted()) {
                                in.close();
                                in=null;
                                System.gc();
                                return;
                            }
                            // The first slice stays in segment 1, so it gets no output stream.
                            // Every later slice opens segment number end as its output.
                            if(end != 1) {
                                try {
                                    partFile = new File(partFile.getParentFile(),"" + comment + end + ".part");
                                    out = new FileOutputStream(partFile);
                                } catch(IOException e) {
                                    Logger.global.log(Level.WARNING,"Cannot create output stream", e);
                                }
                            }
                            try {
                                // The read range begins at x. For slices after the first, out is
                                // the newly created segment file.
                                ho = md4.hash(x, false, in, out, progress);
                            } catch(InterruptedIOException e) {
                                Logger.global.info("Interrupted!");
                            }
                            // Each output segment is closed right after its slice.
                            if(out != null) out.close();
                            // Records the new segment's length and timestamp in the same form as
                            // the cache check expects.
                            gaps[end-1][0] = partFile.length();
                            gaps[end-1][1] = partFile.lastModified() / 1000;
                            // Stores the chunk hash of this slice.
                            chunks[end-1] = ho.getChunk();
                            // Every segment but the last must have 20 crumb rows. A short result
                            // is copied into a 20-row array whose extra rows stay {0,0}, so 13
                            // crumbs leave rows 13 to 19 as zero.
                            if(end != max && ho.getCrumbs().length != 20) {
                                crumbs[end-1] = new int[20][2];
                                for(int k=0; k<ho.getCrumbs().length; k++) {
                                    crumbs[end-1][k][0] = ho.getCrumbs()[k][0];
                                    crumbs[end-1][k][1] = ho.getCrumbs()[k][1];
                                }
                            } else {
                                // The last segment keeps as many crumbs as its data produced.
                                crumbs[end-1] = ho.getCrumbs();
                            }
                            // The next slice fills the next segment number.
                            end++;
                            break gapfinder;
                        }
                    }
                    // Segment 1 is closed before it is reopened to be cut back.
                    in.close();
                    System.gc();
                    try {
                        // Segment 1 is cut back to exactly one segment now that its extra slices
                        // live in their own files. Its recorded length and timestamp are refreshed
                        // afterwards.
                        partFile = new File(partFile.getParentFile(),"" + comment + "1.part");
                        in = new RandomAccessFile(partFile,"rw");
                        // FileChannel.truncate does not grow a file, so a segment 1 that is
                        // already shorter is left as it is.
                        in.getChannel().truncate(CHUNK_SIZE);
                        in.close();
                        // The refreshed length and timestamp replace the values recorded before
                        // the cut.
                        gaps[0][0] = partFile.length();
                        gaps[0][1] = partFile.lastModified() / 1000;
                    } catch(Exception e) {
                        // A failed truncation is only logged.
                        Logger.global.log(Level.WARNING,"Failed truncating file", e);
                    }
                }
            }
            // cachedCount is set to the smallest of the cached gap, chunk and crumb counts, so
            // that indexing any of the three cached arrays by end-1 stays in range for every end
            // up to cachedCount.
            int cachedCount = 0;
            // The truncate option is passed on to every hash call in the main loop.
            boolean truncate = wizard.getRecoveryTruncate();
            if(cached != null) {
                cachedCount = cached.getFileGaps().length;
                cachedCount = (cachedCount < cached.getChunkHashes().length) ? cachedCount : cached.getChunkHashes().length;
                cachedCount = (cachedCount < cached.getCrumbHashes().length) ? cachedCount : cached.getCrumbHashes().length;

            }

            // Carries on from the first segment the split step did not fill and runs up to and
            // including max.
            for(; end<max+1; end++) {
                // On interruption the method returns without writing the cache.
                if(Thread.currentThread().isInterrupted()) {
                    in=null;
                    return;
                }
                // The file for segment number end sits beside the part file, for example
                // 12.4.part.
                partFile = new File(partFile.getParentFile(),"" + comment + end + ".part");
                // A cached segment is reused when its stored timestamp and length both equal the
                // file's current ones. Any mismatch, or a segment without a cache row, clears
                // match.
                if(cached != null && cachedCount >= end) {
                    if(partFile.lastModified() / 1000 == cached.getFileGaps()[end-1][1]) {
                        if(partFile.length() == cached.getFileGaps()[end-1][0]) {
                            // The cached row, chunk hash and crumbs are copied into this run's
                            // arrays.
                            gaps[end-1][0] = cached.getFileGaps()[end-1][0];
                            gaps[end-1][1] = cached.getFileGaps()[end-1][1];
                            chunks[end-1] = cached.getChunkHashes()[end-1];
                            crumbs[end-1] = cached.getCrumbHashes()[end-1];
                        } else match = false;
                    } else match = false;
                } else match = false;

                // Only segments still without a chunk hash are hashed, so cached and split
                // segments are skipped.
                if(chunks[end-1] == null) {
                    // Read-write is tried first, with read-only as the fallback.
                    try {
                        in = new RandomAccessFile(partFile, "rw");
                    } catch(Exception e) {
                        try {
                            in = new RandomAccessFile(partFile, "r");
                        } catch(Exception e1) {
                            Logger.global.log(Level.WARNING,"Can't open file: " + partFile.getAbsolutePath() , e1);
                        }
                    }
                    // Segments that could be opened are hashed from offset 0 of their own file.
                    if(in != null) {
                        try {
                            Logger.global.finest("Hashing: " + partFile.getName());
                            // Passes the truncate option.
                            ho = md4.hash(0,truncate,in,null,progress);
                        } catch(InterruptedIOException e) {
                            Logger.global.info("Interrupted!");
                        }
                        // Each segment file is closed before the next one is opened.
                        in.close();
                        in = null;
                        // Records the length and timestamp, the same pair the cache compares.
                        gaps[end-1][0] = partFile.length();
                        gaps[end-1][1] = partFile.lastModified() / 1000;
                        // Stores the segment's chunk hash.
                        chunks[end-1] = ho.getChunk();
                        // Same padding rule as during splitting: every segment but the last gets
                        // exactly 20 crumb rows.
                        if(end != max && ho.getCrumbs().length != 20) {
                            crumbs[end-1] = new int[20][2];
                            for(int k=0; k<ho.getCrumbs().length; k++) {
                                crumbs[end-1][k][0] = ho.getCrumbs()[k][0];
                                crumbs[end-1][k][1] = ho.getCrumbs()[k][1];
                            }
                        } else {
                            // The last segment keeps the crumbs it produced.
                            crumbs[end-1] = ho.getCrumbs();
                        }
                    } else {
                        // When the file could not be opened, a 16-byte all-zero chunk and 20 zero
                        // crumb rows fill the slot, so no row stays null.
                        chunks[end-1] = new byte[HASH_SIZE];
                        crumbs[end-1] = new int[20][2];
                    }
                }
            }
            // Requests garbage collection after hashing the segments.
            System.gc();
            // A new cache entry is written only when some segment was not taken from the cache.
            if(!match) {
                // The old entry is dropped from the map and its file is deleted.
                if(cached != null) {
                    hashCache.remove(partFile);
                    cached.getParent().delete();
                }
                // The entry stores the per-segment length and timestamp rows as its gaps, along
                // with the hashes.
                MetFileObject mfo = new MetFileObject();
                mfo.setNewMets(true);
                mfo.setLocalPart(wizard.getPartFile(),wizard.getTempDir());
                // The per-segment rows are stored in the gaps field.
                mfo.setFileGaps(gaps);
                // File size from the number of crumbs
                long size = crumbs.length - 1;
                // The size is rebuilt from the crumb counts: 20 blocks for each segment before the
                // last, plus the blocks of the last, times 486400. For 3 segments with 2 crumbs in
                // the last, that is (2*20+2)*486400 = 20428800. No segments gives 0.
                mfo.setFileSize((size == -1 ? 0 : (size * 20) + crumbs[(int) size].length) * CRUMB_SIZE);
                mfo.setChunkHashes(chunks);
                mfo.setCrumbHashes(crumbs);
                // Writing the cache works as in the single-file case, and a failure is only
                // logged.
                try {
                    if(!cacheFolder.exists()) cacheFolder.mkdir();
                    File cache = new File(cacheFolder,System.currentTimeMillis() + ".part.met.old");
                    mfo.setParent(cache);
                    MetFileObjectWriter.print(cache,mfo,MetFileObjectWriter.OPT_CACHE | MetFileObjectWriter.OPT_LOCAL);
                    hashCache.put(wizard.getPartFile(),mfo);
                } catch(IOException e) {
                    // Failing to cache is not fatal.
                    Logger.global.info("Unable to cache hashes.");
                }
            }
        }

        // Compare hashes against available part.met files
        int first = 0;
        // truncate is reused for the part-filter setting. With it on, candidates whose file name
        // ends in .part are rejected outright.
        boolean truncate = wizard.getRecoveryPartFilter();
        // first counts the candidates that are not rejected, which sizes the result array below.
        for(int x=0; x<links.length; x++) {
            // Select the appropriate extractor loop
            if(Thread.currentThread().isInterrupted()) return;
            // A candidate whose file name ends in .part is marked worthless and not counted.
            if(truncate && links[x].getFileName().endsWith(".part")) {
                links[x].setWorthlessStatus(true);
            } else if(!wizard.getRecoveryChunks() && links[x].checkMatchingHashes(crumbs)) {
                first++;
            //backup loop to support everything in early versions
            } else if(links[x].checkMatchingHashes(chunks)) {
                // A match on chunk hashes alone also keeps the candidate.
                first++;
            } else {
                // A candidate matching neither kind of hash is rejected.
                links[x].setWorthlessStatus(true);
            }
        }
        // first counted exactly the candidates left unmarked, so every kept candidate fits and the
        // loop can stop once the array is full.
        MetFileObject[] carry = new MetFileObject[first];
        // first is reset to act as the write index into carry.
        first = 0;
        for(int x=0; x<links.length; x++) {
            if(Thread.currentThread().isInterrupted()) return;
            // Only candidates still unmarked are copied into the result.
            if(!links[x].getWorthlessStatus()) {
                carry[first++] = links[x];
                if(first == carry.length) {
                    break;
                }
            }
        }
        // The matching candidates go back to the wizard in their original order.
        wizard.setMetFileObjects(carry);
        // Forces the progress display to completion whatever steps were counted.
        progress.setProgress(progress.getLength());
    }

    /**
     * Verifies that the part.met file is complete enough to work.
     *
     * @param wizard the <code>MFRWizard</code> object containing settings
     * @throws any IOExceptions that are thrown.
     */
    public static void processVerification(MFRWizardObject wizard) throws IOException {

        // Create some important objects and variables
        MetFileObject mfo = wizard.getMetFileObject();
        // Progress is counted in the same units as the steps budgeted below.
        ProgressListener progress = wizard.getProgressListener();

        // gaps starts as the recorded gaps. It is replaced only if the gap rebuild produces a new
        // list.
        long[][] gaps = mfo.getFileGaps();
        // count first adds up the progress length, then is reset and reused as the running
        // progress.
        int count = 0;

        // The math for the ProgressListener to be set is here
        if(wizard.getVerifyGaps()) {
            // Rebuilding the gaps costs one step per chunk hash.
            count += mfo.getChunkHashes().length;
        }
        if(wizard.getVerifyTransferred() || wizard.getVerifyGaps()) {
            // Recomputing the amount costs one step per gap.
            count += gaps.length;
        }
        if(wizard.getVerifyRemove() || wizard.getVerifyRetrieve()) {
            // Clearing the crumbs costs one step.
            count += 1;
        }
        if(wizard.getVerifyRetrieve()) {
            count = count + mfo.getChunkHashes().length + mfo.getCrumbHashes().length;
            // Retrieving hashes adds one step per chunk and crumb row, plus 35 for the seven
            // increments of 5 made while connecting and requesting.
            count = count + 7 + 7 + 7 + 7 + 7;
        }
        // The budget is set before any work starts.
        progress.setLength(count);

        // Until something needs to gets done these things are in sync.
        count = 0;

        // Recalculate the gaps array from scratch
        if(wizard.getVerifyGaps()) {
            // Logs that the gap rebuild is starting.
            Logger.global.finer("Fixing file gaps");

            // list stays null when nothing needs rebuilding, and the recorded gaps are then kept.
            ArrayList list = null;
            File dataFile;
            int calc = 0;

            // Berely need to check this at all     Retrieve file size and check assumed file starts that point
            if(!mfo.isNewParts()) {

                // Cutting the last 4 characters off the part.met name gives the data file, for
                // example 12.part from 12.part.met.
                String name = mfo.getParent().getName();
                String comment = name.substring(0,name.length()-4);
                dataFile = new File(mfo.getParent().getParent(),comment);
                // Only a data file shorter than the declared size needs new gaps. Everything from
                // its end up to the size is treated as missing.
                if(dataFile.length() < mfo.getFileSize()) {

                    // The list holds flat boundaries, two per gap.
                    list = new ArrayList(gaps.length * 2);

                    // dataLength is the real length of the data file.
                    long dataLength = dataFile.length();
                    for(int x=0; x<gaps.length; x++) {
                        // Gaps are copied until one starts at or past the data length, which is
                        // then closed by a gap from that length to the size. For length 600, size
                        // 1000 and gaps {{100,200},{700,800}}, the result is
                        // {{100,200},{600,1000}}.
                        if(gaps[x][0] >= dataLength) {
                            list.add(new Long(dataLength));
                            list.add(new Long(mfo.getFileSize()));
                            break;
                        }
                        list.add(new Long(gaps[x][0]));
                        // A gap that runs past the data length is stretched to the file size.
                        // {{100,800}} with length 600 becomes {{100,1000}}.
                        if(gaps[x][1] >= dataLength) {
                            list.add(new Long(mfo.getFileSize()));
                            break;
                        }
                        list.add(new Long(gaps[x][1]));
                    }
                    // Unless a copied gap already ends at the size, the whole stretch past the
                    // data's end becomes the last gap.
                    if(list.isEmpty() || ((Long)list.get(list.size() - 1)).longValue() != mfo.getFileSize()) {
                        list.add(new Long(dataFile.length()));
                        list.add(new Long(mfo.getFileSize()));
                    }
                }
                // The gap work is counted as one chunk's worth of steps per chunk hash.
                count += mfo.getChunkHashes().length;
                // Reports the steps completed so far.
                progress.setProgress(count);
            // This one is a big mess of checking
            } else {
                // Check if a part file is missing
                File base = mfo.getParent().getParentFile();
                File[] files = base.listFiles();
                // Segment names use the part.met name before its first dot, for example 12 from
                // 12.part.met.
                String comment = mfo.getParent().getName().substring(0,mfo.getParent().getName().indexOf("."));
                File partFile;
                // max is the number of segments the file size needs, rounded up.
                int max = (int) ( mfo.getFileSize() / CHUNK_SIZE);
                if((mfo.getFileSize() % CHUNK_SIZE) != 0)max++;

                // gap is true while a missing range has been opened in missing but not yet closed.
                boolean gap = false;

                // This arraylist is much easier to work with than an array
                ArrayList missing = new ArrayList();

                // Builds missing ranges from the files on disk. A missing segment opens a range at
                // its start. A present segment closes any open range at its start. A short segment
                // opens a range at its end. For size 20000000 with segment 2 missing and segment 3
                // holding 544000 bytes, this gives 9728000-19456000.
                for(int k=1; k<max+1; k++) {
                    // Segment k is named like 12.3.part for k 3.
                    partFile = new File(mfo.getParent().getParentFile(),"" + comment + "." + k + ".part");
                    // A missing segment opens a range at its start, unless one is already open.
                    if(!partFile.exists()) {
                        if(!gap) {
                            missing.add(new Long((k-1) * (long) CHUNK_SIZE));
                            gap = true;
                        }
                    } else {
                        // Gap been open
                        if(gap) {
                            missing.add(new Long((k-1) * (long) CHUNK_SIZE));
                            gap = false;
                        }
                        // A short segment that is not the last one leaves the rest of its slot
                        // missing.
                        if(partFile.length() < CHUNK_SIZE && k != max) {
                            missing.add(new Long((k-1) * (long) CHUNK_SIZE + partFile.length()));
                            gap = true;
                        // Gap at the end of file
                        } else if(partFile.length() < CHUNK_SIZE && partFile.length() != mfo.getFileSize() % CHUNK_SIZE) {
                            missing.add(new Long((k-1) * (long) CHUNK_SIZE + partFile.length()));
                            gap = true;
                        }
                    }
                }
                // Clean up if list ends in
                if(gap) {
                    // A range still open after the last segment ends at the file size.
                    missing.add(new Long(mfo.getFileSize()));
                    gap = false;
                }

                // An empty list means the files on disk show nothing missing. The rebuild is then
                // skipped and the recorded gaps are kept.
                if(missing.size() != 0) {
                    // The flat boundaries are paired into ranges.
                    long[][] missingRanges = new long[missing.size() / 2][2];
                    list = new ArrayList();
                    for(int x=0; x<missing.size(); x++) {
                        // Each boundary goes into row x/2 and column x%2 of the paired array.
                        missingRanges[x/2][x%2] = ((Long) missing.get(x)).longValue();
                    }

                    // Merges the scanned ranges (missingRanges) with the recorded gaps into one list
                    // of boundaries. Both are walked in ascending order, and gap stays true while
                    // overlapping ranges keep the current range open. Gaps {{100,200}} and scanned
                    // {{150,300}} give 100,300. Disjoint {{100,200}} and {{500,600}} give both
                    // ranges.
                    int k=0;
                    int x=0;
                    while(x<missingRanges.length && k<gaps.length) {
                        while(k<gaps.length) {
                            // The recorded gap starts first, so it opens the range if none is
                            // open.
                            if(gaps[k][0] <= missingRanges[x][0]) {
                                if(!gap) {
                                    list.add(new Long(gaps[k][0]));
                                    gap = true;
                                }
                                // The recorded gap ends before the scanned range starts, so the
                                // open range closes at the gap's end.
                                if(gaps[k][1] < missingRanges[x][0]) {
                                    list.add(new Long(gaps[k][1]));
                                    gap = false;
                                } else if(gaps[k][1] > missingRanges[x][1]) {
                                    x += 1;
                                    break;
                                }
                                k++;
                            } else {
                                // The scanned range starts first, so it opens the range if none is
                                // open.
                                if(!gap) {
                                    list.add(new Long(missingRanges[x][0]));
                                    gap = true;
                                }
                                // The scanned range ends before the recorded gap starts, so the
                                // open range closes at its end.
                                if(missingRanges[x][1] < gaps[k][0]) {
                                    list.add(new Long(missingRanges[x][1]));
                                    gap = false;
                                    x+=1;
                                    break;
                                } else if(missingRanges[x][1] < gaps[k][1]) {
                                    // Intentionally does not increment k
                                    x += 1;
                                    break;
                                } else {
                                    // The recorded gap lies inside the scanned range and is used
                                    // up.
                                    k++;
                                }
                            }
                        }

                    }
                    // Ranges left over in whichever list was not exhausted are appended. If a
                    // range is still open, the first leftover only supplies its end.
                    if(k != gaps.length) {
                        for(int m=k; m<gaps.length; m++) {
                            // The first leftover recorded gap closes the open range.
                            if(gap) {
                                list.add(new Long(gaps[m][1]));
                                gap = false;
                            } else {
                                // Later leftover gaps are copied whole.
                                list.add(new Long(gaps[m][0]));
                                list.add(new Long(gaps[m][1]));
                            }
                        }
                    } else if(x != missingRanges.length) {
                        for(int m=x; m<missingRanges.length; m++) {
                            // The first leftover scanned range closes the open range.
                            if(gap) {
                                list.add(new Long(missingRanges[m][1]));
                                gap = false;
                            } else {
                                // Later leftover scanned ranges are copied whole.
                                list.add(new Long(missingRanges[m][0]));
                                list.add(new Long(missingRanges[m][1]));
                            }
                        }
                    }
                }
            }

            // Now it makes the gaps
            if(list != null) {

                // A value that occurs twice is removed at both places, which joins ranges that
                // touch. For example, 100,200,200,300 becomes 100,300.
                calc = 0;
                for(int k=0; k<list.size(); k++) {
                    // Looks for a later copy of the same boundary.
                    calc = list.lastIndexOf(list.get(k));
                    if(calc != k) {
                        // The later index is removed first so that k still points at the same
                        // element. k-- re-examines the element that slid into k.
                        list.remove(calc);
                        list.remove(k);
                        k--;
                    }
                }
                // Boundaries are paired into the new gap array.
                gaps = new long[list.size()/2][2];
                for(int k=0; k<(list.size()/2); k++) {
                    gaps[k][0] = ((Long) list.get((2*k)))   .longValue();
                    gaps[k][1] = ((Long) list.get((2*k)+1)) .longValue();
                }
                // Only the rebuilt gaps replace the recorded ones.
                mfo.setFileGaps(gaps);
            }
        }

        // An interruption stops verification before anything is written.
        if(Thread.currentThread().isInterrupted()) return;

        if(wizard.getVerifyTransferred() || wizard.getVerifyGaps()) {
            Logger.global.finer("Fixing amount transferred");
            // Amount transferred is the file size minus every gap's length, using the rebuilt gaps
            // when they exist. For size 1000 and gaps {{100,200},{600,1000}}, it is 500.
            long length = mfo.getFileSize();
            for(int k=0; k<gaps.length; k++) {
                length -= (gaps[k][1] - gaps[k][0]);
                // Each gap is one progress step, as budgeted.
                count++;
                progress.setProgress(count);
            }
            // The derived amount replaces the recorded one.
            mfo.setAmountTransferred(length);
        }

        if(wizard.getVerifyRemove() || wizard.getVerifyRetrieve()) {
            Logger.global.finer("Removing crumb hashes");
            // The crumb hashes are cleared. Retrieval relies on this, since an empty array
            // afterwards shows that nothing was received.
            mfo.setCrumbHashes(new int[0][0][0]);
            // One progress step, as budgeted.
            count++;
            progress.setProgress(count);
        }

        // Pulling crumbs hashes from a client is the next big thing.
        if(wizard.getVerifyRetrieve()) {
            // Logs that hash retrieval is starting.
            Logger.global.finer("Retrieving crumb hashes");

            // First part is trying to connect to a client
            int port = Integer.parseInt(wizard.getVerifyRetrievePort());

            // A port outside 1-65535 is rejected with the same exception parseInt throws for text
            // that is not a number.
            if(port < 1 || port > 65535) {
                throw new NumberFormatException();
            }
            // Progress advances 5 steps at each of the seven stages of retrieval.
            count = count + 5;
            progress.setProgress(count);

            // Convert a numeric client ID into an IP address
            String ip = wizard.getVerifyRetrieveIP();
            try {
                // A plain number is read as a client ID and turned into dotted form, lowest byte
                // first. For example, 16909060 gives 4.3.2.1.
                long id = Long.parseLong(ip);
                // The lowest byte becomes the first part of the address.
                String dotted = (id % 256) + "." ;
                id /= 256;
                dotted += id % 256 + ".";
                id /= 256;
                dotted += id % 256 + ".";
                // After three divisions by 256, what is left is the highest byte, which becomes
                // the last part.
                ip = dotted + id / 256;
            } catch(NumberFormatException n) {
                // Text that is not a number, such as a dotted address or a host name, is used
                // exactly as given.
                Logger.global.finer("Not an ID, assume its an IP");
            }
            count = count + 5;
            progress.setProgress(count);

            Socket c = null;

            try {
                // Connecting can fail in three ways. An unknown host is rethrown as it is. An
                // interruption returns without writing anything. Any other failure becomes the
                // connectionRefused message.
                c = new Socket(ip,port);
            // Connection failed throwing this helps return
            //  to prevent changing the gaps array.
            } catch(UnknownHostException e) {
                // Passed on unchanged so the caller can report the unknown host.
                throw e;
            } catch(InterruptedIOException e) {
                // An interrupted connect leaves the part.met untouched.
                return;
            } catch(IOException e) {
                // Every other connect failure is reported as connectionRefused.
                throw new IOException("connectionRefused");
            }

            count = count + 5;
            progress.setProgress(count);

            Logger.global.finer("Connection established");
            // The 3-second read timeout marks the end of each reply. Both reads below depend on
            // it.
            c.setSoTimeout(3000);

            // The request goes out on the socket's output stream, and the reply comes in on its
            // input stream.
            OutputStream out = c.getOutputStream();
            InputStream in = c.getInputStream();
            try {
                // Run the hello and check the response to confirm we are
                //  actually connected to a client.
                out.write(MetFileObject.HELLO_MESSAGE);

                count = count + 5;
                progress.setProgress(count);

                // Logs that the hello has been sent.
                Logger.global.finer("Hello message sent");
                // The reply to the hello is read and thrown away until the timeout fires. If the
                // peer closes the stream first, the result is connectionClosed.
                try {
                    int v;
                    while((v=in.read())!=-1);
                    // Reaching end of stream means the peer hung up before the timeout.
                    throw new IOException("connectionClosed");
                } catch(SocketTimeoutException e) {
                    // The timeout is the expected way out of the drain loop.
                    Logger.global.fine("Timed out reading from connection");
                }
                // Logs that the hello reply has arrived.
                Logger.global.finer("Hello message received");

                count = count + 5;
                progress.setProgress(count);

                // Build the request message
                out.write(NETWORK_TAG);
                // The request is six fixed bytes written one at a time, followed by the download's
                // master hash.
                out.write(17);
                out.write(0x00);
                out.write(0x00);
                out.write(0x00);
                out.write(105);
                // The master hash identifies which download's hashes are being asked for.
                out.write(mfo.getMasterHash());
                count = count + 5;
                progress.setProgress(count);

                // Logs that the request has been sent.
                Logger.global.finer("Hashset request message sent");

                // Pull the .part.met into the mfo
                try {
                    // Progress is moved on before reading, because the reader reports its own
                    // progress as it goes.
                    count = count + 5;
                    progress.setProgress(count);

                    // The reply is read into the same object, whose crumb hashes were cleared
                    // earlier. A read timeout ends the reading and is only logged.
                    MetFileObjectReader.readFromNetworkStream(in,mfo, progress);
                } catch(SocketTimeoutException e) {
                    Logger.global.fine("Timed out reading from connection");
                }
                // Still-empty crumbs mean nothing usable arrived. The resulting noHashes exception
                // skips the final write.
                if(mfo.getCrumbHashes().length == 0) {
                    throw new IOException("noHashes");
                }

                // Logs that the hash set has arrived.
                Logger.global.finer("Hashset received");
            } catch(InterruptedIOException i) {
                // Have to close c i.e. the connection
                c.close();
                // An interrupted exchange closes the socket and returns without saving.
                return;
            } catch(IOException e) {
                // Any other failure closes the socket too before it is passed on.
                c.close();
                throw e;
            }

            // The socket is closed after a successful exchange.
            c.close();
        }

        // The same flag rule as the merge: OPT_MAKEOLD only when the make-old setting is on.
        int saveFlags = 0;
        if(MFRConfig.getDefault().getMakeOld()) {
            saveFlags |= MetFileObjectWriter.OPT_MAKEOLD;
        }
        // A last interrupt check so an interrupted verification never overwrites the part.met.
        if(Thread.currentThread().isInterrupted()) return;
        // Writes the corrected object back to its own part.met file.
        MetFileObjectWriter.print(mfo.getParent(),mfo,saveFlags);
    }

    // Figure out from the folders where they user has chosen where there might be
    //  viable part.met files
    private static MetFileObject[] findCandidates(File root,File cacheFolder) {

        // Clear the storage in MetFileObjectReader, just incase
        MetFileObjectReader.clear();

        // Make sure there is at least marginal data here
        MetFileObject[] oldFound = new MetFileObject[0];
        // Both arrays start empty, so the pruning step works even when no FOUND folders or
        // known.met exist.
        MetFileObject[] known    = new MetFileObject[0];

        //oldFound is (eventually)a list of all the part.met files that are found
        //known and found are arrays of MetFileObject which get the ones from the
        //known.met file and are added to the array

        // First read the chosen folder
        MetFileObject[] found = MetFileObjectReader.getMetContent(root, new File[] {cacheFolder});

        // Secondly read known.met
        File knownMet = new File(MFR.getCWD(),"known.met");
        // known.met is read from MFR's working folder. A read error is only logged, and known then
        // stays empty.
        if(knownMet.exists()) {
            try {
                Logger.global.finer("Reading known.met file");
                // The entries from known.met become the second group of candidates.
                known = MetFileObjectReader.readFromKnownMet(knownMet);
            } catch(IOException e) {
                Logger.global.warning("Error reading known.met file");
            }
        }

        // Third try the FOUND.XXX folders (Windows only)
        if(File.pathSeparatorChar == ';') {
            // The FOUND scan runs only where the path separator is ;, the Windows convention. It
            // takes the text up to and including the first colon of root, such as C: from
            // C:\downloads, and reads every entry there whose name starts with found., in any
            // letter case.
            try {
                Logger.global.finer("Looking for FOUND.XXX directories");
                String drive = root.toString();
                drive = drive.substring(0, drive.indexOf(":")+1);
                File folder = new File(drive);
                // The drive's entries are listed once and scanned for FOUND folders.
                File[] list = folder.listFiles();
                for(int x=0; x<list.length; x++) {
                    if(list[x].getName().toLowerCase().startsWith("found.")) {
                        Logger.global.finer("Found: " + list[x].toString());
                        // Each FOUND folder's results are appended to oldFound, earlier finds
                        // first.
                        MetFileObject[] folderMets = MetFileObjectReader.getMetContent(list[x]);
                        // A new array is built for each folder because arrays cannot grow.
                        MetFileObject[] newStuff = new MetFileObject[folderMets.length + oldFound.length];
                        for(int y=0; y<oldFound.length; y++) {
                            newStuff[y] = oldFound[y];
                        }
                        for(int y = oldFound.length; y<newStuff.length; y++) {
                            newStuff[y] = folderMets[y - oldFound.length];
                        }
                        // The combined array replaces the old one for the next folder.
                        oldFound = newStuff;
                    }
                }
            } catch(Exception e) {
                // Any failure in this optional scan is only logged, and the candidates found so
                // far are kept.
                Logger.global.fine("Failed looking for FOUND.XXX directories");
            }
        }

        // Combine the results into one array of candidates
        return pruneCandidates(oldFound,known,found);
    }

    // Joins the three arrays dropping the worthless entries
    private static MetFileObject[] pruneCandidates(MetFileObject[] oldFound, MetFileObject[] known, MetFileObject[] found) {

        // Count the worthless entries
        int count = 0;
        // skipped counts the entries skipped so far. Subtracting it from the running index gives
        // the next free slot in the result.
        int skipped = 0;
        // Worthless entries in all three arrays are counted first so the result can be sized
        // exactly.
        for(int x=0; x<oldFound.length; x++) {
            if(oldFound[x].getWorthlessStatus()) {
                count++;
            }
        }
        for(int x=0; x<known.length; x++) {
            if(known[x].getWorthlessStatus()) {
                count++;
            }
        }
        for(int x=0; x<found.length; x++) {
            if(found[x].getWorthlessStatus()) {
                count++;
            }
        }
        // The result holds every entry not marked worthless.
        MetFileObject[] pruned = new MetFileObject[oldFound.length + known.length + found.length - count];
        // One running index crosses all three arrays in order, so the first array's entries come
        // first, then the second's, then the third's.
        int loop = 0;
        for(loop=0; loop<oldFound.length; loop++) {
            if(oldFound[loop].getWorthlessStatus()) {
                skipped++;
            } else {
                // For [A, W, B] with W worthless, A goes to 0, W raises skipped to 1, and B goes to
                // 2 - 1 = 1.
                pruned[loop - skipped] = oldFound[loop];
            }
        }
        // The second array is read through the same running index, offset by the first array's
        // length.
        for(; loop<oldFound.length+known.length; loop++) {
            if(known[loop - oldFound.length].getWorthlessStatus()) {
                skipped++;
            } else {
                pruned[loop - skipped] = known[loop - oldFound.length];
            }
        }
        // The third array is offset by the lengths of the first two.
        for(; loop < oldFound.length + known.length + found.length; loop++) {
            if(found[loop - oldFound.length - known.length].getWorthlessStatus()) {
                skipped++;
            } else {
                pruned[loop - skipped] = found[loop - oldFound.length - known.length];
            }
        }
        // The joined array keeps each source array's order.
        return pruned;
    }

    // Load and parse previous MetFileObjects out of the temp folder
    public static void loadHashCache(HashMap hashCache, File cacheFolder) {

        // The cache folder is stored under its own File as a marker, so only the first call for a
        // folder reads it from disk.
        if(hashCache.get(cacheFolder) != null) return;

        // The marker is set before the listing, so a missing or empty folder is not listed again
        // either.
        hashCache.put(cacheFolder,cacheFolder);

        // A folder that does not exist or cannot be read gives null, and nothing is loaded.
        File[] list = cacheFolder.listFiles();
        int x, max;
        // Nothing is loaded when there is no listing.
        if(list == null) return;

        MetFileObject entry;
        File partFile;
        // max is the number of entries to check.
        max = list.length;

        // Local paths stored in cache entries are resolved against the folder that holds the cache
        // folder.
        String prefix = cacheFolder.getParent() + File.separator;

        for(x=0; x<max; x++) {
            // Only .part.met.old files are cache entries, which matches the names recovery writes.
            if(list[x].getName().endsWith(".part.met.old")) {
                try {
                    // Each entry's local path locates the part file it was made for.
                    entry = MetFileObjectReader.readFromPartMet(list[x]);
                    partFile = new File(prefix + entry.getLocalPart());
                    // A path without a parent folder cannot be checked, so the entry file is
                    // deleted.
                    if(partFile != null && partFile.getParentFile() != null) {
                        // Better one more check to make sure the file wasn't moved.
                        if(!partFile.getParentFile().exists()) {
                            entry.getParent().delete();
                        } else if(!partFile.getParentFile().equals(cacheFolder.getParentFile())) {
                            // It was moved, and maybe the client still uses it, check for more parts
                            File[] files = partFile.getParentFile().listFiles();
                            // A part file that now lives in another folder keeps its entry only
                            // while that folder still holds some .part file.
                            boolean noPartFiles = true;
                            for(int y=0; y<files.length; y++) {
                                if(files[y].getName().endsWith(".part")) {
                                    noPartFiles = false;
                                    break;
                                }
                            }
                            // No .part file left there, so the entry is deleted.
                            if(noPartFiles) {
                                entry.getParent().delete();
                            } else {
                                // The entry is kept, keyed by its part file.
                                hashCache.put(partFile, entry);
                            }
                        } else {
                            // Part files still beside the cache folder are checked according to
                            // their layout.
                            String partName = partFile.getName();
                            // Old style single part file, keep it only if it still exists
                            if(partName.indexOf(".") == partName.lastIndexOf(".") ) {
                                // A single-file entry is kept only while its data file still
                                // exists.
                                if(!partFile.exists()) {
                                    entry.getParent().delete();
                                } else {
                                    hashCache.put(partFile, entry);
                                }
                            // New case. Must have part files associated with this.
                            } else {
                                // A segmented entry is kept while the folder still holds a file
                                // with the same prefix, ending in .part and containing two or more
                                // dots. For 12.3.part the prefix is 12., so 12.1.part keeps it.
                                String pref = partName.substring(0,partName.indexOf(".")+1);
                                File[] segments = new File(prefix).listFiles();
                                boolean segmentFound = false;
                                for(int k=0; k<segments.length; k++) {
                                    String seg = segments[k].getName();
                                    if(seg.startsWith(pref) && seg.endsWith(".part") && (seg.indexOf(".") != seg.lastIndexOf("."))) {
                                        segmentFound = true;
                                        break;
                                    }
                                }
                                // Without any matching segment, the entry's file is deleted.
                                if(segmentFound) {
                                    hashCache.put(partFile, entry);
                                } else {
                                    entry.getParent().delete();
                                }
                            }
                        }
                    } else {
                        // Entries whose path has no parent are removed.
                        entry.getParent().delete();
                    }
                } catch(IOException e) {
                    // An entry that cannot be read is logged at FINE level and left where it is.
                    Logger.global.log(Level.FINE, "Error loading cached file: " + list[x].getAbsolutePath(), e);
                }
            }
        }
    }
}
