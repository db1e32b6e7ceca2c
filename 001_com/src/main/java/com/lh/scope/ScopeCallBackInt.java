package com.lh.scope;

/**
 * The {@link ScopeCallBackInt} interface allows to call methods to do
 * something to the narrow scope or retrieving some variables from the created
 * scope, but it is not a {@link ScopeListenerInt} since it doesn't listen to
 * the scope.
 */
public interface ScopeCallBackInt {

	/**
	 * This method is called just before the scoping starts.
	 */
	public void loadingStarted(ScopeInt scope);

	/**
	 * If something need to be done after the scopping completed, this method
	 * will be called when the operation is completed.
	 */
	public void loadingComplete(ScopeInt scope);

	/**
	 * Called when loading stops before it completes.
	 */
	public void loadingCanceled(ScopeInt scope);

	/**
	 * Reports progress as a percentage.
	 */
	public void loadingProgress(ScopeInt scope, int percentComplete);
}
