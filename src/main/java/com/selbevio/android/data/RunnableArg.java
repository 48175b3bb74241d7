/*
 * Base for Runnable tasks that carry an argument array and an exception slot. run(Object...)
 * stores the arguments and then calls the subclass's run().
 */
package com.selbevio.android.data;

public abstract class RunnableArg implements Runnable {
    public RunnableArg() {
        this.e = null;
    }


    public RunnableArg(Object... args) {
        this.e = null;
        this.setArgs(args);
    }


    Object[] m_args;
    Exception e;

    public int getArgCount() {
        // Returns 0 when no arguments have been set, for example after the no-argument
        // constructor.
        return (m_args == null) ? 0 : m_args.length;
    }

    public Object[] getArgs() {
        return m_args;
    }

    public void setArgs(Object... args) {
        m_args = args;
    }

    public Exception getException() { return e; }
    public void setException(Exception exception) { e = exception; }

    public void run(Object... args) {
        setArgs(args);
        run();
    }
}
