package co.pellavio.ontracktrackables.util;

import java.util.Observer;

/**
 * Registers observers for the OK and cancel results.
 */
public interface ObservableStatus {
	/**
	 * Dialogs returns dialog fragments through this type so callers can attach observers after
	 * showing them.
	 */
	public void onOkResult(Observer observer);

	public void onCancelResult(Observer observer);
}
