import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.BusinessObjectFactory;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Example for the xql library, run against a running server: a data source from properties, a
 * connection with user and password, a query with a bound variable, and its result printed item
 * by item as strings and then as one serialised stream. Then, through the admin API (boa), a log-on,
 * a new user created and the users listed.
 * <p>
 * Settings (system properties): xql.host (localhost), xql.port (3408), xql.user (admin),
 * xql.password (admin).
 */
public final class XqlExample
{
	public static void main(String[] args) throws Exception
	{
		Properties props = new Properties();
		props.setProperty(DataSourceFactory.REMOTE_HOST, System.getProperty("xql.host", "localhost"));
		props.setProperty(DataSourceFactory.REMOTE_PORT, System.getProperty("xql.port", "3408"));
		DataSource dataSource = DataSourceFactory.getDataSource(props);
		Connection connection = dataSource.getConnection(System.getProperty("xql.user", "admin"),
				System.getProperty("xql.password", "admin"));
		try
		{
			Statement statement = connection.createStatement();
			statement.setStringVariable("who", "world");
			String query = "declare variable $who external; "
					+ "<greeting to='{$who}'>Hello, {$who}!</greeting>, string-length($who)";

			ResultSet result = statement.execute(query);
			while (result.next())
				System.out.println("item:   " + result.getString());

			result = statement.execute(query);
			if (result.next())
			{
				try (InputStream stream = result.getBinaryStream("UTF-8"))
				{
					System.out.println("stream: " + new String(stream.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			statement.close();
		}
		finally
		{
			connection.close();
			dataSource.close();
		}

		Server server = BusinessObjectFactory.createServer("example", props.getProperty(DataSourceFactory.REMOTE_HOST),
				Integer.parseInt(props.getProperty(DataSourceFactory.REMOTE_PORT)));
		server.connect(System.getProperty("xql.user", "admin"), System.getProperty("xql.password", "admin"));
		try
		{
			User user = BusinessObjectFactory.createUser("example" + Long.toString(System.currentTimeMillis(), 36));
			user.setName("Example User");
			user.setPassword("example");
			server.addUser(user);
			System.out.println("created user: " + user.getId());
			for (Object o : server.getAllUsers())
				System.out.println("user:   " + ((BusinessObject) o).getId());
		}
		finally
		{
			server.disconnect();
		}
	}
}
