package com.drabenix.pcs.io;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Creates named {@link IOAdapter}s. There is one factory per VM: it is made once with
 * {@link #createInstance(IOAdapterFactoryContext)} and found afterwards with {@link #getInstance()}.
 * <p>
 * An adapter implementation is chosen by its class name. The class implements {@link IOAdapter}
 * and has a public constructor <code>(String name, Object context, File directory)</code>: the
 * adapter's unique name, the implementation's own context object, and the factory's temporary
 * directory, where the adapter may keep its files. An adapter's name stays taken while the
 * adapter is in use.
 */
public final class IOAdapterFactory
{
    private static IOAdapterFactory s_instance;

    private final IOAdapterFactoryContext m_context;

    /**
     * The temporary directory of this VM's adapters, removed when the VM exits.
     */
    private final File m_directory;

    private final Map<String, WeakReference<IOAdapter>> m_adapters =
        new HashMap<String, WeakReference<IOAdapter>>();

    private IOAdapterFactory(IOAdapterFactoryContext context, File directory)
    {
        m_context = context;
        m_directory = directory;
    }

    /**
     * Returns the VM's factory.
     * @return The factory.
     * @throws IllegalStateException When no factory has been created yet.
     */
    public static synchronized IOAdapterFactory getInstance()
    {
        if (s_instance == null)
        {
            throw new IllegalStateException("No IO adapter factory has been created");
        }
        return s_instance;
    }

    /**
     * Creates the VM's factory.
     * @param context The log sink of the factory.
     * @return The factory.
     * @throws IllegalStateException When the factory has already been created.
     * @throws IOCreateException When its temporary directory cannot be created.
     */
    public static synchronized IOAdapterFactory createInstance(IOAdapterFactoryContext context)
        throws IOAdapterException
    {
        if (s_instance != null)
        {
            throw new IllegalStateException("The IO adapter factory has already been created");
        }
        File directory;
        try
        {
            directory = Files.createTempDirectory("pcsio").toFile();
        }
        catch (IOException e)
        {
            throw new IOCreateException("Cannot create the IO adapter directory", e);
        }
        // Files registered later are deleted first, so the directory goes after its files.
        directory.deleteOnExit();
        s_instance = new IOAdapterFactory(context, directory);
        context.logInfo(s_instance, "IO adapter directory " + directory);
        return s_instance;
    }

    /**
     * Creates an adapter.
     * @param name The adapter's name, unique among the adapters in use.
     * @param implementationKey The class name of the implementation.
     * @param context The implementation's context object.
     * @return The adapter.
     * @throws IODuplicateKeyException When an adapter in use has that name.
     * @throws IOCreateException When the implementation cannot be made with that context.
     */
    public synchronized IOAdapter createIOAdapter(String name, String implementationKey, Object context)
        throws IOAdapterException
    {
        for (Iterator<WeakReference<IOAdapter>> i = m_adapters.values().iterator(); i.hasNext();)
        {
            if (i.next().get() == null)
            {
                i.remove();
            }
        }
        if (m_adapters.containsKey(name))
        {
            throw new IODuplicateKeyException("An IO adapter named " + name + " exists");
        }

        IOAdapter adapter;
        try
        {
            Class<? extends IOAdapter> type = Class.forName(implementationKey).asSubclass(IOAdapter.class);
            Constructor<? extends IOAdapter> constructor =
                type.getConstructor(String.class, Object.class, File.class);
            adapter = constructor.newInstance(name, context, m_directory);
        }
        catch (InvocationTargetException e)
        {
            IOCreateException failure = new IOCreateException(
                "Cannot create IO adapter " + name + ": " + e.getCause(), e.getCause());
            m_context.logException(this, failure);
            throw failure;
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            IOCreateException failure = new IOCreateException(
                "No IO adapter implementation " + implementationKey, e);
            m_context.logException(this, failure);
            throw failure;
        }
        m_adapters.put(name, new WeakReference<IOAdapter>(adapter));
        m_context.logInfo(this, "Created IO adapter " + name);
        return adapter;
    }
}
