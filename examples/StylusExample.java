import com.drabenix.tlapi.stylusstudio.TLStylusFileSystem;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.exln.stylus.io.StylusFile;
import com.exln.stylus.io.StylusFileSystem;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Example for the editor plug-in: does the host editor's part against a running server. It creates
 * the plug-in's file system, connects with a connection string, lists the roots, makes a directory
 * (collection), saves a new document through the output stream, lists the collection, opens the
 * document and reads it, reads its length, modified time and read-only flag, renames the document
 * and the collection, and disconnects.
 * <p>
 * Settings (system properties): stylus.host (localhost), stylus.port (3408), stylus.user (admin),
 * stylus.password (admin), stylus.database (example).
 */
public final class StylusExample
{
	public static void main(String[] args) throws Exception
	{
		String host = System.getProperty("stylus.host", "localhost");
		String port = System.getProperty("stylus.port", "3408");
		String user = System.getProperty("stylus.user", "admin");
		String password = System.getProperty("stylus.password", "admin");
		String database = System.getProperty("stylus.database", "example");
		// a new collection on every run, so the example can be run again
		String collection = "stylus-" + Long.toString(System.currentTimeMillis(), 36);

		StylusFileSystem fs = new TLStylusFileSystem();
		String bindString = user + ":" + password + "@" + host + ":" + port;
		System.out.println("connect " + bindString + ": " + fs.connectServer(bindString));

		// The plug-in cannot make databases; the server's administrator does, here through xql.
		if (!fs.exists("/" + database + "/"))
		{
			Connection connection = DataSourceFactory.getDataSource("xql:rdtaxql://" + user + "@" + password + ":"
					+ host + ":" + port, null).getConnection(user, password);
			connection.createStatement().executeUpdate("tig:create-database('" + database + "', ())");
			connection.close();
		}

		for (StylusFile root : fs.listRoots())
			System.out.println("root: " + root.getName());

		String dir = "/" + database + "/" + collection + "/";
		System.out.println("mkdir " + dir + ": " + fs.mkdir(dir));

		OutputStream out = open(fs, dir + "hello.xml").getOutputStream();
		out.write("<greeting>Hello from the editor</greeting>".getBytes(StandardCharsets.UTF_8));
		out.close();

		for (StylusFile file : open(fs, dir).listFiles())
			System.out.println("in " + dir + ": " + file.getName() + (file.isDirectory() ? "/" : ""));

		StylusFile document = open(fs, dir + "hello.xml");
		InputStream in = document.getInputStream();
		System.out.println("read: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		System.out.println("length " + document.length() + ", modified " + new Date(document.getModifiedTime())
				+ ", read-only " + document.isReadOnly());
		document.close();

		System.out.println("rename document: " + fs.renameTo(dir + "hello.xml", dir + "greeting.xml"));
		String renamed = "/" + database + "/" + collection + "-renamed/";
		System.out.println("rename collection: " + fs.renameTo(dir, renamed));

		System.out.println("disconnect: " + fs.disconnectServer());
	}

	/** Makes a file the way the host does: the class the file system names, from a URL. */
	private static StylusFile open(StylusFileSystem fs, String path) throws Exception
	{
		return (StylusFile) Class.forName(fs.getFileClassName()).getConstructor(String.class)
				.newInstance(fs.getURLForPathName(path));
	}
}
