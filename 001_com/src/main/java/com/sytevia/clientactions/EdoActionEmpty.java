/*
 * Fallback action for unrecognized ids; does nothing and reports success.
 */
package com.sytevia.clientactions;

public class EdoActionEmpty extends EdoBaseAction{

	@Override
	protected int executeInternal()
	{
		return 0;
	}

}
