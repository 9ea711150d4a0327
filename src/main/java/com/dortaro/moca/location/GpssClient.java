/*
 * Keeps one Google Play services connection (built with the location API) in step with start and
 * stop requests by running it through a state machine whose current handler is held in _state.
 * Each public call, connection callback, request result and timer tick goes to the current handler
 * under the object's lock, and the handler it returns becomes current. Connecting and the
 * subclass's register or unregister operations are handlers too, and they hand control to one
 * another through onStart. A handler that fails marks itself in error and relies on a fixed-rate
 * Timer, whose ticks arrive as onSync, to retry.
 */
package com.dortaro.moca.location;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for clients of Google Play Services (GMS) APIs.
 */
public abstract class GpssClient implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    protected MOCA.LibContext _context;
    /**
     * Null whenever no timer runs; startTimer and stopTimer rely on this so that at most one Timer
     * exists at a time.
     */
    protected Timer _timer;
    /**
     * Replaced after every event by the handler the event returns: returning this keeps control,
     * returning another handler passes it on.
     */
    protected StateHandler _state;
    /**
     * Built once and shared by every handler; its connection callbacks and the request results
     * come back to this object.
     */
    protected GoogleApiClient googleApiClient;

    /**
     * Supply the handler that runs once connected after a start, and the one that runs after a
     * stop from Started.
     */
    abstract protected StateHandler getAfterStartingConnectState();
    abstract protected StateHandler getAfterStoppingConnectState();
    abstract protected int getTimerPeriodMs();
    /**
     * Checked only when leaving Stopped; if it returns false, start leaves the client Stopped.
     */
    abstract protected boolean isApiAvailable(Context ctx);

    protected GpssClient(MOCA.LibContext context) {
        _context = context;
        _state = new StoppedState();
        // Only builds the client; connecting happens later, inside ConnectingState.
        googleApiClient = new GoogleApiClient.Builder(context.getApplication())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    protected void startTimer() {
        // The period is both the first delay and the repeat, so 60000 ms gives ticks at 60 s, 120
        // s and so on; a call while a timer exists does nothing.
        if (_timer == null) {
            _timer = new Timer();
            _timer.scheduleAtFixedRate(
                    new OnTimerTask(),
                    getTimerPeriodMs(),
                    getTimerPeriodMs());
        }
    }

    protected void stopTimer() {
        if (_timer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and the next
            // startTimer builds a new one.
            _timer.cancel();
            _timer = null;
        }
    }

    public void close() {
        // Stopping first lets the current handler begin unregistering or cancel; only then is the
        // connection dropped.
        stop();
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    // public API

    public synchronized void start() {
        // Ticks from this timer drive the retry of any handler that is left in an Error substate.
        startTimer();
        _state = _state.onStart();
    }

    public synchronized void stop() {
        // Handlers that fail after this start the timer again themselves.
        stopTimer();
        _state = _state.onStop();
    }

    public synchronized void restart() {
        // The current handler is abandoned through onCancel rather than onStop, so from Started no
        // unregistering runs; the timer is left as it is.
        _state.onCancel();
        _state = new StoppedState();
        _state = _state.onStart();
    }

    /**
     * The connection callbacks take the same lock as the public calls and the timer, so
     * transitions never overlap.
     */
    public synchronized void onConnected(Bundle bundle) {
        _state = _state.onConnected();
    }

    public synchronized void onConnectionSuspended(int cause) {
        _state = _state.onDisconnected();
    }

    public synchronized void onConnectionFailed(ConnectionResult connectionResult) {
        _state = _state.onConnectFailure();
    }

    @Override
    public synchronized void onResult(Status status) {
        // Delivers results of the requests a subclass registers this object on; only
        // OperationState reacts to them, and other handlers ignore them.
        _state = _state.onResult(status);
    }

    public enum State {Stopped, Starting, Started, Stopping}

    /* state machine helpers */

    protected class OnTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread, so it takes the client's lock like the callbacks. A
            // retry that completes at once returns the next handler, which becomes current.
            synchronized (GpssClient.this) {
                _state = _state.onSync();
            }
        }
    }

    /**
     * The default event methods return this, so an event that a state does not handle leaves it
     * current.
     */
    protected abstract class StateHandler {
        public abstract State getState();
        public abstract StateHandler onStart();
        public abstract StateHandler onStop();
        public void onCancel() {} // state is being abandoned

        public StateHandler onConnected() {return this; } // connection has been established
        public StateHandler onDisconnected() {return this; } // connection has been lost
        public StateHandler onConnectFailure() { return this; }
        public StateHandler onSync() { return this; }
        public StateHandler onResult(Status status) { return this;}
    }

    protected class StoppedState extends StateHandler {
        @Override
        public State getState() { return State.Stopped; }

        @Override
        public StateHandler onStart() {
            StateHandler newState = this;
            // When the API is missing, the client stays Stopped and later ticks do nothing.
            if (isApiAvailable(_context.getApplication())) {
                newState = new ConnectingState(getAfterStartingConnectState()).onStart();
            }
            return newState;
        }

        @Override
        public StateHandler onStop() {return this;}
    }

    private enum ConnectingSubState {
        New,        // connect state has been just created
        Connecting,
        Error,
        Completed}

    /**
     * Connects the client and then calls onStart on _nextState, whose result becomes current; it
     * serves start, stop and reconnecting after a loss.
     */
    private class ConnectingState extends StateHandler {
        private StateHandler _nextState;
        private ConnectingSubState _substate = ConnectingSubState.New;

        public ConnectingState(StateHandler nextState) {
            _nextState = nextState;
        }

        @Override
        public State getState() {
            return State.Starting;
        }

        @Override
        public StateHandler onStart() {
            // Only New or Error lead to a connect; a repeated start while Connecting or Completed
            // is ignored.
            return ((_substate == ConnectingSubState.New) || (_substate == ConnectingSubState.Error))
                    ? connect() : this;
        }

        @Override
        public StateHandler onStop() {
            // Disconnects only for a connect this handler began; an existing connection is left
            // up.
            if (_substate == ConnectingSubState.Connecting) {
                googleApiClient.disconnect();
            }
            return new StoppedState();
        }

        private StateHandler connect() {
            StateHandler stateHandler = this;

            // When already connected, for example when stopping from Started, it goes straight on
            // to the next handler.
            if (googleApiClient.isConnected()) {
                stateHandler = onConnected();
            } else {
                // If the client is already connecting, no second connect is issued and the pending
                // onConnected still arrives here.
                if (!googleApiClient.isConnecting()) {
                    _substate = ConnectingSubState.Connecting;
                    googleApiClient.connect();
                }
            }

            return stateHandler;
        }

        @Override
        public void onCancel() {
            // Unlike onStop, this checks the client's own connecting flag.
            if (googleApiClient.isConnecting()) {
                googleApiClient.disconnect();
            }
        }

        @Override
        public StateHandler onConnected() {
            _substate = ConnectingSubState.Completed;
            return _nextState.onStart();
        }

        @Override
        public StateHandler onSync() {
            // A tick retries only after a connection error.
            return (_substate == ConnectingSubState.Error) ? onStart() : this;
        }

        @Override
        public StateHandler onDisconnected() {
            // Marks the error and makes sure the timer runs, so the next tick calls connect again.
            _substate =  ConnectingSubState.Error;
            startTimer();
            return this;
        }

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate =  ConnectingSubState.Error;
            startTimer();
            return this;
        }

        public StateHandler onError(String msg) {
            MLog.d("Error " + msg);
            _substate =  ConnectingSubState.Error;
            startTimer();
            return this;
        }
    }

    /* States deriving from OperationState mean that we are both connected with the GPSS
    and the API in question is (was) functional. */

    public enum OpSubState {
        New,        // op has been just created
        Pending,    // op has been started
        Error,
        Completed}

    /**
     * Runs one asynchronous operation on the connected client, waits for its Status in onResult,
     * and then hands control to _nextState; getState reports the State given to the constructor.
     */
    protected abstract class OperationState extends StateHandler {

        private State _state;
        private OpSubState _substate = OpSubState.New;
        private StateHandler _nextState;

        protected OperationState (State state, StateHandler nextState) {
            _state = state;
            _nextState = nextState;
        }

        @Override
        public State getState() {
            return _state;
        }

        @Override
        public StateHandler onStart() {
            // Repeated starts while Pending or Completed are ignored, so the operation is not
            // issued twice.
            return ((_substate == OpSubState.New) || (_substate == OpSubState.Error))
                    ? begin() : this;
        }

        @Override
        public StateHandler onStop() {
            // Cancels only while a result is still awaited.
            if (_substate == OpSubState.Pending) {
                cancelOperation();
            }
            return new StoppedState();
        }

        @Override
        public StateHandler onResult(Status status) {
            // For example, a successful registration moves on to the next handler, while a failure
            // stays here in Error until a tick retries it.
            return (status.isSuccess()) ? endOpWithSuccess() : endWithError();
        }

        @Override
        public StateHandler onDisconnected() {
            // A lost connection is handled exactly like a failed connect.
            return onConnectFailure();
        }

        @Override
        public StateHandler onSync() {
            return (_substate == OpSubState.Error) ? onStart() : this;
        }

        public abstract boolean beginOperation();
        public abstract void cancelOperation();

        private StateHandler begin() {
            StateHandler stateHandler = this;
            // A false return means there is nothing to wait for, so the operation completes at
            // once.
            if (beginOperation()) {
                _substate = OpSubState.Pending;
            } else {
                stateHandler = endOpWithSuccess();
            }
            return stateHandler;
        }

        @Override
        public StateHandler onConnectFailure() {
            MLog.d("Connect failed");
            _substate =  OpSubState.Error;
            // Reconnects with this operation as the next handler; because its substate is Error,
            // its onStart runs begin again once connected.
            return new ConnectingState(this).onStart();
        }

        @Override
        public void onCancel() {
            // Cancels whatever the substate, because the handler is being dropped.
            cancelOperation();
        }

        StateHandler endOpWithSuccess() {
            _substate = OpSubState.Completed;
            // Entering Stopped must not run its onStart, which is the start command.
            return (_nextState instanceof StoppedState) ? _nextState : _nextState.onStart();
        }

        StateHandler endWithError() {
            MLog.d("Op failed");
            _substate = OpSubState.Error;
            // Makes sure ticks come, so onSync can call begin again.
            startTimer();
            return this;
        }
    }

    /**
     * The operation is done and the connection is up; this handler only reacts to stop and to a
     * lost connection.
     */
    protected class StartedState extends StateHandler {
        protected StartedState() {}

        @Override
        public State getState() { return State.Started; }

        @Override
        public StateHandler onStart() {
            return this;
        }

        @Override
        public StateHandler onStop() {
            // Reuses or re-establishes the connection, then runs the subclass's stopping handler.
            return new ConnectingState(getAfterStoppingConnectState()).onStart();
        }

        @Override
        public StateHandler onDisconnected() {
            // Reconnects and then runs the starting handler again, so tracking is registered anew.
            return new ConnectingState(getAfterStartingConnectState()).onStart();
        }
    }
}
