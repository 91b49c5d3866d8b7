/*
 * Copies met data for the part files in a temp directory into its MFR_backup subdirectory, either
 * once or, with --loop, repeatedly until told to stop. main parses the flags and resolves the
 * working and temp directories. It then either signals a running loop to stop by touching the stop
 * file, or calls backup. backup compares each part's current MetFileObject with the copy cached
 * from earlier backups and rewrites only new or newer ones. The stop file is the only link between
 * processes: a loop quits once that file's modification time is later than the loop's own start
 * time.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.MetFileObjectReader;
import com.lansavo.overnet.MetFileObjectWriter;
import com.lansavo.overnet.Utils;
import com.lansavo.util.ReallySimpleFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PartMetBackup {
  
  private PartMetBackup () {}
  
  public static void main (String[] args) {
    File cwd = null;
    File metsDir = null;
    boolean loop = false, stop = false;

    // Start time of this process; a stop file modified after this moment ends the loop, while an
    // older leftover stop file is ignored.
    long now = System.currentTimeMillis ();

    try {
      // A log file handler is added only when there are arguments and the first is not --stop, so
      // a plain stop request writes nothing to partmetbackup.log.
      if (args.length != 0 && !args[0].equals ("--stop")) {
        FileHandler handler = new FileHandler ("partmetbackup.log", true);
        handler.setFormatter (new ReallySimpleFormatter ());
        Logger.global.addHandler (handler);
      }
    } catch (Exception e) {
      Logger.global.info ("Exception checking for stop");
    }

    Logger.global.info("Starting PartMetBackup from " + MFR.VERSION);
    for (int i = 0; i<args.length; i++) {
      try {
        // Flags taking a value consume args[i + 1] and skip it; such a flag given last with no
        // value throws, which exits with status 1. Unknown arguments are ignored.
        if (args[i].equals ("--temp")) {
          metsDir = new File (args[i + 1]);
          i++;
        } else if (args[i].equals ("--cwd")) {
          cwd = new File (args[i + 1]);
          i++;
        } else if (args[i].equals ("--loop")) {
          loop = true;
        } else if (args[i].equals ("--stop")) {
          stop = true;
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        Logger.global.severe ("Flag: " + args[i] + " requires a parameter.");
        System.exit (1);
      }
    }

    // A missing or non-directory --cwd falls back to the current directory, and the temp directory
    // is derived from it unless --temp names an existing directory.
    if (cwd == null || !cwd.isDirectory ()) {
      cwd = new File (".");
    }
    
    if (metsDir == null || !metsDir.isDirectory ()) {
      metsDir = Utils.getTempDirectory (cwd);
    }
    
    File backups = new File (metsDir, "MFR_backup");
    if (!backups.isDirectory () && !backups.mkdir ()) {
      Logger.global.severe ("ERROR: Backup directory cannot be created");
      System.exit (1);
    }
    File stopF = new File (backups, "stop");

    Logger.global.info ("Backups stored in: " + backups.getAbsolutePath ());
    
    if (stop) {
      try {
        // Deleting and recreating the stop file gives it a fresh modification time, later than the
        // start time of any loop already running.
        stopF.delete ();
        stopF.createNewFile ();
      } catch (IOException e) {
        System.err.println ("Failed to create stop file.");
        System.err.println (e);
      }
      System.exit (0);
    }
    
    if (loop) {
      try {
        // A timed wait on a local object's monitor serves as a pause; DELAY_FIRST gives 30 s
        // before the first backup, and a stop request made during it is still honoured below.
        synchronized (metsDir) {
          metsDir.wait (DELAY_FIRST);
        }
      } catch (Exception e) {
        Logger.global.fine ("Failed waiting for initial timeout");
      }
      if (stopF.lastModified () > now) System.exit (0);
      
      // The lock is held for the life of the process
      try {
        File lock = new File (backups, "lock");
        if (!lock.exists ()) lock.createNewFile ();
        FileChannel chan;
        chan = new FileOutputStream (lock).getChannel ();
        // tryLock returns null when another process holds the lock on this file; the exception
        // only routes that case to the exit below.
        if (chan.tryLock () == null) throw new Exception ("blah");
      } catch (Exception e) {
        Logger.global.severe ("Another looping PartMetBackup is executing.");
        System.exit (1);
      }
    }
    
    while (true) {
      backup (metsDir, backups);
      if (!loop) break;
      
      // Between backups the stop file is polled every DELAY_LOOP ms for MAX_LOOP_TIME rounds: 3000
      // ms × 1200 = 3,600,000 ms, about one hour.
      for (int i = 0; i < MAX_LOOP_TIME; i++) {
        if (stopF.lastModified () > now) return;
          
        try {
          synchronized (metsDir) {
            metsDir.wait (DELAY_LOOP);
          }
        } catch (InterruptedException e) {
          Logger.global.fine ("Interrpted...");
        }
      }
    }
  }
  
  /**
   * Backs up each entry of metsDir whose met data is new or newer than its backup, keeping backups
   * keyed by part File in fileCache, and logs how many were written.
   */
  public static void backup (File metsDir, File backups) {
    Logger.global.info("Starting backup...");
    MetFileObjectReader.clear ();
    Map fileCache = new HashMap ();

    // loadHashCache gets the empty map and the backup directory; the lookups below key the map by
    // part File and read MetFileObject values whose parent is the backup file.
    MetFileRegenerator.loadHashCache ((HashMap) fileCache, backups);

    MFRWizardObject m = new MFRWizardObject ();
    m.setTempDir (metsDir);
    File[] files = metsDir.listFiles ();
    int total = 0;
    for (int i = 0; i < files.length; i++) {
      try {
        String fn = files[i].getName ();
        if (files[i].isDirectory ()) {
          m.setPartFile (files[i]);
        } else if (!fn.endsWith (".part")) {
          // The met files themselves are reached through their part files; taken as a segment,
          // 3.part.met of a single 3.part would be backed up again under 3.1.part.
          continue;
        } else if (fn.indexOf (".") == fn.lastIndexOf (".")) {
          m.setPartFile (files[i]);
        } else {
          fn = fn.substring (0, fn.indexOf (".") + 1); 
          m.setPartFile (new File (metsDir, fn + "1.part"));
        }
        MetFileObject old = (MetFileObject)fileCache.get (m.getPartFile ());
        MetFileObject met = m.getMetFileObject ();
        try {
          if (old != null && met != null) { 
            long oldTime = old.getParent ().lastModified ();
            long newTime = met.getParent ().lastModified ();
            // Only a met newer than its backup is rewritten: the old backup file is deleted and
            // the new data printed to the same path, so the backup's name stays fixed.
            if (newTime > oldTime) {
              old.getParent ().delete ();
              met.setLocalPart (m.getPartFile (), metsDir);
              MetFileObjectWriter.print (old.getParent (), met, MetFileObjectWriter.OPT_LOCAL);
              fileCache.put (m.getPartFile (), met);
              total++;
            }
          } else if (old == null && met != null){
            met.setLocalPart (m.getPartFile (), metsDir);
            // A first backup for this part is named after its master hash; setting parent to it
            // makes the next pass compare against this backup's modification time.
            File out = new File (backups, met.getMasterHashString () + 
                                 ".part.met.old");
            MetFileObjectWriter.print (out, met, MetFileObjectWriter.OPT_LOCAL);
            met.setParent (out);
            fileCache.put (m.getPartFile (), met);
            total++;
          }
        } catch (IOException e) {
          Logger.global.log(Level.WARNING,
                            "ERROR: cannot output backup file", e);
        }
      } catch (NullPointerException e) {
      Logger.global.warning ("Unable to find met file for: "+ 
                                   files[i].getAbsolutePath ());
      }
    }
    Logger.global.info("Backed up " + total + 
                               ((total == 1) ? " file" : " files"));
  }
  
  private static final int DELAY_LOOP = 3000;
  private static final int DELAY_FIRST = 30000;
  private static final int MAX_LOOP_TIME = 1200;
}
