/*
 * Stand-in for the Stylus Studio editor's file-system interface (the host program, which cannot be
 * had here). It declares the methods the host's file chooser calls on a plug-in file system, as
 * com.drabenix.tlapi.stylusstudio.TLStylusFileSystem implements them. The host creates the files
 * of the file system from the class named by getFileClassName(), through its String constructor.
 */
package com.exln.stylus.io;

public interface StylusFileSystem
{
	boolean connectServer(String bindString);

	boolean disconnectServer();

	String getServerName();

	boolean matchesScheme(String scheme);

	String getScheme();

	boolean exists(String filePath);

	boolean isDirectory(String path);

	boolean isAbsolute(String path);

	boolean isPathValid(String path);

	StylusFile[] listRoots();

	boolean supportServer();

	boolean canChangeServers();

	boolean canCreateDirectories();

	boolean supportsDirectories();

	int getVersion();

	String getSeparator();

	String getName();

	String getFileClassName();

	void setCurrentDirectory(String path);

	String getCurrentDirectory();

	boolean mkdir(String path);

	void buildDirectoryStructure(String path);

	boolean renameTo(String oldPath, String newPath);

	String resolveShortcuts(String path);

	String getURLForPathName(String pathName);
}
