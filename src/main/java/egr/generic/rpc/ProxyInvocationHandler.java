/*
 * Handles each proxy method call by acquiring a transport, running the MethodStub found by the
 * Java method name, and releasing the transport afterwards. On any throwable the transport is
 * released through gCatchAll before the throwable is rethrown. An InputStream result instead keeps
 * the transport until the returned stream is closed.
 */
package egr.generic.rpc;

import egr.generic.Util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Invocation handler of a proxy object.
 */
final class ProxyInvocationHandler<T> implements InvocationHandler
{
    private final ProxyData<T> m_data;

    private final TransportProvider m_transpProv;


    ProxyInvocationHandler (ProxyData<T> data, TransportProvider transpProv)
    {
        m_data = data;
        m_transpProv = transpProv;
    }


    @Override
    public Object invoke (Object prxy, Method mtd, Object[] args) throws Exception
    {
        final TransportProvider transpProv = m_transpProv;
        final Transport transp = transpProv.acquire();
        final Object result;
        try
        {
            final MethodStub stub = m_data.getMethodStub(mtd.getName());
            result = stub.invoke(transp, args);
        }
        catch (Throwable e)
        {
            Util.gCatchAll(e, transp, transpProv::release);
            throw e;
        }
        // A stream result is still read from the reply, so its transport is released only when
        // the stream is closed.
        if (result instanceof InputStream stream)
            return new FilterInputStream(stream)
            {
                // Makes close idempotent, so closing the stream twice releases the transport at
                // most once.
                private boolean m_released;

                @Override
                public void close() throws IOException
                {
                    if (m_released)
                        return;
                    m_released = true;
                    try
                    {
                        super.close();
                    }
                    catch (Throwable e)
                    {
                        // When closing the underlying stream fails, the transport is released here
                        // and the rethrow skips the release below.
                        Util.gCatchAll(e, transp, transpProv::release);
                        throw e;
                    }
                    try
                    {
                        transpProv.release(transp);
                    }
                    catch (RPCException e)
                    {
                        // close may only throw IOException, so a failed release is wrapped in one.
                        throw new IOException(e);
                    }
                }
            };
        transpProv.release(transp);
        return result;
    }
}
