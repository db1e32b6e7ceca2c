/*
 * File-system helpers that return an empty string on success and a message naming the path on
 * failure. moveto and xmove first try a rename and fall back to copying and then deleting the
 * source. The tree walks delete or skip symbolic links via isUnixLink instead of following them.
 */
package com.lh.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class osutil {
	public osutil() {
	};

	public static String OSNAME = System.getProperty("os.name");

	public static String Windows = "Windows";
	
	public static String deltree(String dir) {
		// Only one trailing separator is stripped; a path of just the separator becomes empty and
		// is left alone by the length check below.
		if (dir.endsWith(File.separator)) {
			dir = dir.substring(0, dir.length() - 1);
		}

		File Dir = new File(dir);
		if (Dir.isDirectory() && dir.length() > 0) {
			File[] allFiles = Dir.listFiles();
			if (allFiles != null) {
				for (int i = 0; i < allFiles.length; i++) {
					// A link is deleted as an entry, not followed, so the tree it points to stays
					// intact.
					if (allFiles[i].isFile() || isUnixLink(allFiles[i])) {
						if (!allFiles[i].delete()) {
							return (allFiles[i] + " can not delete.");
						}
					} else if (allFiles[i].isDirectory()) {
						deltree(allFiles[i].getAbsolutePath());
					}
				}
			}
			if (!Dir.delete()) {
				return (Dir + " can not delete.");
			}
		}
		return ("");
	}

	public static String copyto(String srcName, String destName) {
		if (srcName != null && destName != null) {
			File f = new File(srcName);
			try {
				// Copies in 4096-byte blocks until read returns -1; each level of try names the
				// failed stage: input open, output open or transfer.
				byte buff[] = new byte[4096];
				FileInputStream in = new FileInputStream(f);
				try {
					FileOutputStream out = new FileOutputStream(destName);
					try {
						int copied = 0;
						while (copied > -1) {
							copied = in.read(buff);
							if (copied > -1) {
								out.write(buff, 0, copied);
							}
						}
						in.close();
						out.flush();
						out.close();
					} catch (Exception e) {
						System.err.println("Read or write error " + e);
						return ("Read or write error while copying the File "
								+ srcName + " to " + destName);
					}
				} catch (Exception e) {
					System.err.println("Output open error " + e);
					return ("Output open error while copying the File "
								+ srcName + " to " + destName);
				}
			} catch (Exception e) {
				System.err.println("Input open error " + e);
				return ("Input open error while copying the File " + srcName
						+ " to " + destName);
			}

			return ("");
		}
		// Reached only when either name is null.
		return ("error while copying the File " + srcName + " to " + destName);
	}

	public static String moveto(String SourceName, String DestinationName) {
		boolean sucessfulMove = false;
		File f = new File(SourceName);
		try {
			// A rename can fail, for example across file systems, and then the move becomes a copy
			// plus delete.
			sucessfulMove = f.renameTo(new File(DestinationName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sucessfulMove) {
			return "";
		} else {
			String ret = copyto(SourceName, DestinationName);
			// The source is deleted only after a complete copy, so a failed copy leaves it in
			// place.
			if (ret.length() > 0) {
				return ret;
			}
			if (!f.delete()) {
				return ("Can not delete " + SourceName);
			}
		}
		return "";
	}
	
	public static String xcopy(String srcdir, String dstdir) {
		// Ending both paths with a separator lets dstdir + name form child paths; the separator is
		// cut off again to build the File objects.
		if (!srcdir.endsWith(File.separator)) {
			srcdir += File.separator;
		}
		if (!dstdir.endsWith(File.separator)) {
			dstdir += File.separator;
		}

		// source and destination directories
		File sourcedir = new File(srcdir.substring(0, srcdir.length() - 1));
		File destinationdir = new File(dstdir.substring(0, dstdir.length() - 1));
		if (!destinationdir.exists()) {
			if (!destinationdir.mkdirs()) {
				System.err
						.println("Output open error : Can not create destination Directory "
								+ destinationdir);
				return ("Output open error : Can not create destination Directory "
						+ destinationdir);
			}
		}

		if (sourcedir.isDirectory() && srcdir.length() > 0) {
			File[] allFiles = sourcedir.listFiles();
			if (allFiles != null) {
				for (int i = 0; i < allFiles.length; i++) {
					// Links are neither copied nor followed.
					if (!isUnixLink(allFiles[i])) {
						if (allFiles[i].isFile()) {
							String ret = copyto(allFiles[i].getAbsolutePath(),
									dstdir + allFiles[i].getName());
							if (ret.length() > 0) {
								return ret;
							}
						} else if (allFiles[i].isDirectory()) {
							// The subdirectory's result is not checked, so only a file failure at
							// this level ends the copy early.
							xcopy(allFiles[i].getAbsolutePath(), dstdir
									+ allFiles[i].getName());
						}
					}
				}
			}
		}
		return ("");
	}

	public static String xmove(String srcdir, String dstdir) {
		if (!srcdir.endsWith(File.separator)) {
			srcdir += File.separator;
		}
		if (!dstdir.endsWith(File.separator)) {
			dstdir += File.separator;
		}

		// source and destination directories
		File sourcedir = new File(srcdir.substring(0, srcdir.length() - 1));
		File destinationdir = new File(dstdir.substring(0, dstdir.length() - 1));

		// try first a rename
		if (!sourcedir.renameTo(destinationdir)) {

			// copy then
			String ret = xcopy(srcdir, dstdir);
			if (ret.length() > 0) {
				return ret;
			}
			// delete the source
			ret = deltree(srcdir);
			if (ret.length() > 0) {
				return ret;
			}
		}

		return ("");
	}

	public static boolean isUnixLink(File file) {
		try {
			if (OSNAME.startsWith(Windows)) {
				return false;
			}
			// exists follows links, so a dangling link reports false here and is counted as a
			// link.
			if (!file.exists()) {
				return true;
			}
			String cnnpath = file.getCanonicalPath(); 
			// on a unix link
			// etc/rc1.d/S10sysetc.rpmsave
			// ->
			// etc/init.d/sysetc.rpmsave
			// is not equal with cnn /etc/init.d/sysetc.rpmsave
			// on this case do not copy the stuff
			String abspath = file.getAbsolutePath();
			// A link anywhere in the path makes the canonical form differ from the absolute one.
			return (!abspath.equals(cnnpath));
		} catch (IOException ex) {
			System.err.println(ex);
			// A path that cannot be resolved is also treated as a link.
			return true;
		}
	}
	

	public static boolean isWindows() {
		return OSNAME.startsWith(Windows);
	}
}
