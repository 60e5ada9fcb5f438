/*
 * Declares one argument-free callback signalling that a list's end was reached.
 */
package global.ontrack.utilsmodule.listeners;

public interface RecyclerViewOnReachingEndOfListListener {
	void onReachingEndOfList();
}
