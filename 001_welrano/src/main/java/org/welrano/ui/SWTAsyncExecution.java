package org.welrano.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.welrano.rcp.Log;
import org.welrano.threads.EXE;
import org.eclipse.swt.widgets.Display;

/**
 * Generic pattern for asyncExec with result<BR>
 * 
 * The concept is to use a fixed thread pool to execute {@link #asyncExecution()} on a non-SWT
 * thread.<br>
 * Then when the result is ready, {@link #swtCompletion(Object)} is run on the SWT-thread
 *
 * @param <T> the type of the result
 */
public abstract class SWTAsyncExecution<T> implements Runnable, Callable<T> {
	static final Log log = Activator.getDefault().log;
    /**
     * The threads are daemons at lowest priority, so the pool never keeps the JVM alive. At most 8
     * asyncExecution calls run at once; further submissions queue.
     */
    private static final ExecutorService executor= Executors.newFixedThreadPool( 8, new ThreadFactory() {
		@Override
		public Thread newThread( Runnable r) {
			Thread t= new Thread( r, "swtAsyncExecutor:" + r.toString());
			t.setDaemon( true);
			t.setPriority( Thread.MIN_PRIORITY);
			return t;
		}
    });
    protected T asyncResult;
    protected Exception exception;
    private CountDownLatch asyncLatch;
    private boolean immediate;
    {
    	// The count of one is released by the single SWT completion. The latch is created once per
    	// instance and never reset, so only the first call() waits for swtCompletion.
    	asyncLatch= new CountDownLatch( 1);
    }

    /**
     * invoked on the SWT-thread, to hand over the result<br>
     * There is no timeout, so avoid waiting indefinitely on the asynch side.
     */
	@Override
	public void run() {
		try {
			swtCompletion( asyncResult);
		}
		catch( Throwable e) {
			log.warning( e);
		}
		finally {
			// Counted down in finally, so the worker blocked in call() is released even when
			// swtCompletion throws.
			asyncLatch.countDown();
		}
	}

    @Override
    public T call() throws Exception {
 		try {
	        // The previous run's state is cleared, so a failing asyncExecution leaves asyncResult
	        // null.
	        exception= null;
	        asyncResult= null;
			asyncResult= asyncExecution();
        }
        catch( Exception e) {
	        exception= e;
        }
 		
 		// On the SWT thread the completion runs inline. Posting asyncExec and then awaiting there
 		// would block the only thread able to run it.
 		if( !EXE.isSWTThread()) {
 			Display.getDefault().asyncExec( this);
 	        asyncLatch.await();
 		}
 		else
 			run();

        // The exception from asyncExecution is rethrown only after swtCompletion has run with a
        // null result.
        if( exception != null) 
        	throw exception;
        return asyncResult;
    }
    
    public boolean isImmediate() {
    	return immediate;
    }
    
    /**
     * Runs call() on the caller's thread, so the returned Future is already done. Off the SWT
     * thread this still blocks until swtCompletion finishes. Failures surface from get() as
     * ExecutionException, and cancel always reports false.
     */
    private Future<T> immediate() {
		immediate= true;
		try {
			call();
		}
		catch( Exception e) {
			exception= e;
		}
   		
		return new Future<T>() {
			@Override
			public T get() throws ExecutionException {
				if( exception!= null) 
					throw new ExecutionException( exception);
				return asyncResult;
			}

			@Override
			public T get( long timeout, TimeUnit unit) throws ExecutionException {
				// The timeout is ignored because the result is already available.
				return get();
			}

			@Override
			public boolean cancel( boolean mayInterruptIfRunning) {
				return false;
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public boolean isDone() {
				return true;
			}
			
		};
    }
    
    public static <T> Future<T> execute( SWTAsyncExecution<T> e) {
    	return execute( e, false);
    }
    
    /**
     * Execute, do the job. Maybe be immediate (but still return a {@link Future})
     */
    public static <T> Future<T> execute( SWTAsyncExecution<T> e, boolean immediate) {
    	if( immediate) return e.immediate();
    	// The class is both Runnable and Callable, so the cast selects submit(Callable); the
    	// Future then carries call()'s result.
    	return executor.submit( (Callable<T>) e);
    }
    
    /**
     * invoked asynchronously from the runner<BR>
     * exceptions are rethrown from {@link #call()} after the SWT-completion
     */
	public abstract T asyncExecution() throws Exception;
	
	/**
	 * invoked on the SWT-thread
	 * {@link #call()} won't return until this logic is completed
	 */
	public abstract void swtCompletion( T asyncResult);

	/**
	 * specialization for no return-value required
	 */
	public static abstract class VoidResult extends SWTAsyncExecution<Object> {

		/**
		 * this is implementing, but you won't need this
		 */
		@Override
		public final Object asyncExecution() throws Exception {
			// The work in asyncExecutionVoid runs here, on the pool thread; its exceptions are
			// logged rather than rethrown.
			try {
				asyncExecutionVoid();
			}
			catch( Exception e) {
				log.warning( e);
			}
			return null;
		}

		/**
		 * instead of this
		 */
		public abstract void asyncExecutionVoid();
		
		/**
		 * then you get called to process this though
		 */
		@Override
		public void swtCompletion( Object asyncResult) {
			// nothing by default
		}
		
	}
}
