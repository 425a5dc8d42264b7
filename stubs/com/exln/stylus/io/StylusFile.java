/*
 * Stand-in for the Stylus Studio editor's file interface (the host program, which cannot be had
 * here). It declares the methods the host calls on a file of a plug-in file system, as
 * com.drabenix.tlapi.stylusstudio.TLStylusFile implements them.
 */
package com.exln.stylus.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StylusFile
{
	StylusFile[] listFiles();

	boolean isDirectory();

	boolean isReadOnly();

	void copyFromFile(String fileName) throws IOException;

	void copyToFile(String fileName) throws IOException;

	long getModifiedTime();

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close();

	String getName();

	String getPath();

	long length();

	boolean isDots();

	boolean isHidden();

	boolean isLink();
}
