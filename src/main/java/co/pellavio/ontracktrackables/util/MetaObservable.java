package co.pellavio.ontracktrackables.util;

import java.util.Observable;

/**
 * Observable that wraps another object.
 */
public class MetaObservable extends Observable {
	// BLOCK Instance variables
	private Object realObservable;
	/**
	 * When true, each notifyObservers call marks the object changed first, so observers are always
	 * called. When false, the caller must call flagChanges beforehand, or Observable skips the
	 * notification.
	 */
	private boolean autoChange = true;
	
	// BLOCK Constructors
	/** 
	 * Changed is set automatically when notifying observers.
	 */
	public MetaObservable(Object realObservable) {
		this.realObservable = realObservable;
	}
	
	/** Allows a MetaObservable to set setChanged() without using the method.
	 * 
	 * @param autoChangeOnNotify Whether changed should be set automatically when notifying observers or not.
	 */
	public MetaObservable(Object realObservable, boolean autoChangeOnNotify) {
		autoChange = autoChangeOnNotify;
		this.realObservable = realObservable;
	}
	
	// BLOCK Methods
	@Override
	public void notifyObservers() {
		if (autoChange)
			setChanged();
		super.notifyObservers();
	}
	
	@Override
	public void notifyObservers(Object data) {
		if (autoChange)
			setChanged();
		super.notifyObservers(data);
	}
	
	public boolean isAutoChange() {
		return autoChange;
	}
	
	public void setAutoChange(boolean autoChange) {
		this.autoChange = autoChange;
	}
	
	/**
	 * Public alias for setChanged().
	 */
	public void flagChanges() {
		setChanged();
	}
	
	public Object getRealObservable() {
		return realObservable;
	}
}
