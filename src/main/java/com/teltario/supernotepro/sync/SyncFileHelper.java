/*
 * Moves note pages between the device and a NoteServer account. fetchFileList and fetchPage turn
 * server XML into PageRecord objects and put files without a readable FileVersion into uploadList,
 * so later uploads target those ids. downloadPageFile fetches a packed page into the temp sync
 * directory on external storage, and extractSyncFile unpacks it into a per-page directory of chunk
 * files. packSyncFile does the reverse, and uploadPage sends the packed file with its metadata.
 * uploadPage reads "<pageId>.file" from that same directory, so it finds what packSyncFile wrote
 * only when fileId equals the page id.
 */
package com.teltario.supernotepro.sync;

import android.os.Environment;
import android.util.Log;

import com.teltario.supernotepro.cloud.XmlHelper;
import com.teltario.supernotepro.remote.NoteServer;
import com.teltario.supernotepro.remote.RemoteException;
import com.teltario.supernotepro.util.SuperNoteUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SyncFileHelper
{
  private static String TAG = "SyncPageFile";
  
  /**
   * Fetches the listing of files changed since lastActiveTime and parses it. Any exception on the
   * first attempt triggers a login with SyncState.userToken and one retry, and a failure of the
   * retry propagates to the caller. The returned time is the value to pass in next time.
   */
  public static long fetchFileList(NoteServer noteServer, SyncEntry syncEntry, long lastActiveTime, ArrayList<PageRecord> pageList, HashMap<Long, String> uploadList)
    throws RemoteException, SyncException
  {
    Document document;
    try {
      document = noteServer.getFileList(lastActiveTime);
      Log.v(TAG, "Get SuperNote file list success");
    } catch(Exception e) {
      // Log in again and retry a single time
      Log.v(TAG, "Get SuperNote file list success, Retry once...");
      noteServer.login(SyncState.userToken);
      document = noteServer.getFileList(lastActiveTime);
      Log.v(TAG, "Retry success");
    }
    // This flag is set only after a listing was obtained, so a failed retry leaves it unchanged.
    syncEntry.syncing = true;
    return parseFileList(document, pageList, lastActiveTime, uploadList);
  }
  
  /**
   * Appends a PageRecord for each versioned "<pageId>.file" entry and returns the next
   * lastActiveTime. That is the first parseable createdtime, read as local "yyyy-MM-dd HH:mm:ss"
   * into epoch milliseconds. It is 0 if any entry lacked a usable FileVersion, and otherwise the
   * value passed in.
   */
  private static long parseFileList(Document document, ArrayList<PageRecord> pageList, long lastActiveTime, HashMap<Long, String> uploadList)
    throws SyncException
  {
    NodeList fileNodeList = document.getElementsByTagName("file");
    if(fileNodeList != null)
    {
      long modifiedTime = 0L;
      for(int i = 0;i < fileNodeList.getLength();i ++) {
        PageRecord page = new PageRecord();
        Node pageNode = fileNodeList.item(i);
        String fileName = XmlHelper.decodeText(XmlHelper.getChildText(pageNode, "display"), false);
        if(fileName != null)
        {
          // Only the first parseable createdtime counts; an unparseable one leaves modifiedTime at
          // 0, so the next entry gets tried.
          if(modifiedTime == 0)
          {
            String activeTimeText = XmlHelper.getChildText(pageNode, "createdtime");
            if(activeTimeText != null) {
              try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                modifiedTime = format.parse(activeTimeText).getTime();
              } catch(Exception e) { }
            }
          }
          // The book.info entry carries no page; its id and FileSHA go into SyncState instead.
          if(fileName.equals("book.info")) {
            SyncState.pendingUrl = XmlHelper.getChildText(pageNode, "id");
            SyncState.pendingToken = XmlHelper.getChildText(pageNode, "FileSHA");
          } else if(fileName.endsWith(".file")) {
            int version = -1;
            try {
              version = Integer.parseInt(XmlHelper.getChildText(pageNode, "FileVersion"));
            } catch(Exception e) {
              // Files without a version are remembered and force a full listing
              uploadList.put(Long.parseLong(fileName.substring(0,fileName.length() - 5)), 
                XmlHelper.getChildText(pageNode, "id"));
              // Setting modifiedTime to -1 stops later entries from setting it and fails the final
              // > 0 check, so the method returns 0 whatever time came in.
              lastActiveTime = 0L;
              modifiedTime = -1L;
              continue;
            }
            // A FileVersion above 2 aborts the whole listing with SyncException; versions up to 2
            // are accepted, which matches the 2 that uploadPage writes.
            if(version > 2) {
              throw new SyncException();
            }
            page.setRemoteId(XmlHelper.getChildText(pageNode, "id"));
            page.setPageId(Long.parseLong(fileName.substring(0,fileName.length() - 5)));
            page.setFileSha(XmlHelper.getChildText(pageNode, "FileSHA"));
            // LastChangeTime and LastNoteBookID must be numeric; a missing or bad value throws
            // NumberFormatException out of the parse, unlike the optional fields below.
            page.setLastChangeTime(Long.parseLong(XmlHelper.getChildText(pageNode, "LastChangeTime")));
            page.setDeleted(Boolean.parseBoolean(XmlHelper.getChildText(pageNode, "PageIsDelete")));
            page.setNotebookId(Long.parseLong(XmlHelper.getChildText(pageNode, "LastNoteBookID")));
            page.setNotebookTitle(XmlHelper.decodeText(XmlHelper.getChildText(pageNode, "NoteBookTitle"), true));
            page.setBookmark(Boolean.parseBoolean(XmlHelper.getChildText(pageNode, "IsBookmark")));
            // Optional layout fields fall back to fixed defaults through parseIntOrDefault, so a
            // missing NFS gives 35.
            page.setDefaultBackground(parseIntOrDefault(XmlHelper.getChildText(pageNode, "DefaultBackground"), -1));
            page.setBackground(parseIntOrDefault(XmlHelper.getChildText(pageNode, "BG"), 0));
            page.setNoteFontSize(parseIntOrDefault(XmlHelper.getChildText(pageNode, "NFS"), 35));
            page.setNoteType(parseIntOrDefault(XmlHelper.getChildText(pageNode, "NT"), 0));
            page.setFontSize(parseIntOrDefault(XmlHelper.getChildText(pageNode, "FS"), 35));
            page.setTimeStamp(XmlHelper.getChildText(pageNode, "TS"));
            pageList.add(page);
          }
        } else {
          Log.v(TAG, "Can not get " + fileName + "'s 'display' attribute");
        }
      }
      // Neither -1 from an unversioned entry nor 0 from a missing createdtime passes this check,
      // so lastActiveTime keeps the input value or the 0 set above.
      if(modifiedTime > 0L) {
        lastActiveTime = modifiedTime;
      }
    }
    return lastActiveTime;
  }
  
  /**
   * Builds one PageRecord from a single file-info node using the same version rules as
   * parseFileList. A null node yields null. An unreadable FileVersion records pageId with remoteId
   * in uploadList and yields null. A version above 2 throws.
   */
  private static PageRecord parsePageNode(long pageId, Node fileNode, String remoteId, HashMap<Long, String> uploadList) throws SyncException
  {
  	PageRecord page = null;
    if(fileNode != null) {
      int version;
      try {
        version = Integer.parseInt(XmlHelper.getChildText(fileNode, "FileVersion"));
      } catch(Exception e) {
        uploadList.put(Long.valueOf(pageId), remoteId);
        return page;
      }
      if(version > 2) {
        throw new SyncException();
      }
      page = new PageRecord();
      page.setRemoteId(remoteId);
      page.setPageId(pageId);
      page.setFileSha(XmlHelper.getChildText(fileNode, "FileSHA"));
      page.setLastChangeTime(Long.parseLong(XmlHelper.getChildText(fileNode, "LastChangeTime")));
      page.setDeleted(Boolean.parseBoolean(XmlHelper.getChildText(fileNode, "PageIsDelete")));
      page.setNotebookId(Long.parseLong(XmlHelper.getChildText(fileNode, "LastNoteBookID")));
      page.setNotebookTitle(XmlHelper.decodeText(XmlHelper.getChildText(fileNode, "NoteBookTitle"), true));
      page.setBookmark(Boolean.parseBoolean(XmlHelper.getChildText(fileNode, "IsBookmark")));
      page.setDefaultBackground(parseIntOrDefault(XmlHelper.getChildText(fileNode, "DefaultBackground"), -1));
      page.setBackground(parseIntOrDefault(XmlHelper.getChildText(fileNode, "BG"), 0));
      page.setNoteFontSize(parseIntOrDefault(XmlHelper.getChildText(fileNode, "NFS"), 35));
      page.setNoteType(parseIntOrDefault(XmlHelper.getChildText(fileNode, "NT"), 0));
      page.setFontSize(parseIntOrDefault(XmlHelper.getChildText(fileNode, "FS"), 35));
      page.setTimeStamp(XmlHelper.getChildText(fileNode, "TS"));
    }
    return page;
  }
  
  /**
   * Returns defaultValue for null, empty or non-numeric text, so "abc" with default 35 gives 35,
   * while "12" gives 12.
   */
  private static int parseIntOrDefault(String text, int defaultValue)
  {
    if (text != null && text.length() != 0)
    {
      try
      {
        return Integer.parseInt(text);
      }
      catch (Exception ignored) {}
    }
    return defaultValue;
  }
  
  /**
   * Looks up the server id of "<pageId>.file" and then its info node. A null or empty id means the
   * page is not on the server, and the method returns null. Any exception causes one login and
   * retry, and a second failure propagates.
   */
  public static PageRecord fetchPage(NoteServer noteServer, long pageId, HashMap<Long, String> uploadList) throws RemoteException, SyncException
  {
    String remoteId;
    Node fileNode;
    try {
      remoteId = noteServer.findFileId(new StringBuilder(String.valueOf(pageId)).append(".file").toString());
      if(remoteId == null || remoteId.length() == 0) {
        return null;
      }
      fileNode = noteServer.getFileInfo(remoteId);
      Log.v(TAG, "Get SuperNote file list success");
    } catch(Exception e) {
      // Log in again and retry a single time
      Log.v(TAG, "Get SuperNote file list success, Retry once...");
      noteServer.login(SyncState.userToken);
      remoteId = noteServer.findFileId(new StringBuilder(String.valueOf(pageId)).append(".file").toString());
      if(remoteId == null || remoteId.length() == 0) {
        return null;
      }
      fileNode = noteServer.getFileInfo(remoteId);
      Log.v(TAG, "Retry success");
    }
    return parsePageNode(pageId, fileNode, remoteId, uploadList);
  }
  
  /**
   * Downloads the page by remoteId into the temp sync directory as "<pageId>.file", deleting a
   * stale copy first. Any result from downloadFile other than 1 becomes RemoteException(8).
   */
  public static void downloadPageFile(NoteServer noteServer, PageRecord page)
    throws RemoteException
  {
  	File directory = new File(Environment.getExternalStorageDirectory() + "/supernotepro_temp/sync");
    if(!directory.exists()) {
    	directory.mkdirs();
    }
    File file = new File(directory, new StringBuilder(String.valueOf(page.getPageId())).append(".file").toString());
    if(file.exists()) {
    	file.delete();
    }
    int success = noteServer.downloadFile(page.getRemoteId(), file.getAbsolutePath());
    if(success != 1) {
      throw new RemoteException(8);
    }
  }
  
  /**
   * Uploads the packed "<pageId>.file" from the temp sync directory with an XML metadata fragment.
   * Its element names mirror the ones parseFileList reads, so a later listing rebuilds the same
   * record.
   */
  public static void uploadPage(NoteServer noteServer, PageRecord page, HashMap<Long, String> uploadList) throws RemoteException, IOException
  {
  	String filePath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory())).append("/supernotepro_temp/sync/").append(page.getPageId()).append(".file").toString();
    StringBuilder metaBuilder = new StringBuilder();
    // The hash is computed from the file as it is now, not taken from the record.
    metaBuilder.append("<FileSHA>").append(XmlHelper.computeFileSha(filePath)).append("</FileSHA>");
    metaBuilder.append("<LastChangeTime>").append(page.getLastChangeTime()).append("</LastChangeTime>");
    metaBuilder.append("<PageIsDelete>").append(page.isDeleted()).append("</PageIsDelete>");
    metaBuilder.append("<LastNoteBookID>").append(page.getNotebookId()).append("</LastNoteBookID>");
    metaBuilder.append("<NoteBookTitle>").append(XmlHelper.escapeXml(page.getNotebookTitle())).append("</NoteBookTitle>");
    metaBuilder.append("<IsBookmark>").append(page.isBookmark()).append("</IsBookmark>");
    metaBuilder.append("<DefaultBackground>").append(page.getDefaultBackground()).append("</DefaultBackground>");
    metaBuilder.append("<FileVersion>2</FileVersion>");
    metaBuilder.append("<FS>").append(page.getFontSize()).append("</FS>");
    metaBuilder.append("<NFS>").append(page.getNoteFontSize()).append("</NFS>");
    metaBuilder.append("<NT>").append(page.getNoteType()).append("</NT>");
    metaBuilder.append("<BG>").append(page.getBackground()).append("</BG>");
    String timeStamp = page.getTimeStamp();
    if(timeStamp != null) {
      metaBuilder.append("<TS>").append(timeStamp).append("</TS>");
    }
    String metaText = metaBuilder.toString();
    String remoteId = uploadList.get(page.getPageId());
    int success;
    // Pages collected as unversioned overwrite their known server id and pass no expected hash.
    // Other pages save against their own remoteId and pass the stored hash, with an empty hash
    // sent as null.
    if(remoteId != null) {
    	success = noteServer.saveFile(filePath, remoteId, metaText, null);
    } else {
      String fileSha = page.getFileSha();
      String inputSha = null;
      if(fileSha != null) {
        inputSha = fileSha;
        if (fileSha.length() == 0) {
          inputSha = null;
        }
      }
      success = noteServer.saveFile(filePath, page.getRemoteId(), metaText, inputSha);
    }
    if(success != 1) {
      throw new RemoteException(8);
    }
  }
  
  /**
   * Writes one record's payload to fileName under the page directory. A type 22 item gives its
   * length in getIntValue, and its bytes follow in the stream. Those bytes are consumed even when
   * nothing is written, which keeps the stream positioned at the next record. Other item types
   * carry their bytes in the item itself.
   */
  private static void writeChunk(File file, InputStream inputStream, DataItem dataItem, String fileName) throws IOException {
    File chunkFile = new File(file.getAbsolutePath() + "/" + fileName);
    boolean insideBase = isInsideDirectory(file, chunkFile);
    // A name that resolves outside the page directory, such as one containing "..", gets no
    // directories and no output stream.
    if(insideBase && !chunkFile.getParentFile().exists()) {
    	chunkFile.getParentFile().mkdirs();
    }
    BufferedOutputStream outputStream = null;
    // createNewFile returns false for an existing file, so a second chunk with the same name is
    // read but not written.
    if(insideBase && chunkFile.createNewFile()) {
    	outputStream = new BufferedOutputStream(new FileOutputStream(chunkFile));
    }
    int size = 0;
    byte[] chunkBytes = null;
    try {
      // Type 22 items are followed by their raw content in the stream
      if(dataItem.getType() == 22) {
        chunkBytes = new byte[4096];
        size = dataItem.getIntValue();
        // Reads full 4096-byte blocks while more than 4096 bytes remain, then reads the tail. For
        // example, 10000 bytes are read as 4096, 4096 and 1808, and exactly 4096 skips the loop
        // and is read as the tail.
        while (size - 4096 > 0) {
        	inputStream.read(chunkBytes);
        	if(outputStream != null) {
        		outputStream.write(chunkBytes);
        	}
        	size -= 4096;
        }
        if(size > 0) {
        	inputStream.read(chunkBytes, 0, size);
        	if(outputStream != null) {
        		outputStream.write(chunkBytes,0,size);
        	}
        }
      } else if(outputStream != null) {
      	chunkBytes = dataItem.getBytesValue();
      	outputStream.write(chunkBytes);
      }
    } finally {
    	if(outputStream != null) {
    		outputStream.close();
    	}
    }
  }
  
  /**
   * Canonical paths resolve ".." and symbolic links. The added separator keeps a sibling such as
   * "/x/sync12" from matching the base "/x/sync1".
   */
  private static boolean isInsideDirectory(File directory, File child) throws IOException {
    String basePath = directory.getCanonicalPath();
    String childPath = child.getCanonicalPath();
    if(!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return childPath.startsWith(basePath);
  }
  
  /**
   * Unpacks "<pageId>.file" into a fresh "<pageId>" directory beside it, discarding any earlier
   * contents. Records are read until readNext returns null. A name record sets the name used by
   * the named-content records that follow it, and three other tags write to the fixed names "00",
   * "05" and "01". The packed file is deleted in finally, even when extraction fails.
   */
  public static void extractSyncFile(long pageId) throws IOException {
    File directory = new File(Environment.getExternalStorageDirectory() + "/supernotepro_temp/sync");
    File pageFile = new File(directory, new StringBuilder(String.valueOf(pageId)).append(".file").toString());
    File noteContentFile = new File(Environment.getExternalStorageDirectory() + "/supernotepro_temp/sync/" + pageId);
    SuperNoteUtils.deleteRecursively(noteContentFile);
    if(!noteContentFile.exists()) {
    	noteContentFile.mkdirs();
    }
    String chunkName = null;
    BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(pageFile));
    RecordReader reader = new RecordReader(inputStream);
    DataItem dataItem;
    try {
      while (true) {
        dataItem = reader.readNext();
        if (dataItem == null) {
        	break;
        }
        switch (dataItem.getTag()) {
        case 671154177:
      		chunkName = dataItem.getStringValue();
      		break;
        case 587268097:
        	writeChunk(noteContentFile, inputStream, dataItem, "00");
        	break;
        case 671154178:
      		writeChunk(noteContentFile, inputStream, dataItem, chunkName);
      		break;
        case 604045313:
      		writeChunk(noteContentFile, inputStream, dataItem, "05");
      		break;
        case 620822529:
        	writeChunk(noteContentFile, inputStream, dataItem, "01");
        	break;
        }
      }
    } finally {
      reader.close();
      if(pageFile.exists()) {
      	pageFile.delete();
      }
    }
  }
  
  /**
   * Packs the directory tempPath+pageId into "<fileId>.file" in the temp sync directory, creating
   * an empty source directory if none exists. tempPath is joined directly to pageId, so it needs
   * its own trailing separator. extractSyncFile reads this layout back.
   */
  public static void packSyncFile(String tempPath, long pageId, long fileId) throws IOException
  {
    File directory = new File(Environment.getExternalStorageDirectory() + "/supernotepro_temp/sync");
    if(!directory.exists()) {
    	directory.mkdirs();
    }
    File syncFile = new File(directory, new StringBuilder(String.valueOf(fileId)).append(".file").toString());
    if(syncFile.exists()) {
    	syncFile.delete();
    }
    String notePath = new StringBuilder(String.valueOf(tempPath)).append(pageId).toString();
    File noteContentFile = new File(notePath);
    if(!noteContentFile.exists()) {
    	noteContentFile.mkdirs();
    }
    if(noteContentFile.isDirectory() && syncFile.createNewFile()) {
      ProtoWriter writer = new ProtoWriter(new BufferedOutputStream(new FileOutputStream(syncFile)));
      try {
        // The three fixed chunks are written before any named entries, and each named entry is
        // framed by empty fields around its name and content.
        writer.writeEmptyField(536870912);
        writer.writeFile(620822529, new StringBuilder(String.valueOf(notePath)).append("/01").toString());
        writer.writeFile(604045313, new StringBuilder(String.valueOf(notePath)).append("/05").toString());
        writer.writeFile(587268097, new StringBuilder(String.valueOf(notePath)).append("/00").toString());
        writer.writeEmptyField(671088640);
        File[] children = noteContentFile.listFiles();
        for (File child : children) {
          if(child.isFile()) {
            String childName = child.getName();
            // Names beginning with '0' are excluded here because the fixed chunks 00, 01 and 05
            // were already written above.
            if(childName.charAt(0) != '0') {
            	writer.writeEmptyField(671154176);
          		writer.writeString(671154177, childName);
          		writer.writeFile(671154178, new StringBuilder(notePath).append("/").append(childName).toString());
          		writer.writeEmptyField(671219711);
            }
          } else if(child.getName().equals("attach")) {
            // Attachments are stored under "attach/<name>", and extractSyncFile recreates that
            // subdirectory by making the chunk's parent directories.
            for (File attachChild : child.listFiles()) {
              if(attachChild.isFile()) {
                String attachName = attachChild.getName();
                writer.writeEmptyField(671154176);
              	writer.writeString(671154177, "attach/" + attachName);
                writer.writeFile(671154178, new StringBuilder(notePath).append("/attach/").append(attachName).toString());
                writer.writeEmptyField(671219711);
              }
            }
          }
        }
        writer.writeEmptyField(671154175);
        writer.writeEmptyField(536936447);
      } finally {
      	writer.close();
      }
    }
  }
}
