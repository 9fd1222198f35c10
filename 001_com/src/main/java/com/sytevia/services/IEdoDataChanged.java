/*
 * Change observer; dataType says whether a task (0) or a recipe (1) changed.
 */
package com.sytevia.services;

import java.util.Map;

public interface IEdoDataChanged
{
	public static final int DATA_CHANGED_TASK = 0;
	public static final int DATA_CHANGED_RECIPE = 1;

	public void callback(int dataType, int queryId, String taskId, Map<String, Object> object);
}
