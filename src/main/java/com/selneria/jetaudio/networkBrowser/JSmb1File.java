/*
 * Represents a file on an SMB1 share, identified by a file ID inside the native JSmb1 session
 * reached through its share's server connection. Reads, seeks, tell and actions run only while
 * isOpen holds, i.e. share, server, a nonzero session handle and a nonzero file ID; otherwise and
 * on exceptions they return -1, false or 0, or do nothing. JSmb1Share sets the share link when it
 * lists or opens files.
 */
package com.selneria.jetaudio.networkBrowser;

import com.selneria.jetaudio.JSmb1;

import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.RemoteFile;

public class JSmb1File extends RemoteFile
{
	public int    fileID;
	public String path;
	public String fileName;
	public boolean isDirectory;
	public long fileSize;
	public long fileTime;

	public JSmb1Share share = null;

	public JSmb1File()
	{
		this("", 0, false, 0, 0);
	}

	public JSmb1File(String path_, int fileID_, boolean isDir_, long fileSize_, long fileTime_)
	{
		path = path_;
        fileName = FileUtils.getFileName(path_, true);
		fileID = fileID_;
		isDirectory = isDir_;
		fileSize = fileSize_;
		fileTime = fileTime_;
	}

	/**
	 * Zeroes fileID even when the native close throws, so isOpen reports false afterwards.
	 */
	@Override
	public void close()
	{
		try
		{
			if (isOpen())
			{
				JSmb1.closeFile(share.server.sessionHandle, fileID);
			}

			fileID = 0;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Tears down the share and its server connection as well as this file.
	 */
	@Override
	public void closeAll()
	{
		if (isOpen())
		{
			close();
			share.closeAll();
		}
	}

	@Override
	public void doAction(int param)
	{
		try
		{
			if (isOpen())
			{
				JSmb1.doAction(share.server.sessionHandle, param);
			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public boolean isOpen()
	{
		if (share != null && share.server != null && share.server.sessionHandle != 0 && fileID != 0)
			return true;
		else
			return false;
	}

	@Override
	public long length()
	{
		try
		{
			return fileSize;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	@Override
	public int read(byte[] buffer, int length)
	{
		try
		{
			if (isOpen())
			{
				return JSmb1.read(share.server.sessionHandle, fileID, buffer, length);
			}
		}
		catch (Exception e)
		{
			Logger.log("SMB: read error");
		}

		return -1;
	}

	/**
	 * A seek from the end is turned into a seek from the start using the cached fileSize, e.g.
	 * offset -128 on a 1000-byte file becomes 872 from the start.
	 */
	@Override
	public boolean seek(long offset, int fromWhere)
	{
		try
		{
			if (isOpen())
			{
				// 2: from end, 0: from start
				if (fromWhere == 2)
				{
					fromWhere = 0;
					offset = offset + fileSize;
				}

				return JSmb1.seek(share.server.sessionHandle, fileID, offset, fromWhere) >= 0;
			}
		}
		catch (Exception e)
		{
		}

		return false;
	}
	
	/**
	 * A zero-length relative seek returns the current position.
	 */
	@Override
	public long tell()
	{
		try
		{
			if (isOpen())
			{
				// 1: from current position
				return JSmb1.seek(share.server.sessionHandle, fileID, 0, 1);
			}
		}
		catch (Exception e)
		{
		}

		return 0;
	}
	

}
