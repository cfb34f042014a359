/*
 * Tracks a server's lifecycle state by polling it on a daemon thread and notifying registered
 * listeners whenever the derived state or status changes. startWatcher launches the thread, which
 * repeatedly calls runOnce. runOnce validates the configuration while a start is under way, pings
 * the server, and, while the server is not yet known to be running, checks remote access, mapping
 * error codes onto the SERVER_STATE constants. The _starting and _stopping flags, set by callers,
 * then turn the raw result into STARTING or STOPPING. The watcher's own monitor guards the shared
 * fields, and updateState lets a caller block until the thread finishes one more pass.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.ServerInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;

/**
 * Periodically test if a server is pingable and running. This watcher employs a background thread.
 */
class ServerWatcher implements Runnable, IDebugEventSetListener
{
	// server states
	/**
	 * Server watcher is not initialized.
	 */
	public static final int SERVER_STATE_UNKNOWN = 0;
	/**
	 * Server is in an error state that prevents starting
	 */
	public static final int SERVER_STATE_INVALID = 1;
	/**
	 * Server is down and not pingable
	 */
	public static final int SERVER_STATE_STOPPED = 2;
	/**
	 * Server is starting and driver error
	 */
	public static final int SERVER_STATE_DRIVER_ERR = 3;
	
	/**
	 * Server is starting and authetication error
	 */
	public static final int SERVER_STATE_AUTH_ERR = 4;
	
	/**
	 * Server can not get access to mbean server
	 */
	public static final int SERVER_STATE_NOT_CONNECTED = 5;
	
	/**
	 * Server is up and pingable
	 */
	public static final int SERVER_STATE_MATCHED = 6;
	/**
	 * Another server is occupying the same port on the same host and the same name
	 */
	public static final int SERVER_STATE_MISMATCHED = 7;
	/**
	 * Server is starting
	 */
	public static final int SERVER_STATE_STARTING = 8;
	
	/**
	 * Server is stopping
	 */
	public static final int SERVER_STATE_STOPPING = 9;

    /**
     * DELAY is the pause in milliseconds between regular polls; PROCESS_DELAY bounds, in
     * milliseconds, how long waitLaunchTerminate waits for launch processes to end.
     */
    private static final int DELAY = 5000; // stadnby delay
    private static final int PROCESS_DELAY = 150000; // max server startup/shutdown delay
    
    /**
     * Status that stopWatcher reports once the watcher has been stopped.
     */
    private static final IStatus STATUS_WATCHER_STOPPED = CorePlugin.createErrorStatus(CorePlugin.getString("errorServerWatcherStopped")); //$NON-NLS-1$
    /**
     * A non-null _thread means the poll loop should keep going; stopWatcher clears it, and run
     * checks it after each pass to decide whether to exit.
     */
    private Thread _thread;
    /**
     * Absolute time in milliseconds before which waitPoll keeps waiting; each waitPoll call moves
     * it forward by that call's delay.
     */
    private long _nextPoll;
    private final List _listeners;
    private WeblogicServerBehaviour _behaviour;
    /**
     * True from startWatcher until stopWatcher; isWatcherStarted reports it.
     */
    private boolean _serviceStarted;
    
	private int _state;
	private IStatus _status;
	/**
	 * Set by callers; runOnce uses them to turn a STOPPED, NOT_CONNECTED or MATCHED result into
	 * STARTING or STOPPING.
	 */
	private boolean _starting;
	private boolean _stopping;
	
    private ILaunch _launch;
    /**
     * Last value of isDebuggingOnServer seen by runOnce, so a change in debug status alone still
     * fires the listeners.
     */
    private boolean _debugging;
    /**
     * Incremented at the end of every poll pass; updateState waits for it to change.
     */
    private int _updateCount;
	
    public ServerWatcher(WeblogicServerBehaviour behaviour)
    {
		_behaviour = behaviour;
		_listeners = new ArrayList();
    }

    public synchronized void startWatcher()
    {
        // A second call while a thread exists keeps the first thread and does nothing.
        if( _thread != null )
        	return;
        ServerInfo info = _behaviour.getServerInfo();
        _thread = new Thread( this );
        // Gives a name such as domain@host:port plus the config version, or "unknown" when there
        // is no server info.
        String name = ( info != null ) ? info.getDomainName()+"@"+info.getHostName()+":"+
            info.getPortNumber()+"Version:"+info.getConfigVersion() : "unknown"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        _thread.setName( "WebLogic Server Monitor ["+name+"]" ); //$NON-NLS-1$ //$NON-NLS-2$
        // A daemon thread does not keep the JVM alive if the watcher is never stopped.
        _thread.setDaemon( true );
        _thread.start();
        _serviceStarted = true;
        
        // Registers for debug events, then blocks until the first poll pass ends, so the state is
        // normally no longer UNKNOWN when this returns.
        DebugPlugin.getDefault().addDebugEventListener(this);
        updateState();
    }

    public void stopWatcher()
    {
    	// Fields change under the lock, but the join happens outside it, because the poll thread
    	// needs the lock in run's finally block; joining while holding the lock would leave both
    	// threads waiting.
    	Thread thread = null;
        synchronized( this )
        {
	        if( _thread == null )
	            return;
	        _status = STATUS_WATCHER_STOPPED;
	        _serviceStarted = false;
	        thread = _thread;
	        _thread = null;
	        // The interrupt cuts short a wait in waitPoll; the thread may run one more pass before
	        // it sees _thread is null and returns.
	        thread.interrupt();
        }
        DebugPlugin.getDefault().removeDebugEventListener(this);
        
        // join thread and think we are safe
        try
        {
        	// Waits for run to return; if the calling thread is itself interrupted, the wait ends
        	// early.
        	thread.join();
        }
        catch( InterruptedException ie )
        {
        }
        finally
        {
        	_status = STATUS_WATCHER_STOPPED;
            
        }
    }
    
    /**
     * Reports stopped when the service flag is off, or when the flag is on but cleanup has already
     * cleared _thread because run ended.
     */
    public synchronized boolean isWatcherStopped()
    {
    	if (_serviceStarted == false)
    		return true;
    	return _serviceStarted && _thread == null;
    }
    
    public synchronized boolean isWatcherStarted()
    {
    	return _serviceStarted;
    }

	/**
	 * notifyAll wakes the poll thread from its timed wait in waitPoll, so it polls at once; the
	 * loop then waits until _updateCount moves, meaning a full pass has ended, or until the thread
	 * is gone. Interrupts are ignored and waiting continues.
	 */
	protected synchronized void updateState()
	{
		int start = _updateCount;
		this.notifyAll();
		while( start == _updateCount && _thread != null )
		{
			try
			{
				wait();
			}
			catch( InterruptedException ie )
			{
			}
		}
	}

	/**
	 * Called by runOnce on the poll thread; listeners run under the watcher lock, after threads
	 * blocked on this monitor have been woken.
	 */
	protected synchronized void changeState( int newState, IStatus status )
	{
		_state = newState;
		_status = status;
		notifyAll();
		dispatchListeners();
	}

	/**
	 * Rejects null, ignores duplicates, and calls a new listener once right away so it can read
	 * the current state.
	 */
	public synchronized void addServerStateListeners( IServerStateListener listener )
	{
		if( listener == null )
			throw new NullPointerException();
		if( _listeners.contains( listener ) )
			return;
		_listeners.add( listener );
		listener.serverStateChanged();
	}

	public synchronized void removeServerStateListeners( IServerStateListener listener )
	{
		if( listener == null )
			throw new NullPointerException();
		_listeners.remove( listener );
	}

	protected synchronized void dispatchListeners()
	{
	    // Listeners run in registration order while the lock is held; a listener must not add or
	    // remove listeners here, since the ArrayList iterator fails on changes made during
	    // iteration.
	    for( Iterator itor = _listeners.iterator(); itor.hasNext(); )
	    {
	        IServerStateListener listener = (IServerStateListener) itor.next();
			listener.serverStateChanged();
	    }
	}


    /**
     * Only TERMINATE events from debug targets of the current launch matter. Each matching target
     * is removed so that isDebuggingOnServer() stops counting it.
     */
    public void handleDebugEvents( DebugEvent [] events )
    {
        // With no launch there are no targets to match.
        if( _launch == null )
        	return;
        for( int j = 0; j < events.length; j++ )
        {
            DebugEvent event = events[j];
            if( event.getKind() != DebugEvent.TERMINATE )
            	continue;
            if( !(event.getSource() instanceof IDebugTarget) )
            	continue;
            // Targets are read again for each event, because earlier events in the same batch may
            // already have removed some; matching is by identity.
            IDebugTarget [] tgts = _launch.getDebugTargets();
            for( int i = 0; i < tgts.length; i++ )
            {
                if( tgts[i] == event.getSource() )
                {
                    _launch.removeDebugTarget( tgts[i] );
                    break;
                }
            }
        }
    }
    
    public synchronized int getServerState()
    {
    	return _state;
    }
    
    public IStatus getServerStatus()
    {
    	return _status;
    }
    
    public synchronized boolean isServerStarting()
    {
    	return _starting == true;
    }
    
    public synchronized boolean isServerStopping()
    {
    	return _stopping == true;
    }
    
    public synchronized void setServerStarting( boolean starting )
    {
    	_starting = starting;
    }
    
    public synchronized void setServerStopping( boolean stopping )
    {
    	// Marking a stop also clears the starting flag, so runOnce's overrides produce STOPPING
    	// rather than STARTING.
    	_stopping = stopping;
    	_starting = false;
    }
    
    public synchronized void setLaunch( ILaunch launch )
    {
    	_launch = launch;
    }
    
    /**
     * True when at least one debug target of the launch is neither terminated nor disconnected; no
     * launch or no targets gives false.
     */
    public boolean isDebuggingOnServer()
    {
    	if (_launch == null)
    		return false;
		IDebugTarget[] tgts = _launch.getDebugTargets();
		
		if (tgts == null || tgts.length == 0)
			return false;
		
    	for (int ii = 0; ii < tgts.length; ii++)
    	{
    		if (!tgts[ii].isTerminated() && !tgts[ii].isDisconnected())
    			return true;
    	}
    	return false;
    }

    public synchronized boolean isServerStarted()
    { 
    	return _state == SERVER_STATE_MATCHED;
    }
    
    /**
     * AUTH_ERR and MISMATCHED count as stopped here, while DRIVER_ERR, INVALID, STARTING, STOPPING
     * and UNKNOWN do not.
     */
    public synchronized boolean isServerStopped()
    {
    	return _state == SERVER_STATE_STOPPED || _state == SERVER_STATE_NOT_CONNECTED
    		|| _state == SERVER_STATE_AUTH_ERR || _state == SERVER_STATE_MISMATCHED ;
    }
    
    public synchronized boolean isServerConflict()
    {
    	return _state == SERVER_STATE_MISMATCHED || _state == SERVER_STATE_AUTH_ERR;
    }
    
    /**
     * Only STOPPED yields OK; a running or starting server yields a warning, and other states
     * yield an error that wraps the last status.
     */
    public synchronized IStatus validateServerStartable()
    {
    	String msg;
    	
    	// Passes only when the service has been started and its thread is still set.
    	if (! (isWatcherStarted() && ! isWatcherStopped()))
        {
            msg = CorePlugin.getString( "errorServerWatcherTerminated" ); //$NON-NLS-1$
            return CorePlugin.createErrorStatus( msg );
        }

    	// While the state is still UNKNOWN, this forces one poll pass so the switch below sees a
    	// real state.
    	if( _state == SERVER_STATE_UNKNOWN )
    		updateState();
    	
    	switch( _state )
    	{
    	case SERVER_STATE_INVALID:
            msg = CorePlugin.getString( "errorServerStartGeneral" ); //$NON-NLS-1$
    		return CorePlugin.createMultiStatus( msg, _status );
    		
    	case SERVER_STATE_STOPPED:
    		return CorePlugin.STATUS_OK;
    		
    	case SERVER_STATE_MATCHED:
            msg = CorePlugin.getString( "errorServerAlreadyStarted" ); //$NON-NLS-1$
    		return CorePlugin.createWarnStatus( msg );
    		
    	case SERVER_STATE_STARTING:
            msg = CorePlugin.getString( "errorServerAlreadyStarting" ); //$NON-NLS-1$
    		return CorePlugin.createWarnStatus( msg );
    		
    	case SERVER_STATE_DRIVER_ERR:
    	case SERVER_STATE_NOT_CONNECTED:
    	case SERVER_STATE_MISMATCHED:
    	case SERVER_STATE_AUTH_ERR:
            msg = CorePlugin.getString( "errorServerStartConflictGeneral" ); //$NON-NLS-1$
    		return CorePlugin.createMultiStatus( msg, _status );
    		
    	case SERVER_STATE_STOPPING:
    		msg = "server is stopping... please wait"; //$NON-NLS-1$
    		return CorePlugin.createMultiStatus(msg, _status);
    	// An unrecognised state with a failing status wraps that status; otherwise the plain error
    	// after the switch is returned.
    	default:
    		{
    			if (_status != null && !_status.isOK())
    			{
            		msg = CorePlugin.getString( "errorServerWatcherStateNotRecognized" ); //$NON-NLS-1$
    				return CorePlugin.createMultiStatus( msg, _status );
    			}
    		}
    	}
		msg = CorePlugin.getString( "errorServerWatcherStateNotRecognized" ); //$NON-NLS-1$
		return CorePlugin.createErrorStatus( msg );
    }
    
    /**
     * Mirrors validateServerStartable: MATCHED and STARTING yield OK, STOPPED yields a warning,
     * and conflicts or STOPPING wrap the last status.
     */
    public synchronized IStatus validateServerStoppable()
    {
        String msg;
        
        if( ! (isWatcherStarted() && !isWatcherStopped() ) )
        {
            msg = CorePlugin.getString( "errorServerWatcherTerminated" ); //$NON-NLS-1$
            return CorePlugin.createErrorStatus( msg );
        }

        if( _state == SERVER_STATE_UNKNOWN )
            updateState();
    	
        switch( _state )
        {
        case SERVER_STATE_INVALID:
            msg = CorePlugin.getString( "errorServerStopGeneral" ); //$NON-NLS-1$
            return CorePlugin.createMultiStatus( msg, _status );

        case SERVER_STATE_STOPPED:
            msg = CorePlugin.getString( "errorServerAlreadyStopped" ); //$NON-NLS-1$
            return CorePlugin.createWarnStatus( msg );
            
        case SERVER_STATE_MATCHED:
            return CorePlugin.STATUS_OK;
            
        case SERVER_STATE_STARTING:
            msg = CorePlugin.getString( "errorServerAlreadyStarting" ); //$NON-NLS-1$
            return CorePlugin.STATUS_OK;
            
        case SERVER_STATE_DRIVER_ERR:
        case SERVER_STATE_NOT_CONNECTED:
        case SERVER_STATE_MISMATCHED:
        case SERVER_STATE_AUTH_ERR:
            msg = CorePlugin.getString( "errorServerStopConflictGeneral" ); //$NON-NLS-1$
            return CorePlugin.createMultiStatus( msg, _status );
            
        case SERVER_STATE_STOPPING:
            msg = CorePlugin.getString( "errorServerAlreadyStopping" ); //$NON-NLS-1$
            return CorePlugin.createMultiStatus( msg, _status );
            
        default:
            {
                if (_status != null && !_status.isOK())
                {
                    msg = CorePlugin.getString( "errorServerWatcherStateNotRecognized" ); //$NON-NLS-1$
                    return CorePlugin.createMultiStatus( msg, _status );
                }
            }
        }
        msg = CorePlugin.getString( "errorServerWatcherStateNotRecognized" ); //$NON-NLS-1$
        return CorePlugin.createErrorStatus( msg );
    }

    
	/**
	 * A RuntimeException from a pass is logged and polling goes on, while an Error ends the loop.
	 * The outer finally calls cleanup, so isWatcherStopped becomes true even when the thread dies
	 * on its own.
	 */
	public void run()
	{
        try
        {
            for( ;; )
            {
                try
                {
                	runOnce();
                }
                catch( RuntimeException re )
                {
                	IStatus status = CorePlugin.createErrorStatus( re.getMessage(), re );
                	CorePlugin.getLog().log( status );
                }
                catch( java.lang.Error err )
                {
                	err.printStackTrace();
                	throw err;
                }
                finally
                {
                    synchronized( this )
                    {
                    	// The count is bumped and waiters are woken before the stop check, so
                    	// updateState callers are released even after a failed pass or a stop.
                    	_updateCount++;
                    	this.notifyAll();
                        if( _thread == null )
                            return;
                    }
                    waitPoll( DELAY );
                }
            }
        }
        catch( ThreadDeath td )
        {
            return;
        }
        catch( java.lang.Error err )
        {
        	IStatus status = CorePlugin.createErrorStatus( err.getMessage(), err );
        	CorePlugin.getLog().log( status );
        	return;
        }
        finally
        {
        	cleanup();
        }
    }

	/**
	 * Sleeps until _nextPoll, then schedules the next poll at now plus delay. For example, with
	 * DELAY 5000 and a pass that takes 1200 ms, the next call waits about 3800 ms. The first call
	 * returns at once because _nextPoll starts at 0. A notify cuts the wait short, and an
	 * interrupt returns without moving _nextPoll.
	 */
	private synchronized void waitPoll( long delay )
	{
    	try
    	{
	        long now = System.currentTimeMillis();
	        if( _nextPoll > now )
	        {
		        long timeOut = _nextPoll - now;
		        if( timeOut < 100 ) System.out.println( "tight wait:"+timeOut );
		        
	            wait( timeOut );
	        }
	        now = System.currentTimeMillis();
	        _nextPoll = now + delay;
    	}
    	catch( InterruptedException ie )
    	{
    		return;
    	}
	}


	private void runOnce()
	{
		// Starting from the current values means every early return leaves the state unchanged
		// unless it is set below. All paths leave through the finally block.
		int newState = _state;
        IStatus newStatus = _status;
        IStatus validateStatus;
        
		try
		{
			// The configuration is only checked while a start is under way.
			if( _starting )
			{
	            validateStatus = _behaviour.validateConfiguration();
	            if (!validateStatus.isOK())
	            {
	            	newState = SERVER_STATE_INVALID; // bad configuration
	            	newStatus = validateStatus;
	                return;
	            }
			}

            // test if the server is pingable first
            validateStatus = _behaviour.validatePingable();
            if (!validateStatus.isOK())
            {
            	// When a stop is under way, STOPPED is reported only after the launch processes
            	// end, or after the bounded wait.
            	if (this._stopping)
            		waitLaunchTerminate();
            	
            	newState = SERVER_STATE_STOPPED;
            	newStatus = validateStatus;
                return;
            }
            
            // remote check only while the server is not yet known to be running
			if( _state == SERVER_STATE_INVALID || _state == SERVER_STATE_UNKNOWN
				|| _state == SERVER_STATE_STOPPED 
				|| _state == SERVER_STATE_NOT_CONNECTED 
				|| _state == SERVER_STATE_STARTING)
			{
			    // Error codes map to states: for example ERR_CONN_AUTH gives AUTH_ERR, either
			    // mismatch code gives MISMATCHED, and any other code gives NOT_CONNECTED.
			    validateStatus = _behaviour.validateRemote();
				if ( !validateStatus.isOK())
				{
		        	newStatus = validateStatus;
	        		int code = validateStatus.getCode();
	        		
	        		if (code == ErrorCode.ERR_CONN_AUTH)
	        			newState = SERVER_STATE_AUTH_ERR;
	        		else if (code == ErrorCode.ERR_CONN_DOMAIN_MISMATCHED)
	        			newState = SERVER_STATE_MISMATCHED;
	        		else if (code == ErrorCode.ERR_CONN_SERVER_MISMATCHED)
	        			newState = SERVER_STATE_MISMATCHED;
	        		else if (code == ErrorCode.ERR_CONN_DRIVER)
		            	newState = SERVER_STATE_DRIVER_ERR;
	        		else
	        			newState = SERVER_STATE_NOT_CONNECTED; // the server is up and you can ping it, but not able to talk to mbean server
					return;
				}
				else
				{
					newStatus = CorePlugin.STATUS_OK;
					newState = SERVER_STATE_MATCHED;
					return;
				}
			}
			else if (_state == SERVER_STATE_STOPPING)
			{				
				return;
			}
			else if (_state == SERVER_STATE_AUTH_ERR)
			{
				return;
			}
			else if (_state == SERVER_STATE_DRIVER_ERR)
			{
	
					return;

			}
			else if (_state == SERVER_STATE_MATCHED
					|| _state == SERVER_STATE_MISMATCHED)
			{
				
				return;
			}
		}
        finally
        {
        	// Caller flags override the raw result. For example, during a start an unpingable
        	// server reports STARTING instead of STOPPED, and a MATCHED server being stopped
        	// reports STOPPING.
        	if (newState == SERVER_STATE_STOPPED)
        	{
        		if (_starting)
        		{
        			newState = SERVER_STATE_STARTING;
        		}
        	} 
        	
        	else if (newState == SERVER_STATE_NOT_CONNECTED)
        	{
        		if (_starting)
        			newState = SERVER_STATE_STARTING;
        		else if (_stopping)
        			newState = SERVER_STATE_STOPPING;
        	}        	
        	else if (newState == SERVER_STATE_MATCHED)
        	{
        		if (_stopping)
        			newState = SERVER_STATE_STOPPING;
        	}

        	// Statuses are compared by identity, so a fresh status object from a validate call
        	// counts as a change and fires the listeners.
        	if (_state != newState || _status != newStatus
    					 || isDebuggingOnServer() != _debugging)
    		{
        		// Recording the debug status stops the same value from triggering repeated
        		// notifications.
        		_debugging = isDebuggingOnServer();
    			changeState(newState, newStatus);
    		}
        	else
        	{
        		return;
        	}
        }
	}
	
	/**
	 * Waits for the processes of the launch to terminate
	 */
	private void waitLaunchTerminate()
	{
		// Without processes to watch, it waits a single 10-second poll interval instead.
		if (_launch == null || _launch.getProcesses() == null || _launch.getProcesses().length == 0)
		{
			waitPoll( 10000 );
			return;
		}
		
		// poll every second, up to PROCESS_DELAY
		final int len = PROCESS_DELAY / 1000;
		// PROCESS_DELAY / 1000 gives 150 rounds of about one second each, since each
		// waitPoll(1000) schedules the next wake one second later.
		for (int ii = 0; ii < len; ii++)
		{
			boolean hasNotTerminated = false;
			
			IProcess [] processes = _launch.getProcesses();
			for (IProcess pro : processes)
			{
				if (pro.isTerminated() == false)
				{
					hasNotTerminated = true;
					break;
				}
			}
			
			// A watcher that is being stopped waits no longer.
			if (hasNotTerminated == false || isWatcherStopped())
				break;
			
			waitPoll( 1000 );
		}
		return;
	}

	
	private void cleanup()
	{
        // Clearing the thread lets isWatcherStopped report true and lets startWatcher create a new
        // thread.
        _thread = null;
	}
}
