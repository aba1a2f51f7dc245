/*
 * Remote file backed by a native handle from JDav: a non-zero fileObj means open, and reads, seeks
 * and actions are forwarded to JDav with that handle, while errors become -1, false or 0.
 */
package com.selneria.jetaudio.networkBrowser;

import android.text.TextUtils;

import com.selneria.jetaudio.JDav;

import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.RemoteFile;
import unnamed.NetworkServer;

public class JDavFile extends RemoteFile
{
  /**
   * Native handle; 0 means closed.
   */
  public long fileObj;
  public String fileName;
  public String path;
  public String id;
  public boolean isDirectory;
  public long fileSize;
  public long fileTime;
  public NetworkServer server = null;

  public JDavFile()
  {
    this("", "", "", 0, false, 0, 0);
  }

  public
    JDavFile(
        String _path,
        String _id,
        String _fileName,
        long _fileObj,
        boolean _isDirectory,
        long _fileSize,
        long _fileTime
        )
  {
    super();

    fileObj = _fileObj;
    path = _path;
    id = _id;
    // Without a name, one is derived from the base name of path.
    if(TextUtils.isEmpty(_fileName))
    {
      fileName = FileUtils.getFileName(FileUtils.getBaseName(path), true);
    }
    else
    {
      fileName = _fileName;
    }
    isDirectory = _isDirectory;
    fileSize = _fileSize;
    fileTime = _fileTime;
  }

  @Override
  public void
    close()
  {
    try
    {
      // The handle is cleared, so a second close does nothing.
      if(fileObj != 0) JDav.closeFile(fileObj);
      fileObj = 0;
    }
    catch(Exception ex)
    {
    }
  }

  @Override
  public void
    closeAll()
  {
    close();
    // server starts null and must have been assigned before closeAll is called.
    server.close();
  }

  @Override
  public void
    doAction(int actionType)
  {
    try
    {
      JDav.doAction(fileObj, actionType);
    }
    catch(Exception ex)
    {
    }
  }

  @Override
  public boolean
    isOpen()
  {
    return (fileObj != 0);
  }

  @Override
  public long
    length()
  {
    try
    {
      // Returns the size stored at construction; nothing is queried.
      return fileSize;
    } catch(Exception ex)
    {
    }

    return 0;
  }

  @Override
  public int
    read(byte[]buf, int size)
  {
    try
    {
      if(isOpen())
      {
        return JDav.read(fileObj, buf, size);
      }
    } catch(Exception ex)
    {
      Logger.log("SMB: read error");
    }

    // -1 when closed or when the read threw.
    return -1;
  }

  @Override
  public boolean
    seek(long pos, int whence)
  {
    try
    {
      if(isOpen())
      {
        return (JDav.seek(fileObj, pos, whence) >= 0);
      }
    } catch(Exception ex)
    {
    }

    return false;
  }

  @Override
  public long
    tell()
  {
    try
    {
      if(isOpen())
      {
        // Seeks by zero from the current position (whence 1), which returns the current offset.
        return JDav.seek(fileObj, 0, 1);
      }
    } catch(Exception ex)
    {
    }

    return 0;
  }
}
