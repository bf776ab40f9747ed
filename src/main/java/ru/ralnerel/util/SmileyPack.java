/*
 * Unpacks a zip smiley pack, read either from a stream or from a file, into the smileys
 * subdirectory of a given parent directory. extract creates that directory if needed, deletes the
 * files already in it, then copies only GIF entries and _define.ini. The file constructor rejects
 * archives with fewer than two entries.
 */
package ru.ralnerel.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SmileyPack {

	private ZipFile zipFile = null;
	private ZipInputStream zipStream = null;
	private File parentDirectory = null;
	/**
	 * Stream mode reads entries once, in archive order, from the stream's current position.
	 */
	public SmileyPack(InputStream packStream) {
		zipStream = new ZipInputStream(new BufferedInputStream(packStream));
	}
	public SmileyPack(String packFile) throws IOException {
		zipFile = new ZipFile(packFile);
		if (!check()) throw new IOException("Bad smiley pack");
	}
	/**
	 * Fails if a non-directory named smileys is in the way or the directory cannot be made.
	 * Cleanup runs before extraction, so files from an earlier pack do not mix with the new ones.
	 */
	public void extract(File parentDirectory) throws IOException {
		this.parentDirectory = parentDirectory;
        File dir = new File(parentDirectory.getAbsolutePath() + File.separator + "smileys");
        if (dir.exists() && !dir.isDirectory()) {
            throw new IOException("File smileys is already exists and is NOT a directory");
        }
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                throw new IOException("Unable to create directory smileys");
            }
        }
        cleanupOldSmileys();
        if (zipFile != null) {
        	extractFromFile();
        } else {
        	extractFromStream();
        }
	}
	
	private void extractFromStream() throws IOException {
        ZipEntry entry;
        while (true) {
        	entry = zipStream.getNextEntry();
        	if (entry == null) break;
        	extractEntry(entry);
		}
	}
	private void extractFromFile() throws IOException {
		Enumeration<? extends ZipEntry> files = zipFile.entries();
		while (files.hasMoreElements()) {
			ZipEntry entry = files.nextElement();
			extractEntry(entry);
		}
	}
	/**
	 * Entry names are resolved inside smileys, and no parent folders are created, so a name with
	 * subfolders needs them to exist already. In stream mode the data comes straight from the
	 * ZipInputStream, whose read stops at the current entry's end; it is left open because closing
	 * it would end the whole archive. File mode opens and closes one stream per entry.
	 */
	private void extractEntry(ZipEntry entry) throws IOException {
    	if (!entry.isDirectory() && (entry.getName().endsWith(".gif") || entry.getName().endsWith(".GIF") || entry.getName().equals("_define.ini") )) {
    		File smileyDir = new File(parentDirectory.getAbsolutePath() + File.separator + "smileys");
    		File f = new File(parentDirectory.getAbsolutePath() + File.separator + "smileys" + File.separator + entry.getName());
    		// Skip entries that would be written outside the smileys directory
    		if (!f.getCanonicalPath().startsWith(smileyDir.getCanonicalPath() + File.separator)) return;
    		f.createNewFile();
    		InputStream is;
    		if (zipFile != null) is = zipFile.getInputStream(entry);
    		else is = zipStream;
    		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f));
    		byte[] buffer = new byte[1024];
    		int length;
    		while ((length = is.read(buffer)) > 0) {
    			os.write(buffer, 0, length);
    		}
    		if (zipFile != null) is.close();
    		os.close();
    	} 
	}
	/**
	 * Two entries is the fewest a pack holding _define.ini and one GIF can have.
	 */
	private boolean check() {
		return zipFile.size() >= 2;
	}

	/**
	 * Deletes only the direct children of smileys; a missing directory returns early.
	 */
	private void cleanupOldSmileys() {
		File dir = new File(parentDirectory.getAbsolutePath() + File.separator + "smileys");
		String[] files = dir.list();
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			File delMe = new File(dir, files[i]);
			delMe.delete();
		}
	}
}
