/*
 * Callback through which a view is told whether its activity is paused.
 */
package ua.meltevel.androidtvtenettv.activity;

public interface IActivityView
{
	void onPause(boolean value);
}
