package com.selbevio.android.utils;

/**
 * Provides a simple interface for implementing a Runnable with an argument.
 */
public abstract class RunnableWithArg implements Runnable
{
	Object[] m_args;

	public int getArgCount()
	{
		return (m_args == null) ? 0 : m_args.length;
	}

	public Object[] getArgs()
	{
		return m_args;
	}
    
    /**
     * Args stay stored after run() returns, so a later plain run() reuses them.
     */
    public void run(Object... args)
    {
        setArgs(args);
        run();
    }
	
	public void setArgs(Object... args)
	{
		m_args = args;
	}
}
