/*
 * Unpacks a zip of smileys into a smileys folder under a given directory, from either a zip file
 * on disk or a raw stream. extract first makes sure the folder exists and deletes what is in it.
 * It then copies entries through extractEntry, which keeps only GIF files and _define.ini and
 * drops names that would land outside the folder. Exactly one of zipFile and zipStream is set, and
 * that choice decides both how entries are enumerated and where their bytes are read from.
 */
package ru.ralnerel.utils;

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

/**
 * Класс SmileyPack представляет из себя решение для распаковки пакетов смайлов
 * Можно инициализировать из Zip-файла или из потока. Смайлы
 * сохраняются в папку smileys внутри указанного каталога.
 * 
 * Пакет из Zip-файла считается корректным, если содержит более 1 файла
 */

public class SmileyPack {
   private ZipFile      zipFile        = null;
   private ZipInputStream     zipStream      = null;
   /**
    * Set by extract and read by cleanupOldSmileys and extractEntry, so both of those must run only
    * after extract assigns it.
    */
   private File         parentDirectory= null;
   
   public SmileyPack(InputStream packStream) {
      zipStream = new ZipInputStream(new BufferedInputStream(packStream));
   }
   
   public SmileyPack(String packFile) throws IOException {
      zipFile = new ZipFile(packFile);
      if (!check()) {
         throw new IOException("Bad smiley pack");
      }
   }
   
   public void extract(File parentDirectory) throws IOException {
      this.parentDirectory = parentDirectory;
      File dir = new File(parentDirectory.getAbsolutePath()+ File.separator +SmileyManager.SMILEY_DIRECTORY);
      // A plain file named smileys blocks extraction, while an existing directory is reused.
      if (dir.exists() && !dir.isDirectory()) {
        throw new IOException("File smileys is already exists and is NOT a directory");  
      } else if (!dir.exists()) {
        if (!dir.mkdir()) {
          throw new IOException("Unable to create directory smileys");
        }
      } 
      // Runs before extraction so that files from a previous pack cannot mix into the by-position
      // pairing that SmileyManager applies to sorted GIF names.
      cleanupOldSmileys();
      if (zipFile != null) {
         extractFromFile();
      } else {
         extractFromStream();
      }
   }
   
   private void extractFromStream() throws IOException {      
      while (true) {
         // getNextEntry also positions zipStream at that entry's data, which extractEntry then
         // reads directly.
         ZipEntry entry = zipStream.getNextEntry();
         if (entry == null) {
            break;
         }      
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
   
   private void extractEntry(ZipEntry entry) throws IOException {
      // Names such as "x.gif", "X.GIF" or "_define.ini" pass. A name such as "readme.txt", or any
      // directory, is skipped.
      if (entry.isDirectory() || (!(entry.getName().endsWith(".gif") || entry.getName().endsWith(".GIF")) && (!entry.getName().equals("_define.ini")))) {
         //пропускаем папки, а также файлы, не являющиеся gif-изображениями и файлом _define.ini
         return;
      } else {
         File smileyDir = new File(parentDirectory.getAbsolutePath()+ File.separator+SmileyManager.SMILEY_DIRECTORY);
         File smileyFile = new File(parentDirectory.getAbsolutePath()+ File.separator+SmileyManager.SMILEY_DIRECTORY+File.separator + entry.getName());
         //пропускаем элементы, путь которых выходит за пределы папки смайлов
         if (!smileyFile.getCanonicalPath().startsWith(smileyDir.getCanonicalPath() + File.separator)) {
            return;
         }
         smileyFile.createNewFile();
         InputStream is = null;
         // For a stream, read returns -1 at the end of the current entry. The stream is left open
         // because closing it would end the whole archive.
         if (zipFile != null) {
            is = zipFile.getInputStream(entry);
         } else {
            is = zipStream;
         }
         BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(smileyFile));
         int length = 0;
         byte[] buffer = new byte[1024];
         while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
         }
         if (zipFile != null) {         
            is.close();
         }
         os.close();
      }      
   }
   
   /**
    * Решает, является ли пакет корректным
    * @return
    */
   private boolean check() {
      if (this.zipFile.size() < 2) {
         return false;
      }
      return true;
   }
   
   /**
    * Удаляет старые смайлики при обновлении
    */
   private void cleanupOldSmileys() {
     File dir = new File(parentDirectory.getAbsolutePath() 
         + File.separator + SmileyManager.SMILEY_DIRECTORY);
     String[] files = dir.list();
     if (files != null) {
       // Deletes entries one level deep. The result of delete is ignored, so a non-empty subfolder
       // stays.
       for (int i = 0; i < files.length; i ++) {
         File delMe = new File(dir, files[i]);
         delMe.delete();
       }
     }
   }
}
