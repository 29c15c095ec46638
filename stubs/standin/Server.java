/*
 * Stand-in for the JBoss 4 application server that hosts this library's EJBs, message-driven
 * bean and service MBeans; no registry serves JBoss. It does the server's part and no more:
 * in-memory naming (simple-jndi), the jboss.* system properties, a log4j configuration with the
 * CONSOLE and FILE appenders, DataSources (H2), JMS (an embedded ActiveMQ broker), the EJBs of
 * META-INF/ejb-jar.xml, and the deployment of service files and SARs (packed or exploded).
 *
 * Usage: standin.Server SETTINGS [SERVICE-FILE-OR-SAR ...] [-- MAIN-CLASS ARGS ...]
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.PropertyConfigurator;
import org.h2.jdbcx.JdbcDataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.quavilor.util.ZipExtract;

public class Server
{
	private static boolean started = false;
	private static File deployDir;

	public static void main( String[] args ) throws Exception
	{
		List<String> rest = new ArrayList<String>( Arrays.asList( args ) );
		Properties settings = new Properties();
		try( InputStream in = new FileInputStream( rest.remove( 0 ) ) )
		{
			settings.load( in );
		}
		start( settings );
		int split = rest.indexOf( "--" );
		List<String> services = split < 0 ? rest : rest.subList( 0, split );
		for( String service : services )
			deploy( new File( service ) );
		if( split < 0 )
		{
			System.out.println( "Server started; stop it with Ctrl-C" );
			Thread.currentThread().join();
		}
		List<String> client = rest.subList( split + 1, rest.size() );
		Class.forName( client.get( 0 ) ).getMethod( "main", String[].class )
			.invoke( null, (Object)client.subList( 1, client.size() ).toArray( new String[0] ) );
		System.exit( 0 );
	}

	/**
	 * Starts naming, logging, DataSources, JMS and the EJBs once per JVM. Settings: server.home,
	 * and datasource.N.name / .url / .user / .password for N = 1, 2, ...
	 */
	public static synchronized void start( Properties settings ) throws Exception
	{
		if( started )
			return;
		File home = new File( settings.getProperty( "server.home", "target/standin" ) ).getAbsoluteFile();
		File serverHome = new File( home, "server/default" );
		deployDir = new File( serverHome, "deploy" );
		for( String dir : new String[] { "deploy", "data", "tmp", "lib", "log" } )
			new File( serverHome, dir ).mkdirs();
		System.setProperty( "jboss.home.dir", home.getPath() );
		System.setProperty( "jboss.server.name", "default" );
		System.setProperty( "jboss.server.home.dir", serverHome.getPath() );
		System.setProperty( "jboss.server.data.dir", new File( serverHome, "data" ).getPath() );
		System.setProperty( "jboss.server.temp.dir", new File( serverHome, "tmp" ).getPath() );
		System.setProperty( "jboss.server.lib.url", new File( serverHome, "lib" ).toURI().toString() );

		System.setProperty( Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory" );
		System.setProperty( "org.osjava.sj.jndi.shared", "true" );
		System.setProperty( "org.osjava.sj.delimiter", "/" );

		Properties log = new Properties();
		log.setProperty( "log4j.rootCategory", "DEBUG, CONSOLE, FILE" );
		log.setProperty( "log4j.appender.CONSOLE", "org.apache.log4j.ConsoleAppender" );
		log.setProperty( "log4j.appender.CONSOLE.Threshold", "INFO" );
		log.setProperty( "log4j.appender.CONSOLE.layout", "org.apache.log4j.PatternLayout" );
		log.setProperty( "log4j.appender.CONSOLE.layout.ConversionPattern", "%d{ABSOLUTE} %-5p [%c{1}] %m%n" );
		log.setProperty( "log4j.appender.FILE", "org.apache.log4j.FileAppender" );
		log.setProperty( "log4j.appender.FILE.File", new File( serverHome, "log/server.log" ).getPath() );
		log.setProperty( "log4j.appender.FILE.layout", "org.apache.log4j.PatternLayout" );
		log.setProperty( "log4j.appender.FILE.layout.ConversionPattern", "%d %-5p [%c] %m%n" );
		PropertyConfigurator.configure( log );

		for( int n = 1; settings.getProperty( "datasource." + n + ".name" ) != null; n++ )
		{
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL( settings.getProperty( "datasource." + n + ".url" ) );
			ds.setUser( settings.getProperty( "datasource." + n + ".user", "sa" ) );
			ds.setPassword( settings.getProperty( "datasource." + n + ".password", "" ) );
			bind( settings.getProperty( "datasource." + n + ".name" ), ds );
		}

		BrokerService broker = new BrokerService();
		broker.setBrokerName( "standin" );
		broker.setPersistent( false );
		broker.setUseJmx( false );
		broker.start();
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory( "vm://standin?create=false" );
		factory.setTrustedPackages( Arrays.asList( "com.quavilor", "java.lang", "java.util", "java.io" ) );
		bind( "ConnectionFactory", factory );

		ManagementFactory.getPlatformMBeanServer().registerMBean(
			new StandardMBean( new MainDeployer(), MainDeployerMBean.class ),
			new ObjectName( "jboss.system:service=MainDeployer" ) );
		ManagementFactory.getPlatformMBeanServer().registerMBean(
			new StandardMBean( new ServiceController(), ServiceControllerMBean.class ),
			new ObjectName( "jboss.system:service=ServiceController" ) );

		deployBeans( factory );
		started = true;
	}

	/** Binds obj under name, creating the contexts on its path. */
	public static void bind( String name, Object obj ) throws Exception
	{
		Context ctx = new InitialContext();
		String[] parts = name.split( "/" );
		String path = "";
		for( int i = 0; i < parts.length - 1; i++ )
		{
			path += parts[i];
			try
			{
				ctx.createSubcontext( path );
			}
			catch( NameAlreadyBoundException bound )
			{
			}
			path += "/";
		}
		ctx.rebind( name, obj );
	}

	private static String text( Element parent, String tag )
	{
		NodeList list = parent.getElementsByTagName( tag );
		return list.getLength() == 0 ? null : list.item( 0 ).getTextContent().trim();
	}

	/** Binds a home for each session bean and starts each message-driven bean on its queue. */
	private static void deployBeans( ActiveMQConnectionFactory factory ) throws Exception
	{
		URL descriptor = Server.class.getClassLoader().getResource( "META-INF/ejb-jar.xml" );
		Element beans = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse( descriptor.openStream() ).getDocumentElement();
		NodeList sessions = beans.getElementsByTagName( "session" );
		for( int i = 0; i < sessions.getLength(); i++ )
		{
			Element session = (Element)sessions.item( i );
			String name = text( session, "ejb-name" );
			Class<?> beanClass = Class.forName( text( session, "ejb-class" ) );
			if( text( session, "home" ) != null )
				bind( name, home( text( session, "home" ), text( session, "remote" ), beanClass ) );
			if( text( session, "local-home" ) != null )
				bind( "local/" + name, home( text( session, "local-home" ), text( session, "local" ), beanClass ) );
		}
		NodeList mdbs = beans.getElementsByTagName( "message-driven" );
		for( int i = 0; i < mdbs.getLength(); i++ )
		{
			Element mdb = (Element)mdbs.item( i );
			String name = text( mdb, "ejb-name" );
			ActiveMQQueue queue = new ActiveMQQueue( name );
			bind( "queue/" + name, queue );
			Object bean = Class.forName( text( mdb, "ejb-class" ) ).getDeclaredConstructor().newInstance();
			// The bean gets null where JBoss would give it a MessageDrivenContext, so a bean that
			// calls its context fails with a NullPointerException here.
			call( bean, "setMessageDrivenContext", (Object)null );
			call( bean, "ejbCreate" );
			Connection connection = factory.createConnection();
			connection.createSession( false, Session.AUTO_ACKNOWLEDGE ).createConsumer( queue )
				.setMessageListener( (MessageListener)bean );
			connection.start();
		}
	}

	/** Calls the bean's only method of that name. */
	private static Object call( Object bean, String method, Object... args ) throws Exception
	{
		for( Method m : bean.getClass().getMethods() )
			if( m.getName().equals( method ) )
				return m.invoke( bean, args );
		throw new NoSuchMethodException( method );
	}

	/** A home whose create() makes a bean instance behind a proxy of the component interface. */
	private static Object home( String homeName, String componentName, final Class<?> beanClass ) throws Exception
	{
		final Class<?> component = Class.forName( componentName );
		Class<?> homeClass = Class.forName( homeName );
		return Proxy.newProxyInstance( homeClass.getClassLoader(), new Class<?>[] { homeClass }, new InvocationHandler()
		{
			public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
			{
				if( method.getDeclaringClass() == Object.class )
					return method.invoke( this, args );
				if( !method.getName().equals( "create" ) )
					throw new UnsupportedOperationException( method.getName() );
				final Object bean = beanClass.getDeclaredConstructor().newInstance();
				// The bean gets null where JBoss would pass a working SessionContext.
				call( bean, "setSessionContext", (Object)null );
				call( bean, "ejbCreate" );
				return Proxy.newProxyInstance( component.getClassLoader(), new Class<?>[] { component }, new InvocationHandler()
				{
					public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
					{
						if( method.getDeclaringClass() == Object.class )
							return method.invoke( this, args );
						try
						{
							if( method.getName().equals( "remove" ) )
								return call( bean, "ejbRemove" );
							return beanClass.getMethod( method.getName(), method.getParameterTypes() ).invoke( bean, args );
						}
						catch( InvocationTargetException e )
						{
							throw e.getCause();
						}
					}
				} );
			}
		} );
	}

	/**
	 * Deploys a service file (jboss-service.xml format) or a SAR, packed or exploded: registers
	 * each MBean, sets its attributes and runs create and start as JBoss's ServiceController does.
	 * A packed SAR's contents are unpacked to SAR-contents/, where the services find nested archives.
	 */
	public static void deploy( File service ) throws Exception
	{
		URL descriptor = service.toURI().toURL();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if( service.isDirectory() || service.getName().endsWith( ".sar" ) )
		{
			if( service.isFile() )
				ZipExtract.extractAllToDisk( service.getAbsolutePath(), service.getAbsolutePath() + "-contents/" );
			URLClassLoader sar = new URLClassLoader( new URL[] { service.toURI().toURL() }, loader );
			descriptor = sar.findResource( "META-INF/jboss-service.xml" );
			loader = sar;
		}
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		NodeList mbeans = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse( descriptor.toString() ).getDocumentElement().getElementsByTagName( "mbean" );
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader( loader );
		try
		{
			for( int i = 0; i < mbeans.getLength(); i++ )
			{
				Element mbean = (Element)mbeans.item( i );
				ObjectName name = new ObjectName( mbean.getAttribute( "name" ) );
				server.registerMBean( loader.loadClass( mbean.getAttribute( "code" ) ).getDeclaredConstructor().newInstance(), name );
				NodeList attributes = mbean.getElementsByTagName( "attribute" );
				for( int a = 0; a < attributes.getLength(); a++ )
				{
					Element attribute = (Element)attributes.item( a );
					String attr = attribute.getAttribute( "name" );
					server.setAttribute( name, new Attribute( attr, value( server, name, attr, attribute.getTextContent().trim() ) ) );
				}
				// Each MBean is created and started in the order the file lists it, and depends
				// elements are ignored, whereas JBoss orders services by their dependencies.
				lifecycle( name, "create" );
				lifecycle( name, "start" );
			}
		}
		finally
		{
			Thread.currentThread().setContextClassLoader( previous );
		}
	}

	/** Converts an attribute's text to the type the MBean declares for it. */
	private static Object value( MBeanServer server, ObjectName name, String attr, String text ) throws Exception
	{
		for( MBeanAttributeInfo info : server.getMBeanInfo( name ).getAttributes() )
		{
			if( !info.getName().equals( attr ) )
				continue;
			if( info.getType().equals( "boolean" ) || info.getType().equals( "java.lang.Boolean" ) )
				return Boolean.valueOf( text );
			if( info.getType().equals( "int" ) || info.getType().equals( "java.lang.Integer" ) )
				return Integer.valueOf( text );
			if( info.getType().equals( "long" ) || info.getType().equals( "java.lang.Long" ) )
				return Long.valueOf( text );
		}
		// Types other than boolean, int and long are given as plain text, whereas JBoss converts
		// other attribute types through property editors.
		return text;
	}

	/**
	 * Only stop and destroy are offered, whereas JBoss's ServiceController also offers create and
	 * start.
	 */
	public interface ServiceControllerMBean
	{
		void stop( ObjectName service ) throws Exception;

		void destroy( ObjectName service ) throws Exception;
	}

	/** jboss.system:service=ServiceController: stops, or stops and destroys, a service through its lifecycle. */
	public static class ServiceController implements ServiceControllerMBean
	{
		public void stop( ObjectName service ) throws Exception
		{
			lifecycle( service, "stop" );
		}

		public void destroy( ObjectName service ) throws Exception
		{
			stop( service );
			lifecycle( service, "destroy" );
		}
	}

	private static void lifecycle( ObjectName service, String step ) throws Exception
	{
		ManagementFactory.getPlatformMBeanServer().invoke( service, "jbossInternalLifecycle", new Object[] { step }, new String[] { "java.lang.String" } );
	}

	public interface MainDeployerMBean
	{
		void deploy( String url ) throws Exception;
	}

	/** jboss.system:service=MainDeployer: deploys a file or directory, relative names from deploy/. */
	public static class MainDeployer implements MainDeployerMBean
	{
		public void deploy( String url ) throws Exception
		{
			File file = new File( url.startsWith( "file:" ) ? new URL( url ).getPath() : url );
			Server.deploy( file.isAbsolute() ? file : new File( deployDir, url ) );
		}
	}
}
