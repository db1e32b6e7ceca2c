/*
 * Static helpers that rename, move, copy and delete files and read a file into memory. rename,
 * safeMove and safeRename retry with numbered names such as name(1) and pause 100 ms between
 * attempts, throwing a RuntimeException when every attempt fails. move and safeMove fall back to
 * copying and then deleting the source when renameTo fails, and every copying path goes through
 * copy(InputStream, OutputStream), which closes both streams.
 */
package com.lh.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilityclass for Filehandling
 */
public class Files {

	/**
	 * Buffer size in bytes (65536) for every copy loop and for toByteArray; the field is not
	 * final, so a change affects all later calls.
	 */
	public static int KB_64 = 64*1024;
	
	private Files() {
	}

	public static void rename(File aFile, String aPostfix) throws Exception {
		boolean result = false;
		
		// Sleeps before every attempt, the first included, so up to 1000 tries take at least 100
		// seconds; e.g. a.txt with postfix .bak becomes a.txt.bak, then a.txt.bak(1),
		// a.txt.bak(2).
		for (int i = 0; (i < 1000) && !result; i++) {
			Thread.sleep(100);
			
			String newFileName = aFile.getName() + aPostfix;
				
			if (i > 0) {  // add  suffix "(" + i + ")" to make filename unique
				newFileName = newFileName + "(" + i + ")";
			}
			result = aFile.renameTo(new File(aFile.getParentFile(), newFileName));	
		}
		if (!result) {
			throw new RuntimeException("can't rename file: " + aFile.getAbsolutePath());
		}
	}
	
	
	public static void safeMove(File aSource, File aDestination) throws Exception {
		boolean result = false;

		if (!aDestination.getParentFile().exists()) {
			aDestination.getParentFile().mkdirs();
		}
		for (int i = 0; (i < 1000) && !result; i++) {
			if (i > 0) {
				Thread.sleep(100);
			}
			String newFileName = aDestination.getName();
			if (i > 0) {  // add  suffix "(" + i + ")" to make filename unique
				newFileName = newFileName + "(" + i + ")";
			}
			File destination = new File(aDestination.getParentFile(), newFileName);

			// Names that already exist are skipped without a rename attempt; when renameTo fails
			// the content is copied and the source deleted, and an exception while copying leaves
			// this method at once rather than trying the next name.
			if (!destination.exists()) {
				if (!aSource.renameTo(destination)) {
					FileInputStream in = null;
					FileOutputStream out = null;
					try {
						in = new FileInputStream(aSource);
						out = new FileOutputStream(destination);
					
						copy(in, out);
						_delete(aSource);
						result = true;	
					} finally {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					}
				} else {
					result = true;
				}
			}
		}
		if (!result) {
			throw new RuntimeException("can not rename file: " + aSource.getAbsolutePath() + "  -->  " + aDestination.getAbsolutePath());
		}
	} 

	public static void safeRename(File aSource, File aDestination) throws Exception {
		boolean result = false;

		if (!aDestination.getParentFile().exists()) {
			aDestination.getParentFile().mkdirs();
		}
		// Up to 10000 attempts with no existence check, so it relies on renameTo refusing an
		// existing target, which depends on the platform.
		for (int i = 0; (i < 10000) && !result; i++) {
			if (i > 0) {
				Thread.sleep(100);
			}
			String newFileName = aDestination.getName();
			if (i > 0) {  // add  suffix "(" + i + ")" to make filename unique
				newFileName = newFileName + "(" + i + ")";
			}
			result = aSource.renameTo(new File(aDestination.getParentFile(), newFileName));
		}
		if (!result) {
			throw new RuntimeException("can not rename file: " + aSource.getAbsolutePath() + "  -->  " + aDestination.getAbsolutePath());
		}
	} 


	public static boolean delete(String fileName) {
		File f = new File(fileName);
		return _delete(f);
	}

	public static boolean delete(File file) {
		return _delete(file);
	}

	private static boolean _delete(File f) {
		// Deletes a directory's contents depth first before the directory itself; a null listing
		// or the first failed deletion returns false, and whatever was already removed stays
		// removed.
		if (f.isDirectory()) {
			String[] children = f.list();
			if (children == null)
				return false;
			for (int i=0; i<children.length; i++) {
				boolean success = _delete(new File(f, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return f.delete();
	}

	public static void move(File srcFile, File destFile) {
		// The destination is deleted first so renameTo does not meet an existing file; any failure
		// in the copy fallback is wrapped in a RuntimeException.
		_delete(destFile);
		if (!srcFile.renameTo(destFile)) { // could not move file, try copy
			try {
				FileInputStream in = new FileInputStream(srcFile);
				FileOutputStream out = new FileOutputStream(destFile);
				copy(in, out);
				_delete(srcFile);
			} catch(Exception ex) {
				throw new RuntimeException("could not copy file " + srcFile.getAbsolutePath() + " -  to file " + destFile.getAbsolutePath(), ex);
			}
		}
	}

	public static void move(String source, String dest) {
		move(new File(source), new File(dest));
	}	
	
	public static void rename(String source, String dest) {
		delete(dest);
      	File f = new File(source);
		if (!f.renameTo(new File(dest))) {
			throw new RuntimeException("can not rename file: " + source + "  -->  " + dest);
		}
	}

	public static void copy(String source, String dest) {
		delete(dest);
		try {
			FileInputStream in = new FileInputStream(new File(source));
			FileOutputStream out = new FileOutputStream(new File(dest));
			copy(in, out);
		} catch(Exception ex) {
			throw new RuntimeException("could not copy file " + source + " -  to file " + dest, ex);
		}
	}

	public static void copy(File source, File dest) {
		delete(dest);
		try {
			FileInputStream in = new FileInputStream(source);
			FileOutputStream out = new FileOutputStream(dest);
			copy(in, out);
		} catch(Exception ex) {
			throw new RuntimeException("could not copy file " + source + " -  to file " + dest, ex);
		}
	}

	/**
	 * Reads until end of stream and then closes both streams, so callers hand over ownership and
	 * must not use them afterwards.
	 */
	public static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[KB_64];
		int len;
		while ((len=in.read(buffer)) >= 0)
			out.write(buffer, 0, len);
		in.close();
		out.close();
	}
	
	public static void copy(InputStream in, OutputStream out, long bytes) throws Exception {
		byte[] buffer = new byte[KB_64];
		int len;
		long total = 0;
		// Writes no more than bytes in total; e.g. bytes 100000 with two full 65536-byte reads
		// writes 65536 then 34464, and total then reaches 131072 and stops the loop. A stream that
		// ends early just ends the copy.
		while (total < bytes) {
			len=in.read(buffer);
			if(len >= 0) {
				out.write(buffer, 0, (int) Math.min(bytes-total, len));
				total+=len;
			}else {
				break;
			}
		}
		in.close();
		out.close();
	}

	/**
	 * Method creates a new File object from the given relative filepath 
	 *
	 * @param filePath relative file path
	 * @exception FileNotFoundException if the file does not exist
	 * @return the File object created
	 */
	public static File createFile(String filePath) throws Exception {
		File f = new File(filePath);
		if(!f.exists()) {
			throw new FileNotFoundException(filePath);
		}
		return f;
	}
	
	public static byte[] toByteArray(File aFile) throws Exception {
		if (aFile == null) {
			throw new IllegalArgumentException("file can't be null");
		}
		if (!aFile.exists()) {
			throw new IllegalArgumentException("file does not exists");
		}
		// Rejects files over Integer.MAX_VALUE bytes because a byte array cannot be larger; the
		// output buffer is sized to the file length up front.
		if (aFile.length() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("file is too big: file-size[" +  aFile.length() +"]  max-size[" + Integer.MAX_VALUE + "]");
		}
		ByteArrayOutputStream bout = null;
		InputStream in = null;
		try {
		byte[] buffer = new byte[KB_64];
		in = new FileInputStream(aFile);
      bout = new ByteArrayOutputStream((int) aFile.length());
      int len;
      while ((len=in.read(buffer)) >= 0) {
        bout.write(buffer, 0, len);
      }
		return bout.toByteArray();   		
		} finally {
			if (bout != null) {
				try {
					bout.close();
				} catch(Exception e) {
					// ignore
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch(Exception e) {
					// ignore
				}
			}
		}
	}
}
