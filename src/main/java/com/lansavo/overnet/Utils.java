/*
 * Finds the client's temp directory by reading pref.met, then pref.xml, from configDir, keeping
 * the first result that is an existing directory and otherwise falling back to "temp" under the
 * working directory. Read errors are logged and the next source is tried.
 */
package com.lansavo.overnet;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Logger;

public class Utils {
	
	private Utils() {
		//not to be constructed
	}

	public static File getTempDirectory(File configDir) {
		File f = null;
		
		if(f==null||!f.isDirectory()) {
			try {
				FileInputStream fis = new FileInputStream(new File(configDir, "pref.met"));
				while(true) {
					int b;
					// Skips to a string-type byte 0x02, then expects a 2-byte little-endian name
					// length of 4 and a name matching "temp" in any case; the value is a 2-byte
					// length followed by that many bytes. End of file ends the search through
					// EOFException.
					while((b=fis.read())!=0x02) {
						if(b==-1) throw new EOFException();
					}
					if((fis.read()+(fis.read()<<8))==0x04) {
						String tag = "";
						for(int i=0;i<4;i++) tag+=(char)fis.read();
						if(tag.toLowerCase().equals("temp")) {
							int size = fis.read()+(fis.read()<<8);
							String name_str = "";
							for(int i=0;i<size;i++) name_str+=(char)fis.read();
							f = new File(name_str);
							fis.close();
							break;
						}
					}
				}
			} catch (IOException e) {
				Logger.global.info("Error reading pref.met");
			}
		}

		if(f==null||!f.isDirectory()) {
			try {
				FileInputStream fis = new FileInputStream(new File(configDir, "pref.xml"));
				String temp_dir = "";
				char next = (char)fis.read();
				while(true) {
					// Scans character by character for "<temp>" and takes the text up to the next
					// '<'; (char)-1 is how end of file shows up after the cast.
					while(next!='<') {
						if(next==(char)-1) throw new EOFException();
						next = (char)fis.read();
					}
					next = (char)fis.read();
					if(next=='t') {
						next = (char)fis.read();
						if(next=='e') {
							next = (char)fis.read();
							if(next=='m') {
								next = (char)fis.read();
								if(next=='p') {
									next = (char)fis.read();
									if(next=='>') {
										next = (char)fis.read();
										while(next!='<') {
											if(next==(char)-1) throw new EOFException();
											temp_dir+=next;
											next = (char)fis.read();
										}
										f = new File(temp_dir);
										break;
									}
								}
							}
						}
					}
				}
			} catch (IOException e) {
				Logger.global.info("Error reading pref.xml");
			}
		}

		// A path that is not an existing directory is discarded, and the fallback below is
		// returned without checking it.
		if(f!=null&&!f.isDirectory()) {
			f=null;
		}
		
		if(f==null) {
			String userDir = System.getProperty("user.dir");
			String tempPath = userDir + File.separator + "temp";
			f = new File(tempPath);
		}
		
		return f;
	}

}
