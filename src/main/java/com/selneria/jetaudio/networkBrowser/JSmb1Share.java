/*
 * Represents an SMB1 share, identified by a share ID within the session of its SmbConnection, and
 * lists, opens and deletes files on it through JSmb1. Paths are converted from forward slashes to
 * backslashes before each call. Files returned by listFiles and openFile get this share as their
 * link, so their reads use the same session.
 */
package com.selneria.jetaudio.networkBrowser;

import com.selneria.jetaudio.JSmb1;

import unnamed.SmbConnection;

public class JSmb1Share
{
	public String name;

	private int shareID;
	
	public SmbConnection server = null;
	
	public JSmb1Share()
	{
		this("", 0);
	}

	public JSmb1Share(String name_)
	{
		this(name_, 0);
	}
	
	public JSmb1Share(String name_, int shareID_)
	{
		name = name_;
		shareID = shareID_;
	}

	/**
	 * Zeroes shareID even when closing fails, so isOpen reports false afterwards.
	 */
	public void close()
	{
		try
		{
			if (server.sessionHandle != 0 && shareID != 0)
			{
				// Close the share
				JSmb1.closeShare(server.sessionHandle, shareID);
			}

			shareID = 0;
		}
		catch (Exception e)
		{
		}
	}

	public void closeAll()
	{
		close();
		server.disconnect();
	}

	public boolean deleteFile(String path)
	{
		try
		{
	    	path = path.replaceAll("/", "\\\\");
            return JSmb1.deleteFile(server.sessionHandle, shareID, path);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean deleteFolder(String path)
	{
		try
		{
	    	path = path.replaceAll("/", "\\\\");
			return JSmb1.deleteFolder(server.sessionHandle, shareID, path);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean isOpen()
	{
		return (shareID > 0);
	}

	public JSmb1File[] listFiles()
	{
		try
		{
			return listFiles("/");
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Builds a wildcard search pattern: music/rock becomes music\rock\*, and / becomes \*; null is
	 * returned on any exception.
	 */
	public JSmb1File[] listFiles(String rootPath)
	{
		try
		{
	    	rootPath = rootPath.replaceAll("/", "\\\\");
	    	if (!rootPath.endsWith("\\"))
	    		rootPath += "\\";

			rootPath += "*";
			JSmb1File[] files = JSmb1.listFiles(server.sessionHandle, shareID, rootPath);
			if (files != null)
			{
			    for (JSmb1File file : files)
			    {
					file.share = this;
			    }
			}
			
			return files;
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public JSmb1File openFile(String path)
	{
		try
		{
	    	path = path.replaceAll("/", "\\\\");
	    	JSmb1File file = JSmb1.openFile(server.sessionHandle, shareID, path);
			if (file != null)
				file.share = this;
				
			return file;
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
}
